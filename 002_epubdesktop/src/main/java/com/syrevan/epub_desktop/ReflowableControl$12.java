package com.syrevan.epub_desktop;

final class ReflowableControl$12 implements Runnable {
	ReflowableControl$12(ReflowableControl control, Highlight highlight) {
		this.thisc = control;
		this.hihit = highlight;
	}

	/**
	 * Passes the raw mouseX and mouseY, which are not converted to view layout.
	 */
	public final void run() {
		this.thisc.highlightListener.onNoteIconHit(this.hihit, this.thisc.mouseX, this.thisc.mouseY);
	}

	private ReflowableControl thisc;
	private Highlight hihit;
}
