/*
 * Gives the control tests one shared JavaFX toolkit and a way to run code on its application
 * thread from the JUnit thread, blocking until there is a result or a timeout.
 */
package com.syrevan.epub_desktop;

import static java.util.concurrent.TimeUnit.SECONDS;

import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;

import javafx.application.Platform;

/** The JavaFX toolkit of the control tests: started once per JVM; calls made on its thread. */
final class FxThread {
	/** Seconds a step may take: a cold first start (fresh toolkit, fonts, WebKit) is slow. */
	static final int WAIT = 60;

	private FxThread() {
	}

	/** Starts the toolkit unless another test class of this JVM did, and keeps it when a stage closes. */
	static void start() {
		try {
			Platform.startup(() -> { });
		} catch (IllegalStateException alreadyStarted) {
		}
		Platform.setImplicitExit(false);
	}

	/** Calls c on the FX thread and returns its result; what it throws comes back wrapped. */
	static <T> T fx(Callable<T> c) throws Exception {
		FutureTask<T> task = new FutureTask<>(c);
		Platform.runLater(task);
		// get blocks the test thread; a TimeoutException after WAIT seconds fails the test instead
		// of hanging it.
		return task.get(WAIT, SECONDS);
	}
}
