/*
 * Watches the load state of one web view and reacts only when it reaches SUCCEEDED.
 */
package com.syrevan.epub_desktop;

import java.util.Timer;

import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.concurrent.Worker;
import javafx.concurrent.Worker.State;
import javafx.scene.web.WebView;

final class ReflowableControl$4 implements ChangeListener<State> {
	ReflowableControl$4(ReflowableControl control, WebView webView) {
		this.control = control;
		this.webView = webView;
	}

	public final void changed(ObservableValue<? extends State> observable, State oldState, State newState) {
		// Each success starts a new daemon Timer that runs ReflowableControl$4$1 after 25 ms, so a
		// view that loads twice is post-processed twice. Being a daemon, the Timer thread does not
		// keep the JVM alive.
		if (newState == Worker.State.SUCCEEDED) {
			(new Timer(true)).schedule(new ReflowableControl$4$1(this), 25L);
		}

	}

	ReflowableControl control;
	WebView webView;
}
