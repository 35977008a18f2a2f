/*
 * Holds one chapter's text and finds every occurrence of a search string in it. Matching skips
 * newlines and tabs in the chapter text, and each match becomes a SearchResult with offsets into
 * the unmodified text.
 */
package com.syrevan.epub_desktop;

import java.util.ArrayList;

public class ChapterText {

    public String text;
    public int chapterIndex;
    public int numberOfChaptersInBook;

    public ChapterText(String pageText, int chapterIndex_, int numberOfChaptersInBook_){
        text = pageText;
        chapterIndex = chapterIndex_;
        numberOfChaptersInBook = numberOfChaptersInBook_;
    }

    /**
     * Start and end are both inclusive offsets into the searched text; -1 means unset.
     */
    final class TextRange{
        int start = -1;
        int end=-1;
        public TextRange(int s, int e){
            start = s;
            end = e;
        }
    }

    /**
     * Finds the first match at or after startFrom, comparing characters exactly, case included.
     * '\n' and '\t' in pageText are skipped, so the range can contain them. For page "ab\ncd" and
     * search "bc", the match starts at 1, skips the newline at 2 and ends at 3. Returns null for
     * null or empty input, for startFrom past the end, or when there is no match.
     */
    public TextRange getTextPosition(String pageText, String searchText, int startFrom){
        if((pageText!=null)&&!pageText.isEmpty() ) {
            if((searchText!=null)&&!searchText.isEmpty()){
                if(startFrom>pageText.length()-1)return null;
                int i=startFrom;
                int jFromZero = 0;
                int s=-1;
                int e=-1;
                while (true) {
                    char textChar = pageText.charAt(i);
                    char searchChar = searchText.charAt(jFromZero);
                    if(textChar=='\n' || textChar == '\t'){
                        i++;
                    }else {
                        if (textChar == searchChar) {
                            if (s == -1) {
                                s = i;
                            }
                            if (jFromZero == (searchText.length() - 1)) {
                                e = i;
                                break;
                            }
                            jFromZero++;
                        } else {
                            // After a partial match breaks, the i++ below resumes scanning at s+1,
                            // so overlapping candidates such as "aab" for "ab" are not missed.
                            if (s != -1) {
                                // Retry from the character after the start of the broken partial match
                                i = s;
                            }
                            s = -1;
                            jFromZero = 0;
                        }
                        i++;
                    }
                    if (i >= pageText.length()) {
                        break;
                    }
                }

                if(s==-1||e==-1){
                    return null;
                }else{
                    TextRange textRange = new TextRange(s,e);
                    return textRange;
                }
            }
        }
        return null;
    }

    /**
     * Collects all matches in order, numbering them from 0 in uniqueIndex; an empty list means
     * none were found.
     */
    public ArrayList<SearchResult> getSearchResults(String searchText){
        String pageText = text;

        ArrayList<SearchResult> searchResults = new ArrayList<SearchResult>();
        boolean isSearchEnd = false;
        int startIndex=0;
        int uniqueIndex = 0;
        while(isSearchEnd==false){
            TextRange textRange = getTextPosition(pageText,searchText,startIndex);
            if(textRange==null) {
                break;
            }else {
                // The next search starts just past this match's end, so matches never overlap.
                startIndex = textRange.end+1;
            }
            SearchResult searchResult = new SearchResult();
            searchResult.chapterIndex = chapterIndex;
            searchResult.uniqueIndex = uniqueIndex++;
            searchResult.startOffset = textRange.start;
            searchResult.endOffset = textRange.end;
            searchResult.numberOfChaptersInBook = numberOfChaptersInBook;
            String resultText = pageText.substring(textRange.start, textRange.end + 1);
            // Only the displayed texts are stripped of newlines, returns and tabs; startOffset and
            // endOffset still refer to the original text.
            String removed = resultText.replaceAll("[\\n\\r\\t]+", "");
            searchResult.text = removed;
            searchResult.pageText = text.replaceAll("[\\n\\r\\t]+", "");

            searchResults.add(searchResult);
        }
        return searchResults;
    }

}
