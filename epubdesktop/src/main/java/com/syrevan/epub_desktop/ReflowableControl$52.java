/*
 * Runnable that reports an image click to the click listener, passing the press point converted to
 * view layout coordinates and the captured image src.
 */
package com.syrevan.epub_desktop;

final class ReflowableControl$52 implements Runnable {
	ReflowableControl$52(ReflowableControl control, String src) {
		this.control = control;
		this.src = src;
	}

	public final void run() {
		this.control.clickListener.onImageClicked(this.control.toViewLayoutX(this.control.pressedWebX), this.control.toViewLayoutY(this.control.pressedWebY), this.src);
	}

	private ReflowableControl control;
	private String src;
}
