package com.syrevan.epub_desktop;

final class ReflowableControl$52 implements Runnable {
	ReflowableControl$52(ReflowableControl control, String src) {
		this.thisc = control;
		this.src = src;
	}

	public final void run() {
		// Reports the image source with the pressed web point converted to view layout
		// coordinates.
		this.thisc.clickListener.onImageClicked(this.thisc.toViewLayoutX(this.thisc.pressedWebX), this.thisc.toViewLayoutY(this.thisc.pressedWebY), this.src);
	}

	private ReflowableControl thisc;
	private String src;
}
