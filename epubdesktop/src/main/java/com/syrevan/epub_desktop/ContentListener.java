/*
 * Callback that answers length, stream, existence and modification time for content paths under a
 * base directory.
 */
package com.syrevan.epub_desktop;

import java.io.InputStream;

public interface ContentListener {
    public long getLength(String baseDirectory, String contentPath);
    public InputStream getInputStream(String baseDirectory, String contentPath);
    public boolean isExists(String baseDirectory, String contentPath);
    public long getLastModified(String baseDirectory, String contentPath);
}
