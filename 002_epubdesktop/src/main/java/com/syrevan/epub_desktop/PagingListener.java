package com.syrevan.epub_desktop;

public interface PagingListener
{
    void onPagingStarted(final int p0, final int p1);
    
    void onPaged(final PagingInformation p0, final int p1, final int p2);
    
    void onPagingFinished(final int p0, final int p1, final int p2);
    
    /**
     * Lets the listener supply a page count for the given layout settings.
     */
    int getNumberOfPagesForPagingInformation(final PagingInformation p0);
}
