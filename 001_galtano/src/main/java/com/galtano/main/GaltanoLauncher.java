package com.galtano.main;

import javafx.application.Application;

/**
 * Starts GaltanoApp from the classpath: a main class that is not an Application
 * passes the JavaFX launcher's module check.
 */
public final class GaltanoLauncher {
	public static void main(String[] args) {
		Application.launch(GaltanoApp.class, args);
	}
}
