/*
 * Runnable that reports a video click to the click listener, passing the press point converted to
 * view layout coordinates and the video path captured at construction.
 */
package com.syrevan.epub_desktop;

final class ReflowableControl$23 implements Runnable {
	ReflowableControl$23(ReflowableControl control, String videoPath) {
		this.control = control;
		this.videoPath = videoPath;
	}

	public final void run() {
		this.control.clickListener.onVideoClicked(this.control.toViewLayoutX(this.control.pressedWebX), this.control.toViewLayoutY(this.control.pressedWebY), this.videoPath);
	}

	private ReflowableControl control;
	private String videoPath;
}
