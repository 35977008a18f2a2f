/*
 * Subclass of ColorSetBase whose constructor only creates and discards a Placeholder2.
 */
package com.syrevan.epub_desktop;

final class Bootstrap extends ColorSetBase{
	
	public Bootstrap() {
		new Placeholder2();
	}

}
