/*
 * Callback that reports selected text together with an integer index.
 */
package com.syrevan.epub_desktop;

public interface SVGTextListener{
	public void onTextSelected(int index, String text);

}
