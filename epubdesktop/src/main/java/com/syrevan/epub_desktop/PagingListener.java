/*
 * Paging progress callbacks for start, each paged chapter with a running count, and finish;
 * getNumberOfPagesForPagingInformation asks the host for a page count given a layout.
 */
package com.syrevan.epub_desktop;

public interface PagingListener
{
    void onPagingStarted(final int bookCode, final int numberOfChapters);
    
    void onPaged(final PagingInformation pagingInformation, final int pagedCount, final int numberOfChapters);
    
    void onPagingFinished(final int bookCode, final int pagedCount, final int numberOfChapters);
    
    int getNumberOfPagesForPagingInformation(final PagingInformation pagingInformation);
}
