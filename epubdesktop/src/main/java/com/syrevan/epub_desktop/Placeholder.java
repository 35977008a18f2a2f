/*
 * Final class whose two constructors, including the count one, do nothing.
 */
package com.syrevan.epub_desktop;

final class Placeholder{
	
	public Placeholder() {
		
	}
	
	public Placeholder(int count) {
		
	}
	
	
}
