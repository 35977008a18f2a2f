/*
 * Runnable that reports a plain click to the click listener, passing the press point converted
 * from web to view layout coordinates.
 */
package com.syrevan.epub_desktop;

final class ReflowableControl$53 implements Runnable {
	ReflowableControl$53(ReflowableControl control) {
		this.control = control;
	}

	public final void run() {
		this.control.clickListener.onClick(this.control.toViewLayoutX(this.control.pressedWebX), this.control.toViewLayoutY(this.control.pressedWebY));
	}

	private ReflowableControl control;
}
