/*
 * Mutable record of one highlight or note, holding its chapter and page location, its text range,
 * colour, note text and display flags, all set directly through public fields.
 */
package com.syrevan.epub_desktop;

public class Highlight
{
    public int bookCode;
    public int chapterIndex;
    public int pageIndex;
    public double pagePositionInChapter;
    public double pagePositionInBook;
    public int startIndex;
    public int endIndex;
    public int startOffset;
    public int endOffset;
    public int color;
    public String text;
    public int left;
    public int top;
    public String note;
    public boolean isNote;
    public boolean isOpen;
    public String datetime;
    public boolean forSearch;
    public int code;
    public int style;
    
    /**
     * Two highlights are equal when their start and end indexes and offsets match, even if colour,
     * note, chapter or text differ; a null argument throws NullPointerException.
     */
    public boolean equals(final Highlight highlight) {
        return this.startIndex == highlight.startIndex && this.endIndex == highlight.endIndex && this.startOffset == highlight.startOffset && this.endOffset == highlight.endOffset;
    }
}
