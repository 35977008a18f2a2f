/*
 * Four states: normal, loading, rotating and busy, reported through StateListener.
 */
package com.syrevan.epub_desktop;

public enum State {
	NORMAL,
	LOADING,
	ROTATING,
	BUSY;
}
