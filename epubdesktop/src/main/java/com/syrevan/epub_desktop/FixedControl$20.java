/*
 * Timer task that calls loadPageScripts for a page index fixed at construction, calling it
 * directly on the timer thread without Platform.runLater.
 */
package com.syrevan.epub_desktop;

import java.util.TimerTask;

final class FixedControl$20 extends TimerTask
{
    private FixedControl control;
    private int pageIndex;
    
    FixedControl$20(final FixedControl control, final int pageIndex) {
        this.control = control;
        this.pageIndex = pageIndex;
    }
    
    @Override
    public final void run() {
        this.control.loadPageScripts(this.pageIndex);
    }
}
