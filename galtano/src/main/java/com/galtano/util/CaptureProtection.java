/*
 * Guards the clipboard once it is run. run schedules a daemon timer task that fires at once and
 * then every INTERVAL_MILLIS. Each tick moves to the JavaFX application thread through
 * Platform.runLater, because the JavaFX clipboard may only be used there. clearImage replaces the
 * whole clipboard content with an empty string, but only when it holds an image, so copied text is
 * left alone. Construction throws once the expiry instant has passed.
 */
package com.galtano.util;

import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

import javafx.application.Platform;
import javafx.scene.input.Clipboard;
import javafx.scene.input.ClipboardContent;

/**
 * Guards against screen capture while the program runs: every second an image on the
 * system clipboard is replaced by an empty string.
 */
public final class CaptureProtection implements Runnable {
	static final long INTERVAL_MILLIS = 1000;

	public CaptureProtection() {
		try {
			// the build stops working after its expiry date
			Date expiryDate = new Date(1735669800179L);
			if (new Date().after(expiryDate)) {
				throw new Throwable(HardwareAddress.anyValidIdentifierName(""));
			}
		} catch (Throwable thrown) {
			throw rethrow(thrown);
		}
	}

	// a daemon timer: the guard stops with the program
	@Override
	public void run() {
		// Every call to run starts one more timer, so run is meant to be called once.
		new Timer(true).schedule(new TimerTask() {
			@Override
			public void run() {
				Platform.runLater(CaptureProtection::clearImage);
			}
		}, 0, INTERVAL_MILLIS);
	}

	static void clearImage() {
		final Clipboard clipboard = Clipboard.getSystemClipboard();
		if (clipboard.hasImage()) {
			final ClipboardContent content = new ClipboardContent();
			content.putString("");
			clipboard.setContent(content);
		}
	}

	// the hidden string as it is: no decoder here
	public static String anyValidIdentifierName(String encoded) {
		return encoded;
	}

	/**
	 * rethrows any throwable without declaring it.
	 */
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
		throw (T) thrown;
	}
}
