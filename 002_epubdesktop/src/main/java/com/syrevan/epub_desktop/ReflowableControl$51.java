package com.syrevan.epub_desktop;

final class ReflowableControl$51 implements Runnable {
	ReflowableControl$51(ReflowableControl control, Highlight highlight) {
		this.thisc = control;
		this.hihit = highlight;
	}

	/**
	 * Calls onHighlightInserted with the highlight captured at construction.
	 */
	public final void run() {
		this.thisc.highlightListener.onHighlightInserted(this.hihit);
	}

	private ReflowableControl thisc;
	private Highlight hihit;
}
