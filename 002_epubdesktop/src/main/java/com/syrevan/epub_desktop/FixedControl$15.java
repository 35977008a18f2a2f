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
        Platform.runLater((Runnable)new Runnable() {
            @Override
            public final void run() {
                // Slots are cleared before the viewport and zoom are reapplied. isRecalculating
                // goes back to false only after access$1300 has run for currentPageIndex.
                FixedControl$15.this.control.pageSlots.clear();
                FixedControl$15.this.control.applyViewport();
                FixedControl$15.this.control.updateZoom();
                FixedControl.access$1300(FixedControl$15.this.control, FixedControl$15.this.control.currentPageIndex);
                FixedControl$15.this.control.isRecalculating = false;
            }
        });
    }
}
