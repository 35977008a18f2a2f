package com.syrevan.epub_desktop;

import java.util.TimerTask;

import javafx.application.Platform;

final class FixedControl$15 extends TimerTask {
    final FixedControl control;
    
    FixedControl$15(final FixedControl control) {
        this.control = control;
    }
    
    @Override
    public final void run() {
        Platform.runLater(new Runnable() {
            @Override
            public final void run() {
                // Slots are cleared before the viewport and zoom are reapplied. reloading
                // goes back to false only after gotoPageInternal has run for currentPageIndex.
                FixedControl$15.this.control.pageSlots.clear();
                FixedControl$15.this.control.applyViewport();
                FixedControl$15.this.control.updateZoom();
                FixedControl$15.this.control.gotoPageInternal(FixedControl$15.this.control.currentPageIndex);
                FixedControl$15.this.control.reloading = false;
            }
        });
    }
}
