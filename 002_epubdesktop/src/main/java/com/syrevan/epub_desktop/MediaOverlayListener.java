package com.syrevan.epub_desktop;

public interface MediaOverlayListener
{
    void onParallelStarted(final Parallel p0);
    
    void onParallelEnded(final Parallel p0);
    
    /**
     * Separate from the per-parallel end event and takes no argument.
     */
    void onParallelsEnded();
}
