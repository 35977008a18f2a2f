/*
 * Mouse handler that hides toRightButton again by giving it a transparent background and empty
 * text, undoing the style and label that FixedControl$4 applies.
 */
package com.syrevan.epub_desktop;

import javafx.event.EventHandler;
import javafx.scene.input.MouseEvent;

final class FixedControl$5 implements EventHandler<MouseEvent>
{
    private FixedControl control;
    
    FixedControl$5(final FixedControl control) {
        this.control = control;
    }
    
    @Override
    public final void handle(final MouseEvent event) {
        this.control.toRightButton.setStyle("-fx-background-color:transparent;");
        this.control.toRightButton.setText("");
    }
}
