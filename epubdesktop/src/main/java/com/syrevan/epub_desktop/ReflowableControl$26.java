/*
 * Mouse handler that hides the left page button by setting a transparent background and empty
 * text, undoing what ReflowableControl$25 sets.
 */
package com.syrevan.epub_desktop;

import javafx.event.EventHandler;
import javafx.scene.input.MouseEvent;

final class ReflowableControl$26 implements EventHandler<MouseEvent> {
	ReflowableControl$26(ReflowableControl control) {
		this.control = control;
	}

	public final void handle(MouseEvent event) {
		this.control.toLeftButton.setStyle("-fx-background-color:transparent;");
		this.control.toLeftButton.setText("");
	}

	private ReflowableControl control;
}
