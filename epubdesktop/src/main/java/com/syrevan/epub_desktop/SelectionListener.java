/*
 * Callbacks for a selection's start, change and end, each with its Highlight and start and end
 * rectangles, plus a cancel callback.
 */
package com.syrevan.epub_desktop;

import javafx.geometry.Rectangle2D;

public interface SelectionListener {	

	public void selectionStarted(Highlight highlight, Rectangle2D start, Rectangle2D end);
	public void selectionChanged(Highlight highlight, Rectangle2D start, Rectangle2D end);
	public void selectionEnded(Highlight highlight, Rectangle2D start, Rectangle2D end);	
	public void selectionCancelled();
}
