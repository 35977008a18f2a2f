/*
 * Holds a content item's path, its input stream, its length and its modification time.
 */
package com.syrevan.epub_desktop;

import java.io.InputStream;

public class ContentData {
    public String contentPath;
    public InputStream inputStream;
    public long contentLength;
    public long lastModified;
}
