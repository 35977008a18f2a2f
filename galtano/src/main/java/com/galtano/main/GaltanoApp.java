/*
 * Starts the UI by loading the login FXML with the Galtano resource bundle. It then hands the
 * login controller this application, the stage and the scene before the stage is shown.
 */
package com.galtano.main;

import com.galtano.main.controller.LoginViewController;

import java.util.ResourceBundle;

import javafx.application.Application;
import javafx.fxml.FXMLLoader;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.stage.Stage;

/**
 * The program: opens the login view. The controllers reach the platform's HostServices
 * (MainViewController.launchWeb) through this application.
 */
public final class GaltanoApp extends Application {
	static final String LOGIN_VIEW = "/com/galtano/main/view/LoginView.fxml";
	public static final String BUNDLE = "com.galtano.main.view.Galtano";

	@Override
	public void start(Stage stage) throws Exception {
		FXMLLoader loginViewLoader = new FXMLLoader(GaltanoApp.class.getResource(LOGIN_VIEW), ResourceBundle.getBundle(BUNDLE));
		Parent loginView = loginViewLoader.load();
		LoginViewController loginViewController = loginViewLoader.getController();
		Scene scene = new Scene(loginView);
		// The setters run before show, so the controller already has its stage and scene when it
		// first reacts to input.
		loginViewController.setApplication(this);
		loginViewController.setStage(stage);
		loginViewController.setScene(scene);
		stage.setScene(scene);
		stage.show();
	}
}
