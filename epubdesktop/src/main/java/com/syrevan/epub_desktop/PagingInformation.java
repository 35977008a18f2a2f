/*
 * Layout record for a chapter's paging, holding book, chapter, font, size, line spacing, gap
 * ratios, orientation and viewport size, together with the resulting numberOfPagesInChapter.
 */
package com.syrevan.epub_desktop;

public class PagingInformation
{
    public int code;
    public int bookCode;
    public int chapterIndex;
    public int numberOfPagesInChapter;
    public String fontName;
    public int fontSize;
    public double width;
    public double height;
    public int lineSpacing;
    public double verticalGapRatio;
    public double horizontalGapRatio;
    public boolean isPortrait;
    public boolean isDoublePagedForLandscape;
    
    /**
     * Every layout field is compared, but code and numberOfPagesInChapter are not, so records with
     * different page counts still match. Doubles are compared with ==, so a width of 800.0 and one
     * of 800.0000001 differ, and this object's fontName must not be null.
     */
    public boolean equals(final PagingInformation pagingInformation) {
        return this.bookCode == pagingInformation.bookCode && this.chapterIndex == pagingInformation.chapterIndex && this.fontName.equals(pagingInformation.fontName) && this.fontSize == pagingInformation.fontSize && this.lineSpacing == pagingInformation.lineSpacing && this.verticalGapRatio == pagingInformation.verticalGapRatio && this.horizontalGapRatio == pagingInformation.horizontalGapRatio && this.isPortrait == pagingInformation.isPortrait && this.isDoublePagedForLandscape == pagingInformation.isDoublePagedForLandscape && this.height == pagingInformation.height && this.width == pagingInformation.width;
    }
}
