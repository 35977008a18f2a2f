/*
 * Timer task that prints a log line and then posts postProcessWebView, for the web view held by
 * its ReflowableControl$4 listener, to the FX thread.
 */
package com.syrevan.epub_desktop;

import java.util.TimerTask;

import javafx.application.Platform;

final class ReflowableControl$4$1 extends TimerTask {
	ReflowableControl$4$1(ReflowableControl$4 listener) {
		this.listener = listener;
	}

	public final void run() {
		Platform.runLater(new Runnable() {
			public final void run() {
				System.out.println("postProcess !!!!!");
				listener.control.postProcessWebView(listener.webView);
			}
		});
	}

	private ReflowableControl$4 listener;
}
