package com.syrevan.epub_desktop;

/**
 * Runnable that does nothing; the control argument is not stored.
 */
final class ReflowableControl$37 implements Runnable {
	ReflowableControl$37(ReflowableControl control) {
	}

	public final void run() {
	}
}
