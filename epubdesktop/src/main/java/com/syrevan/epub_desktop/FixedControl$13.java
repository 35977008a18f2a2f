/*
 * When its timer fires, this queues reloadDisplay on the JavaFX application thread through
 * Platform.runLater rather than calling it from the timer's background thread.
 */
package com.syrevan.epub_desktop;

import java.util.TimerTask;

import javafx.application.Platform;

final class FixedControl$13 extends TimerTask {
    final FixedControl control;
    
    FixedControl$13(final FixedControl control) {
        this.control = control;
    }
    
    @Override
    public final void run() {
        Platform.runLater(new Runnable() {
            @Override
            public final void run() {
                FixedControl$13.this.control.reloadDisplay();
            }
        });
    }
}
