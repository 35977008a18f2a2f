package com.syrevan.epub_desktop;

final class ReflowableControl$45 implements Runnable {
	ReflowableControl$45(ReflowableControl control, String iframeSource) {
		this.thisc = control;
		this.iframeSource = iframeSource;
	}

	public final void run() {
		// Reports the iframe source with the pressed web point converted to view layout
		// coordinates.
		this.thisc.clickListener.onIFrameClicked(this.thisc.toViewLayoutX(this.thisc.pressedWebX), this.thisc.toViewLayoutY(this.thisc.pressedWebY), this.iframeSource);
	}

	private ReflowableControl thisc;
	private String iframeSource;
}
