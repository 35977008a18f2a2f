package com.syrevan.epub_desktop;

import java.util.TimerTask;

import javafx.application.Platform;

/**
 * Runs 100 ms after the page load succeeds and hands the capture view's update to the JavaFX thread.
 */
final class FixedControl$1$1 extends TimerTask {
    final FixedControl$1 owner;
    
    FixedControl$1$1(final FixedControl$1 owner) {
        this.owner = owner;
    }
    
    @Override
    public final void run() {
        // run() executes on the timer thread, so the page call must be posted to the JavaFX
        // thread.
        Platform.runLater(new Runnable() {
            @Override
            public final void run() {
                FixedControl$1$1.this.owner.control.onCaptureLoaded(FixedControl$1$1.this.owner.control.captureView);
            }
        });
    }
}
