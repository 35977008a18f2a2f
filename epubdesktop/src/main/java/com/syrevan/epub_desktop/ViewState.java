/*
 * Per-WebView tracking state in which index, lastIndex and both times start at -1 and loaded
 * starts false, so -1 is told apart from a real index of 0.
 */
package com.syrevan.epub_desktop;

import javafx.scene.web.WebView;

final class ViewState
{
    public int index;
    public boolean loaded;
    public int lastIndex;
    long firstTime;
    long lastTime;
    WebView view;
    
    ViewState(final WebView view) {
        this.index = -1;
        this.loaded = false;
        this.lastIndex = -1;
        this.firstTime = -1L;
        this.lastTime = -1L;
        this.view = null;
        this.view = view;
    }
}
