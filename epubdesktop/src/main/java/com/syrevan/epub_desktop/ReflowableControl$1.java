/*
 * Runnable that reports a press on a highlight to the control's highlight listener. It passes the
 * highlight, the press point converted from web to view layout coordinates, and the start and end
 * bounds as rectangles.
 */
package com.syrevan.epub_desktop;

final class ReflowableControl$1 implements Runnable {
	ReflowableControl$1(ReflowableControl control, Highlight highlight, PageBounds startRect, PageBounds endRect) {
		this.control = control;
		this.highlight = highlight;
		this.startRect = startRect;
		this.endRect = endRect;
	}

	public final void run() {
		this.control.highlightListener.onHighlightHit(this.highlight, this.control.toViewLayoutX(this.control.pressedWebX), this.control.toViewLayoutY(this.control.pressedWebY),
				this.startRect.toRectangle(), this.endRect.toRectangle());
	}

	private ReflowableControl control;
	private Highlight highlight;
	private PageBounds startRect;
	private PageBounds endRect;
}
