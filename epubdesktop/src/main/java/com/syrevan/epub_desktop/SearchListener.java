/*
 * Three callbacks, each given a SearchResult, named for a match, a finished chapter and a finished
 * search.
 */
package com.syrevan.epub_desktop;

public interface SearchListener{
	public void onKeySearched(SearchResult sr);
	public void onSearchFinishedForChapter(SearchResult sr);
	public void onSearchFinished(SearchResult sr);

}
