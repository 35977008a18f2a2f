/*
 * Runnable that does nothing; the control argument is not stored.
 */
package com.syrevan.epub_desktop;

final class ReflowableControl$31 implements Runnable {
	ReflowableControl$31(ReflowableControl control) {
	}

	public final void run() {
	}
}
