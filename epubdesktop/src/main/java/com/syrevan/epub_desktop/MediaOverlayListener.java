/*
 * Callbacks for each Parallel starting and ending, and for the whole sequence ending.
 */
package com.syrevan.epub_desktop;

public interface MediaOverlayListener
{
    void onParallelStarted(final Parallel parallel);
    
    void onParallelEnded(final Parallel parallel);
    
    void onParallelsEnded();
}
