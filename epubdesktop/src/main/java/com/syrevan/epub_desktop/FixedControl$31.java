package com.syrevan.epub_desktop;

import java.util.TimerTask;

import javafx.application.Platform;

final class FixedControl$31 extends TimerTask {
    final String text;
    final FixedControl control;
    
    FixedControl$31(final FixedControl control, final String text) {
        this.control = control;
        this.text = text;
    }
    
    @Override
    public final void run() {
        // Passes the text given at construction to handleHighlightEvent, run later on the JavaFX thread
        // rather than the timer thread.
        Platform.runLater(new Runnable() {
            @Override
            public final void run() {
                FixedControl$31.this.control.handleHighlightEvent(FixedControl$31.this.text);
            }
        });
    }
}
