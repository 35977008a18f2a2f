/*
 * Callback that supplies script and style strings for a chapter index.
 */
package com.syrevan.epub_desktop;

public interface ScriptListener{
	public String getScriptForChapter(int index);
	public String getStyleForChapter(int index);

}
