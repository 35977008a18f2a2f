/*
 * Scroll handler that turns the page. A negative vertical delta calls gotoRight, and any other
 * delta, including zero, calls gotoLeft.
 */
package com.syrevan.epub_desktop;

import javafx.event.EventHandler;
import javafx.scene.input.ScrollEvent;

final class ReflowableControl$3 implements EventHandler<ScrollEvent> {
	ReflowableControl$3(ReflowableControl control) {
		this.control = control;
	}

	public final void handle(ScrollEvent event) {
		System.out.println("Scroll Event");
		if (event.getDeltaY() < 0.0D) {
			this.control.gotoRight();
		} else {
			this.control.gotoLeft();
		}

		// Consumed so the scroll does not propagate to other handlers.
		event.consume();
	}

	private ReflowableControl control;
}
