/*
 * Callback for bookmarks: reports a hit on the left or right page and supplies the hit area,
 * images and bookmarked state.
 */
package com.syrevan.epub_desktop;

import javafx.geometry.Rectangle2D;
import javafx.scene.image.WritableImage;

public interface BookmarkListener {
    public void onBookmarkHit(PageInformation pageInformation,boolean isLeft);
    public Rectangle2D getBookmarkRect(boolean isLeft);
    public WritableImage getBookmarkBitmap(boolean isActive);
    public boolean isBookmarked(PageInformation pageInformation);
}
