package com.syrevan.epub_desktop;

final class ReflowableControl$23 implements Runnable {
	ReflowableControl$23(ReflowableControl control, String videoPath) {
		this.thisc = control;
		this.videoPath = videoPath;
	}

	/**
	 * Reports the video path with the pressed web point converted to view layout coordinates.
	 */
	public final void run() {
		this.thisc.clickListener.onVideoClicked(this.thisc.toViewLayoutX(this.thisc.pressedWebX), this.thisc.toViewLayoutY(this.thisc.pressedWebY), this.videoPath);
	}

	private ReflowableControl thisc;
	private String videoPath;
}
