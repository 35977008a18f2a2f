/*
 * Timer task that, when it fires, posts the owning FixedControl's processSelection to the JavaFX
 * thread with Platform.runLater, because TimerTask.run executes on the timer's own thread.
 */
package com.syrevan.epub_desktop;

import java.util.TimerTask;

import javafx.application.Platform;

final class FixedControl$10 extends TimerTask {
    final FixedControl control;
    
    FixedControl$10(final FixedControl control) {
        this.control = control;
    }
    
    @Override
    public final void run() {
        Platform.runLater(new Runnable() {
            @Override
            public final void run() {
                FixedControl$10.this.control.processSelection();
            }
        });
    }
}
