package com.syrevan.epub_desktop;

import java.util.TimerTask;

import javafx.application.Platform;

final class FixedControl$30 extends TimerTask {
    final String text;
    final FixedControl control;
    
    FixedControl$30(final FixedControl control, final String text) {
        this.control = control;
        this.text = text;
    }
    
    @Override
    public final void run() {
        // text is fixed at construction and passed with mainView to handleLinkEvent on the JavaFX
        // thread after the delay.
        Platform.runLater(new Runnable() {
            @Override
            public final void run() {
                FixedControl$30.this.control.handleLinkEvent(FixedControl$30.this.control.mainView, FixedControl$30.this.text);
            }
        });
    }
}
