/*
 * Key handler that turns pages. LEFT, PAGE_UP and UP call turnPageBack, while RIGHT, PAGE_DOWN,
 * DOWN and SPACE call turnPageForward. Each key has its own independent check, and a key code can
 * match only one of them, so one event turns at most one page.
 */
package com.syrevan.epub_desktop;

import javafx.event.EventHandler;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyCodeCombination;
import javafx.scene.input.KeyCombination;
import javafx.scene.input.KeyEvent;

final class ReflowableControl$29 implements EventHandler<KeyEvent> {
	ReflowableControl$29(ReflowableControl control) {
		this.control = control;
	}

	public final void handle(KeyEvent event) {
		if (event.getCode() == KeyCode.LEFT) {
			this.control.turnPageBack();
		}

		if (event.getCode() == KeyCode.RIGHT) {
			this.control.turnPageForward();
		}

		if (event.getCode() == KeyCode.PAGE_UP) {
			this.control.turnPageBack();
		}

		if (event.getCode() == KeyCode.PAGE_DOWN) {
			this.control.turnPageForward();
		}

		if (event.getCode() == KeyCode.UP) {
			this.control.turnPageBack();
		}

		if (event.getCode() == KeyCode.DOWN) {
			this.control.turnPageForward();
		}

		if (event.getCode() == KeyCode.SPACE) {
			this.control.turnPageForward();
		}

		// Both combinations are rebuilt on every key event. SHORTCUT_DOWN matches the platform's
		// shortcut modifier, so Ctrl+C or shortcut+C only prints a log line. The event is never
		// consumed here.
		KeyCodeCombination ctrlC = new KeyCodeCombination(KeyCode.C, new KeyCombination.Modifier[] { KeyCombination.CONTROL_DOWN });
		KeyCodeCombination shortcutC = new KeyCodeCombination(KeyCode.C, new KeyCombination.Modifier[] { KeyCombination.SHORTCUT_DOWN });
		if (ctrlC.match(event) || shortcutC.match(event)) {
			System.out.println("meta+c is detected");
		}

	}

	private ReflowableControl control;
}
