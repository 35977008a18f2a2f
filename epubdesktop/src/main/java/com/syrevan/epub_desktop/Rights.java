/*
 * Bundles read, extract and print rights. The constructor creates each one with its no-argument
 * constructor, so no field starts null.
 */
package com.syrevan.epub_desktop;

public class Rights {

	public ReadRight readRight;
	public ExtractRight extractRight;
	public PrintRight printRight;

	public Rights() {
		this.readRight = new ReadRight();
		this.extractRight = new ExtractRight();
		this.printRight = new PrintRight();
	}
}
