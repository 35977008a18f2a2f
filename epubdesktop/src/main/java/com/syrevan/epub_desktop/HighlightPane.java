/*
 * Draws the owner control's highlights for its current page as child shapes, clearing and
 * rebuilding them on every drawHighlights call. Each rectangle is either handed to the owner's
 * highlight listener for custom drawing or filled here with the highlight's color. Note highlights
 * also get an icon at the page edge, moved down until it clears the other note icons. Each placed
 * icon rectangle is registered with the owner so that later icons avoid it.
 */
package com.syrevan.epub_desktop;

import javafx.geometry.Rectangle2D;
import javafx.scene.image.Image;
import javafx.scene.layout.Pane;
import javafx.scene.paint.Color;
import javafx.scene.paint.ImagePattern;
import javafx.scene.shape.Rectangle;

final class HighlightPane extends Pane {
    private ReflowableControl owner;
    private boolean suppressed;

    HighlightPane(ReflowableControl reflowableControl,boolean suppressed){
        owner = reflowableControl;
        this.suppressed=false;
    }

    public final void clearHighlights(){
        getChildren().clear();
    }

    public final void drawHighlights() {
        clearHighlights();

        owner.isLicensed();
        if (suppressed) return;


        Highlight iconDrawn = null;
        PageBounds bounds = null;

        for (int i = 0; i < owner.highlightRects.rects.size(); i++) {
            bounds = owner.highlightRects.get(i);
            // Rectangles belonging to other pages are skipped.
            if (bounds.pageIndex != owner.pageIndex) continue;

            //Draw rectangle if the user setting is given.
            if (owner.isCustomDrawHighlight) {
                if (owner.highlightListener != null) {
                    owner.highlightListener.onDrawHighlightRect(this, bounds.highlight, bounds.toRectangle());
                }
            } else {
                //Selection.
                // Insets the rectangle 3 at top and bottom: bounds 20 tall draw 14 tall, starting
                // at top+3.
                double fourCorner = 3;
                Rectangle selectionRect = new Rectangle(bounds.left, bounds.top + fourCorner, bounds.width(), bounds.height() - 2 * fourCorner);

                // Keeps only the low 24 bits, dropping alpha, so color 0x80FFCC00 becomes
                // "0xFFCC00" and is painted opaque.
                int solidColor = 0xFFFFFF & bounds.highlight.color;
                selectionRect.setFill(Color.web(String.format("0x%06X", solidColor)));
                getChildren().add(selectionRect);
            }

            // Note icon
            if (bounds.highlight.isNote) {
                // One icon is drawn per run of consecutive rectangles from the same highlight, so
                // a multi-line note gets a single icon at its first rectangle.
                if (iconDrawn == null || !bounds.highlight.equals(iconDrawn)) {
                    iconDrawn = bounds.highlight;

                    Image ic = owner.highlightListener.getNoteIconImageForColor(bounds.highlight.color, bounds.highlight.style);
                    if (ic == null) {
                        // A missing icon image ends the whole drawing pass, so no later rectangles
                        // are drawn.
                        return;
                    }
                    Rectangle2D icRect = owner.highlightListener.getNoteIconRect(bounds.highlight.color, bounds.highlight.style);
                    double iconX = icRect.getMinX();
                    double iconY = icRect.getMinY();

                    // The icon sits iconY + 5 below the top of the highlight's first rectangle.
                    double y = bounds.top + (iconY + 5);
                    double x;
                    final double yplus = icRect.getHeight();

                    // On a double page, icons go near the left edge for highlights on the left
                    // half and near 98% of the width otherwise. On a single page, with width 1000,
                    // an icon 20 wide and iconX 0 gives x = 980 - 20 = 960.
                    if (owner.isDoublePaged()) {
                        if (bounds.left < getWidth() / 2.0) {
                            x = (int) (getWidth() * 0.0) - icRect.getWidth() * 0.6 + 11;
                            x -= iconX;
                        } else {
                            x = (int) (getWidth() * 0.98f) - icRect.getWidth() * 0.4 + 12;
                            x += iconX;
                        }
                    } else {
                            x = (int) (getWidth() * 0.98f) - icRect.getWidth();
                            x -= iconX;
                    }

                    Rectangle2D realIconRect = new Rectangle2D(x, y, icRect.getWidth(), icRect.getHeight());
                    // Steps down by one icon height at a time until the rectangle no longer
                    // overlaps another note icon.
                    while (owner.intersectsOtherNoteIcon(realIconRect, iconDrawn)) {
                        y += yplus;
                        realIconRect = new Rectangle2D(x, y, icRect.getWidth(), icRect.getHeight());
                    }

                    Rectangle rt = new Rectangle(realIconRect.getMinX(), realIconRect.getMinY(), realIconRect.getWidth(), realIconRect.getHeight());
                    rt.setFill(new ImagePattern(ic));
                    getChildren().add(rt);

                    PageBounds hb = new PageBounds();
                    hb.left = realIconRect.getMinX();
                    hb.top = realIconRect.getMinY();
                    hb.right = realIconRect.getMaxX();
                    hb.bottom = realIconRect.getMaxY();
                    hb.highlight = iconDrawn;
                    hb.pageIndex = bounds.pageIndex;
                    // Registering the rectangle lets later icons avoid this one.
                    owner.addNoteIconRect(hb);
                }
            }

        }
    }


}
