package com.syrevan.epub_desktop;

/**
 * to handle rect and highlight pair.
 */
final class HighlightBounds
{
	/**
	 * Rect coordinates within one page, paired with the highlight they mark.
	 */
	double left;
	double top;
	double right;
	double bottom;
	int pageIndex;
	Highlight highlight;

}
