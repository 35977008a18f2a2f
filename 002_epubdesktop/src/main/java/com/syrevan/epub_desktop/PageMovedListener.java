package com.syrevan.epub_desktop;

public interface PageMovedListener
{
    /**
     * Receives a mutable object with public fields, so copy any values that are kept.
     */
    void onPageMoved(final PageInformation p0);
    
    void onChapterLoaded(final int p0);
    
    void onFailedToMove(final boolean p0);
}
