package com.syrevan.epub_desktop;

import java.util.TimerTask;

import javafx.application.Platform;

final class FixedControl$12$1 extends TimerTask {
    final FixedControl$12 owner;
    
    FixedControl$12$1(final FixedControl$12 owner) {
        this.owner = owner;
    }
    
    @Override
    public final void run() {
        // Same as the first-page task but for the thumbnail view. It is posted from the timer thread to
        // the JavaFX thread.
        Platform.runLater(new Runnable() {
            @Override
            public final void run() {
                FixedControl$12$1.this.owner.control.onSearchPageLoaded(FixedControl$12$1.this.owner.control.thumbnailView);
            }
        });
    }
}
