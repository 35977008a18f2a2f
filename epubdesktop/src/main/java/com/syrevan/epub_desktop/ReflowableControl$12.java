/*
 * Runnable that tells the highlight listener a note icon was hit, passing the highlight and the
 * control's stored mouse position with no layout conversion.
 */
package com.syrevan.epub_desktop;

final class ReflowableControl$12 implements Runnable {
	ReflowableControl$12(ReflowableControl control, Highlight highlight) {
		this.control = control;
		this.highlight = highlight;
	}

	public final void run() {
		this.control.highlightListener.onNoteIconHit(this.highlight, this.control.mouseX, this.control.mouseY);
	}

	private ReflowableControl control;
	private Highlight highlight;
}
