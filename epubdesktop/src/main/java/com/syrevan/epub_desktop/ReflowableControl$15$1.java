package com.syrevan.epub_desktop;

import java.util.TimerTask;

import javafx.application.Platform;

final class ReflowableControl$15$1 extends TimerTask {
	ReflowableControl$15$1(ReflowableControl$15 listener) {
		this.listener = listener;
	}

	/**
	 * Runs on the Timer thread and hands setupMainWebView to the FX thread.
	 */
	public final void run() {
		Platform.runLater(new Runnable() {
			public final void run() {
				listener.control.setupMainWebView();
			}
		});
	}

	private ReflowableControl$15 listener;
}
