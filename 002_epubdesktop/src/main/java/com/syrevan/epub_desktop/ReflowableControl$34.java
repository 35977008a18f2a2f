package com.syrevan.epub_desktop;

final class ReflowableControl$34 implements Runnable {
	ReflowableControl$34(ReflowableControl control, String audioPath) {
		this.thisc = control;
		this.audioPath = audioPath;
	}

	public final void run() {
		// Reports the audio path with the pressed web point converted to view layout coordinates.
		this.thisc.clickListener.onAudioClicked(this.thisc.toViewLayoutX(this.thisc.pressedWebX), this.thisc.toViewLayoutY(this.thisc.pressedWebY), this.audioPath);
	}

	private ReflowableControl thisc;
	private String audioPath;
}
