/*
 * Runnable that reports an iframe click to the click listener, passing the press point converted
 * to view layout coordinates and the iframe source captured at construction.
 */
package com.syrevan.epub_desktop;

final class ReflowableControl$45 implements Runnable {
	ReflowableControl$45(ReflowableControl control, String iframeSource) {
		this.control = control;
		this.iframeSource = iframeSource;
	}

	public final void run() {
		this.control.clickListener.onIFrameClicked(this.control.toViewLayoutX(this.control.pressedWebX), this.control.toViewLayoutY(this.control.pressedWebY), this.iframeSource);
	}

	private ReflowableControl control;
	private String iframeSource;
}
