/*
 * Mouse handler that hides toLeftButton again by giving it a transparent background and empty
 * text, undoing the style and label that FixedControl$2 applies.
 */
package com.syrevan.epub_desktop;

import javafx.event.EventHandler;
import javafx.scene.input.MouseEvent;

final class FixedControl$3 implements EventHandler<MouseEvent>
{
    private FixedControl control;
    
    FixedControl$3(final FixedControl control) {
        this.control = control;
    }
    
    @Override
    public final void handle(final MouseEvent event) {
        this.control.toLeftButton.setStyle("-fx-background-color:transparent;");
        this.control.toLeftButton.setText("");
    }
}
