/*
 * Wraps one highlight in a Runnable that, when run, tells the control's highlight listener that
 * this highlight was inserted.
 */
package com.syrevan.epub_desktop;

final class ReflowableControl$51 implements Runnable {
	ReflowableControl$51(ReflowableControl control, Highlight highlight) {
		this.control = control;
		this.highlight = highlight;
	}

	/**
	 * Calls onHighlightInserted with the highlight captured at construction.
	 */
	public final void run() {
		// The listener is read when run executes, not at construction.
		this.control.highlightListener.onHighlightInserted(this.highlight);
	}

	private ReflowableControl control;
	private Highlight highlight;
}
