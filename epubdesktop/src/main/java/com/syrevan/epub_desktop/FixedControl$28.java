/*
 * Does the same coordinate conversion as FixedControl$23 but notifies no listener; it only updates
 * control.mouseX and mouseY on the JavaFX thread.
 */
package com.syrevan.epub_desktop;

import javafx.application.Platform;
import javafx.event.EventHandler;
import javafx.scene.input.MouseEvent;

final class FixedControl$28 implements EventHandler<MouseEvent>
{
    final FixedControl control;
    
    FixedControl$28(final FixedControl control) {
        this.control = control;
    }
    
    @Override
    public final void handle(final MouseEvent mouseEvent) {
        // These values are read now because the Runnable runs after this handler has returned.
        final double x = mouseEvent.getX();
        final double y = mouseEvent.getY();
        Platform.runLater(new Runnable() {
            @Override
            public final void run() {
                control.mouseX = FixedControl$28.this.control.toContentX(x);
                control.mouseY = FixedControl$28.this.control.toContentY(y);
            }
        });
    }
}
