package com.syrevan.epub_desktop;

import javafx.geometry.Rectangle2D;
import javafx.scene.image.Image;
import javafx.scene.layout.Pane;

/**
 * Callbacks for highlight edits, hits, note icons and drawing. The meaning of the unnamed
 * parameters is set by the calling view.
 */
public interface HighlightListener
{
    void onHighlightDeleted(final Highlight p0);
    
    void onHighlightInserted(final Highlight p0);
    
    void onHighlightUpdated(final Highlight p0);
    
    void onHighlightHit(final Highlight p0, final double p1, final double p2, final Rectangle2D p3, final Rectangle2D p4);
    
    Highlights getHighlightsForChapter(final int p0);
    
    void onNoteIconHit(final Highlight p0, final double p1, final double p2);
    
    Image getNoteIconImageForColor(final int p0, final int p1);
    
    Rectangle2D getNoteIconRect(final int p0, final int p1);
    
    /**
     * Receives the Pane so the implementation can add its own shapes for each rectangle.
     */
    void onDrawHighlightRect(final Pane p0, final Highlight p1, final Rectangle2D p2);
}
