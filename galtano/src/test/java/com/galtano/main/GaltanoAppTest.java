/*
 * Checks that starting the app is refused by LoginViewController's constructor. The JavaFX toolkit
 * is started once, start runs on the application thread, and the test waits up to 30 seconds for
 * the outcome. It then walks the cause chain to the Throwable whose top frame is that constructor
 * and checks that it is a plain Throwable, not a subclass.
 */
package com.galtano.main;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import com.galtano.main.controller.LoginViewController;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import javafx.application.Platform;
import javafx.stage.Stage;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class GaltanoAppTest {

	@BeforeAll
	static void startToolkit() {
		try {
			Platform.startup(() -> { });
		} catch (IllegalStateException alreadyStarted) {
			// another test class of this JVM started it
		}
		// Keeps the toolkit running when the test's Stage closes or no window is shown.
		Platform.setImplicitExit(false);
	}

	@Test
	void startIsRefusedByTheExpiryCheckOfTheLoginView() throws Exception {
		CompletableFuture<Throwable> outcome = new CompletableFuture<>();
		Platform.runLater(() -> {
			try {
				new GaltanoApp().start(new Stage());
				outcome.complete(null);
			} catch (Throwable thrown) {
				outcome.complete(thrown);
			}
		});
		Throwable refusal = outcome.get(30, TimeUnit.SECONDS);
		assertNotNull(refusal, "the login view opened past the expiry date");
		// Wrapping layers, such as loader exceptions, are skipped by following getCause until the
		// top frame matches.
		while (refusal != null && !raisedByLoginViewController(refusal)) {
			refusal = refusal.getCause();
		}
		assertNotNull(refusal, "no Throwable from LoginViewController's constructor");
		assertEquals(Throwable.class, refusal.getClass());
	}

	private static boolean raisedByLoginViewController(Throwable thrown) {
		StackTraceElement top = thrown.getStackTrace()[0];
		return top.getClassName().equals(LoginViewController.class.getName()) && top.getMethodName().equals("<init>");
	}
}
