/*
 * Callback notified of requested URIs that also supplies built-in content by name.
 */
package com.syrevan.epub_desktop;

public interface ConnectionListener {
    public void connectionRequested(String uri);
    public String getBuiltInContent(String name);
}
