package com.syrevan.epub_desktop;

import java.util.TimerTask;

final class FixedControl$21 extends TimerTask
{
    private FixedControl control;
    private int pageIndex;
    
    FixedControl$21(final FixedControl control, final int pageIndex) {
        this.control = control;
        // Keeps the page index fixed when the task was created, for the later startPagesInSlot call.
        this.pageIndex = pageIndex;
    }
    
    @Override
    public final void run() {
        this.control.startPagesInSlot(this.pageIndex);
    }
}
