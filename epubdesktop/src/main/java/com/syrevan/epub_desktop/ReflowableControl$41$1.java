/*
 * Timer task that posts ReflowableControl$41$1$1 to the FX thread, so notifyPageMoved runs on the
 * FX thread rather than the Timer thread.
 */
package com.syrevan.epub_desktop;

import java.util.TimerTask;

import javafx.application.Platform;

final class ReflowableControl$41$1 extends TimerTask {
	ReflowableControl$41$1(ReflowableControl$41 owner) {
		this.owner = owner;
	}

	public final void run() {
		Platform.runLater(new ReflowableControl$41$1$1(this));
	}

	ReflowableControl$41 owner;
}
