/*
 * Page rectangle given by its edges, plus a page index and a Highlight. Width is right minus left,
 * and height is bottom minus top.
 */
package com.syrevan.epub_desktop;

import javafx.geometry.Rectangle2D;

final class PageBounds {
	double left;
	double top;
	double right;
	double bottom;
	int pageIndex;
	Highlight highlight;
	
	public PageBounds() {
		
	}

	public final double width() {
		return right - left;
	}

	public final double height() {
		return bottom - top;
	}
	
	public final Rectangle2D toRectangle()
	{
		// Left and top are truncated, so 10.7 becomes 10, but width and height are not.
		return new Rectangle2D((int)left,(int) top, width(), height());
	}
	
	@Override
	public final String toString() {
		return 		"left " + left +
				" right " + right + 				
					" top " + top +
				" bottom " + bottom +
				" pageIndex " + pageIndex;
	}
}
