/*
 * Notifications for page moves, chapter loads, and failed moves flagged by isFirstPage.
 */
package com.syrevan.epub_desktop;

public interface PageMovedListener
{
    void onPageMoved(final PageInformation pageInformation);
    
    void onChapterLoaded(final int chapterIndex);
    
    void onFailedToMove(final boolean isFirstPage);
}
