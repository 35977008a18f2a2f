/*
 * Mouse handler that shows the right page button by giving it a faint translucent background and
 * the ">" label; the handler in ReflowableControl$28 clears both again.
 */
package com.syrevan.epub_desktop;

import javafx.event.EventHandler;
import javafx.scene.input.MouseEvent;

final class ReflowableControl$27 implements EventHandler<MouseEvent> {
	ReflowableControl$27(ReflowableControl control) {
		this.control = control;
	}

	public final void handle(MouseEvent event) {
		this.control.toRightButton.setStyle("-fx-background-color:#00000010;");
		this.control.toRightButton.setText(">");
	}

	private ReflowableControl control;
}
