package com.syrevan.epub_desktop;

import java.util.TimerTask;

import javafx.application.Platform;

/**
 * Fires once on a Timer background thread, so it must not touch the scene directly.
 */
final class ReflowableControl$13$1 extends TimerTask {
	ReflowableControl$13$1(ReflowableControl$13 listener) {
		this.listener = listener;
	}

	public final void run() {
		// Post-processing touches the web view, so it runs on the FX thread.
		Platform.runLater(new Runnable() {
			public final void run() {
				System.out.println("setupHiddenWebView");
				listener.control.setupHiddenWebView();
			}
		});
	}

	private ReflowableControl$13 listener;
}
