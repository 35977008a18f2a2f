/*
 * Mouse handler that shows the left page button by giving it a faint translucent background and
 * the "<" label; the handler in ReflowableControl$26 clears both again.
 */
package com.syrevan.epub_desktop;

import javafx.event.EventHandler;
import javafx.scene.input.MouseEvent;

final class ReflowableControl$25 implements EventHandler<MouseEvent> {
	ReflowableControl$25(ReflowableControl control) {
		this.control = control;
	}

	public final void handle(MouseEvent event) {
		this.control.toLeftButton.setStyle("-fx-background-color:#00000010;");
		this.control.toLeftButton.setText("<");
	}

	private ReflowableControl control;
}
