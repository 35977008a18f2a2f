package com.syrevan.epub_desktop;

final class ReflowableControl$53 implements Runnable {
	ReflowableControl$53(ReflowableControl control) {
		this.thisc = control;
	}

	/**
	 * A plain click reports only the converted coordinates and no element data.
	 */
	public final void run() {
		this.thisc.clickListener.onClick(this.thisc.toViewLayoutX(this.thisc.pressedWebX), this.thisc.toViewLayoutY(this.thisc.pressedWebY));
	}

	private ReflowableControl thisc;
}
