/*
 * Callback reporting the start, end and result of caching a page image.
 */
package com.syrevan.epub_desktop;

import javafx.scene.image.WritableImage;

public interface CacheListener {

    public void onCachingStarted(int pageIndex);
    public void onCachingFinished(int pageIndex);
    public void onCached(int pageIndex, WritableImage image, double offset);
    public boolean cacheExist(int pageIndex);
}
