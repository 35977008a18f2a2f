/*
 * Launches GaltanoApp and, once launch returns, ends the process with CommonUtil.terminateApp.
 */
package com.galtano.main;

import com.galtano.util.CommonUtil;

import javafx.application.Application;

/**
 * Starts GaltanoApp from the classpath: a main class that is not an Application
 * passes the JavaFX launcher's module check.
 */
public final class GaltanoLauncher {
	public static void main(String[] args) {
		// launch blocks until the application exits, so the next line runs only after the UI is
		// gone.
		Application.launch(GaltanoApp.class, args);
		// the last window is closed: the login pool and the reader controls' timers are not daemon
		// threads, so the process is ended here (not in Application.stop, which also runs after a
		// failed start and would hide its error)
		CommonUtil.terminateApp();
	}
}
