/*
 * Source of content: checks that a path exists and returns its data.
 */
package com.syrevan.epub_desktop;

public interface ContentProvider {
    public boolean isExists(String baseDirectory, String contentPath);
    public ContentData getContentData(String baseDirectory, String contentPath);
}
