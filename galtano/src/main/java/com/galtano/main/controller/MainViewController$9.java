/*
 * Mouse handler that starts the data sync in the controller's database helper on every event, with
 * no check on the button pressed.
 */
package com.galtano.main.controller;

import java.util.Date;

import javafx.event.EventHandler;
import javafx.scene.input.MouseEvent;

final class MainViewController$9 implements EventHandler<MouseEvent> {
	final MainViewController mainViewController;

	public void handle(MouseEvent mouseEvent) {
		mainViewController.getDBUtil().processSync();
	}
	
	MainViewController$9(MainViewController mainViewController) {
		super();
		this.mainViewController = mainViewController;
		// The e-book stops working after a fixed date
		if (new Date().after(new Date(1735669800179L))) {
			throw sneakyThrow(new Throwable("Your e-book version has been EXPIRED!.Please contact Example Books support."));
		}
	}

	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		throw (T) thrown;
	}
}
