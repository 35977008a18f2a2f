/*
 * Snapshot of one page: chapter and page indexes with their counts, positions in chapter and book,
 * a text range, the highlights in it and character offsets. Any field left unset keeps its Java
 * default, 0 or null.
 */
package com.syrevan.epub_desktop;

public class PageInformation
{
    public int code;
    public int bookCode;
    public int chapterIndex;
    public int numberOfChaptersInBook;
    public int pageIndex;
    public int numberOfPagesInChapter;
    public String chapterTitle;
    public Highlights highlightsInPage;
    public double pagePositionInChapter;
    public double pagePositionInBook;
    public String pageDescription;
    public int startIndex;
    public int endIndex;
    public int startOffset;
    public int endOffset;
    public String datetime;
    public int pageIndexInBook;
    public int numberOfPagesInBook;
    public int firstCharacterOffsetInPage;
    public int textLengthInPage;
}
