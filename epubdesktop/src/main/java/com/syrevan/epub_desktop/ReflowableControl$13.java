/*
 * Listens to a worker's load state and reacts only to SUCCEEDED.
 */
package com.syrevan.epub_desktop;

import java.util.Timer;

import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.concurrent.Worker;
import javafx.concurrent.Worker.State;

final class ReflowableControl$13 implements ChangeListener<State> {
	ReflowableControl$13(ReflowableControl control) {
		this.control = control;
	}

	public final void changed(ObservableValue<? extends State> observable, State oldState, State newState) {
		// Other states, such as FAILED or CANCELLED, are ignored. Each success starts a new daemon
		// Timer that runs ReflowableControl$13$1 after 25 ms, and that task posts
		// setupHiddenWebView to the FX thread.
		if (newState == Worker.State.SUCCEEDED) {
			(new Timer(true)).schedule(new ReflowableControl$13$1(this), 25L);
		}

	}

	ReflowableControl control;
}
