/*
 * Timer task that posts ReflowableControl$36$1$1 to the FX thread, so the chapter-load completion
 * runs on the FX thread rather than the Timer thread.
 */
package com.syrevan.epub_desktop;

import java.util.TimerTask;

import javafx.application.Platform;

final class ReflowableControl$36$1 extends TimerTask {
	ReflowableControl$36$1(ReflowableControl$36 owner) {
		this.owner = owner;
	}

	public final void run() {
		Platform.runLater(new ReflowableControl$36$1$1(this));
	}

	ReflowableControl$36 owner;
}
