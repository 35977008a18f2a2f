package com.syrevan.epub_desktop;

import java.util.TimerTask;

import javafx.application.Platform;

final class FixedControl$24 extends TimerTask {
    final FixedControl control;
    
    FixedControl$24(final FixedControl control) {
        this.control = control;
    }
    
    @Override
    public final void run() {
        // searchInLoadedChapter is deferred to the JavaFX thread, because TimerTask.run executes on the
        // timer's own thread.
        Platform.runLater(new Runnable() {
            @Override
            public final void run() {
                FixedControl$24.this.control.searchInLoadedChapter();
            }
        });
    }
}
