/*
 * Contract between the code that shows highlights and the code that holds them: the holder is told
 * of deletes, inserts, updates and hits, and supplies each chapter's highlights, note-icon artwork
 * and rectangle drawing.
 */
package com.syrevan.epub_desktop;

import javafx.geometry.Rectangle2D;
import javafx.scene.image.Image;
import javafx.scene.layout.Pane;

/**
 * Callbacks for highlight edits, hits, note icons and drawing.
 */
public interface HighlightListener
{
    void onHighlightDeleted(final Highlight highlight);
    
    void onHighlightInserted(final Highlight highlight);
    
    void onHighlightUpdated(final Highlight highlight);
    
    /**
     * The hit position comes with two rectangles, startRect and endRect, for the highlight that
     * was hit.
     */
    void onHighlightHit(final Highlight highlight, final double x, final double y, final Rectangle2D startRect, final Rectangle2D endRect);
    
    Highlights getHighlightsForChapter(final int chapterIndex);
    
    void onNoteIconHit(final Highlight highlight, final double x, final double y);
    
    /**
     * The icon image and its rectangle are looked up by the same color and style pair that
     * Highlight stores.
     */
    Image getNoteIconImageForColor(final int color, final int style);
    
    Rectangle2D getNoteIconRect(final int color, final int style);
    
    /**
     * Called with the Pane to draw into and one rectangle of the highlight.
     */
    void onDrawHighlightRect(final Pane pane, final Highlight highlight, final Rectangle2D rect);
}
