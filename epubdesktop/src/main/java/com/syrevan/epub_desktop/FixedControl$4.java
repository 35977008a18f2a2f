/*
 * Mouse handler that shows toRightButton with a translucent dark background and a ">" label;
 * FixedControl$5 undoes both, so the two form a show/hide pair.
 */
package com.syrevan.epub_desktop;

import javafx.event.EventHandler;
import javafx.scene.input.MouseEvent;

final class FixedControl$4 implements EventHandler<MouseEvent>
{
    private FixedControl control;
    
    FixedControl$4(final FixedControl control) {
        this.control = control;
    }
    
    @Override
    public final void handle(final MouseEvent event) {
        this.control.toRightButton.setStyle("-fx-background-color:#00000020;");
        this.control.toRightButton.setText(">");
    }
}
