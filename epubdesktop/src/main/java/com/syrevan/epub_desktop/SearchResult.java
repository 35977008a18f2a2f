/*
 * Carries one notice as public mutable fields with no behavior; whatever the producer leaves unset
 * keeps Java's default of zero, 0.0 or null.
 */
package com.syrevan.epub_desktop;

/**
 * One search hit, or the chapter-end / search-end notice, as handed to a SearchListener.
 */
public class SearchResult {
	public String text;
	public String pageText;
	public String nodeName;
	public int uniqueIndex;
	public int startOffset;
	public int endOffset;
	public int chapterIndex;
	public String chapterTitle;
	public int pageIndex;
	public double pagePositionInChapter;
	public double pagePositionInBook;
	public int numberOfSearched;
	public int numberOfSearchedInChapter;
	public int numberOfPagesInChapter;
	public int numberOfChaptersInBook;
}
