package com.syrevan.epub_desktop;

/**
 * Reports a highlight hit to the highlight listener from the control's saved press point and the
 * highlight's two end rectangles.
 */
final class ReflowableControl$1 implements Runnable {
	ReflowableControl$1(ReflowableControl control, Highlight highlight, PageBounds startRect, PageBounds endRect) {
		this.thisc = control;
		this.hihit = highlight;
		this.startRect = startRect;
		this.endRect = endRect;
	}

	/**
	 * Converts the press point from web to view layout coordinates before reporting.
	 */
	public final void run() {
		this.thisc.highlightListener.onHighlightHit(this.hihit, this.thisc.toViewLayoutX(this.thisc.pressedWebX), this.thisc.toViewLayoutY(this.thisc.pressedWebY),
				this.startRect.toRectangle(), this.endRect.toRectangle());
	}

	private ReflowableControl thisc;
	private Highlight hihit;
	private PageBounds startRect;
	private PageBounds endRect;
}
