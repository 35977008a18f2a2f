/*
 * Single callback that receives a new State value.
 */
package com.syrevan.epub_desktop;

public interface StateListener{
	public void onStateChanged(State state);	
}
