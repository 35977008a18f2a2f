/*
 * Runnable that reports an audio click to the click listener, passing the press point converted to
 * view layout coordinates and the audio path captured at construction.
 */
package com.syrevan.epub_desktop;

final class ReflowableControl$34 implements Runnable {
	ReflowableControl$34(ReflowableControl control, String audioPath) {
		this.control = control;
		this.audioPath = audioPath;
	}

	public final void run() {
		this.control.clickListener.onAudioClicked(this.control.toViewLayoutX(this.control.pressedWebX), this.control.toViewLayoutY(this.control.pressedWebY), this.audioPath);
	}

	private ReflowableControl control;
	private String audioPath;
}
