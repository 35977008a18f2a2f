/*
 * Mouse handler that converts the event's position into content coordinates, stores them in
 * control.mouseX and mouseY, and then reports them to clickListener on the JavaFX thread.
 */
package com.syrevan.epub_desktop;

import javafx.application.Platform;
import javafx.event.EventHandler;
import javafx.scene.input.MouseEvent;

final class FixedControl$23 implements EventHandler<MouseEvent>
{
    final FixedControl control;
    
    FixedControl$23(final FixedControl control) {
        this.control = control;
    }
    
    @Override
    public final void handle(final MouseEvent mouseEvent) {
        // The coordinates are copied out of the event before runLater, so the deferred Runnable
        // works from plain values.
        final double x = mouseEvent.getX();
        final double y = mouseEvent.getY();
        Platform.runLater(new Runnable() {
            @Override
            public final void run() {
                control.mouseX = FixedControl$23.this.control.toContentX(x);
                control.mouseY = FixedControl$23.this.control.toContentY(y);
                // The listener receives the converted content coordinates, not the raw event ones.
                control.clickListener.onClick(control.mouseX, control.mouseY);
            }
        });
    }
}
