/*
 * Delayed timer task that redraws the pending search result of the owning FixedControl on the
 * JavaFX thread.
 */
package com.syrevan.epub_desktop;

import java.util.TimerTask;

import javafx.application.Platform;

final class FixedControl$18 extends TimerTask {
    final FixedControl control;
    
    FixedControl$18(final FixedControl control) {
        this.control = control;
    }
    
    @Override
    public final void run() {
        Platform.runLater(new Runnable() {
            @Override
            public final void run() {
                // The null check runs on the JavaFX thread when the Runnable executes, so a result
                // cleared between scheduling and running draws nothing.
                if (FixedControl$18.this.control.pendingSearchResult != null) {
                    FixedControl$18.this.control.drawSearchResult();
                }
            }
        });
    }
}
