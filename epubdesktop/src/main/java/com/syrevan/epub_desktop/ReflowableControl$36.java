/*
 * Makes the active web view the only child of highlightRectsLayer. It then schedules a daemon
 * Timer that, after 100 ms, posts the chapter-load completion to the FX thread.
 */
package com.syrevan.epub_desktop;

import java.util.Timer;

import javafx.scene.web.WebView;

final class ReflowableControl$36 implements Runnable {
	ReflowableControl$36(ReflowableControl control) {
		this.control = control;
	}

	public final void run() {
		WebView webView = this.control.activeWebView;
		this.control.highlightRectsLayer.getChildren().clear();
		this.control.highlightRectsLayer.getChildren().add(webView);
		(new Timer(true)).schedule(new ReflowableControl$36$1(this), 100L);
	}

	ReflowableControl control;
}
