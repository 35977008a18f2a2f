/*
 * Mouse handler that hides the right page button by setting a transparent background and empty
 * text, undoing what ReflowableControl$27 sets.
 */
package com.syrevan.epub_desktop;

import javafx.event.EventHandler;
import javafx.scene.input.MouseEvent;

final class ReflowableControl$28 implements EventHandler<MouseEvent> {
	ReflowableControl$28(ReflowableControl control) {
		this.control = control;
	}

	public final void handle(MouseEvent event) {
		this.control.toRightButton.setStyle("-fx-background-color:transparent;");
		this.control.toRightButton.setText("");
	}

	private ReflowableControl control;
}
