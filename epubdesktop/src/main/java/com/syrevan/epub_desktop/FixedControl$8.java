/*
 * Key handler in which the left and right arrows turn pages, Meta+R starts the recalculation task,
 * and = or - rescale the view by a fixed factor.
 */
package com.syrevan.epub_desktop;

import javafx.event.EventHandler;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;

final class FixedControl$8 implements EventHandler<KeyEvent>
{
    private FixedControl control;
    
    FixedControl$8(final FixedControl control) {
        this.control = control;
    }
    
    @Override
    public final void handle(final KeyEvent keyEvent) {
        // The checks are separate ifs, not else-if, so every test runs on each event; Meta+R is
        // checked in addition to the others.
        if (keyEvent.getCode() == KeyCode.LEFT) {
            this.control.gotoPrev();
        }
        if (keyEvent.getCode() == KeyCode.RIGHT) {
            this.control.gotoNext();
        }
        if (keyEvent.isMetaDown() && keyEvent.getCode() == KeyCode.R) {
            System.out.println("Command+R");
            this.control.startRecalcTask();
        }
        if (keyEvent.getCode() == KeyCode.EQUALS) {
            // Each press multiplies the current scale, so 1.0 becomes 1.1 and then 1.21; pressing
            // - gives 0.9 of that, so = followed by - yields 0.99, not 1.0.
            this.control.setScale(this.control.getScale() * 1.1);
        }
        if (keyEvent.getCode() == KeyCode.MINUS) {
            this.control.setScale(this.control.getScale() * 0.9);
        }
    }
}
