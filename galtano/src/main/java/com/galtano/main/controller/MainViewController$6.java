/*
 * Mouse handler that switches the main view between its table and grid layouts and stores the
 * choice in the shared global setting as the thumbnail flag.
 */
package com.galtano.main.controller;

import java.util.Date;

import javafx.event.EventHandler;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;

final class MainViewController$6 implements EventHandler<MouseEvent> {
	final MainViewController mainViewController;

	public void handle(MouseEvent me) {      
		// A middle click leaves the view unchanged; any other button flips it.
		if (me.getButton() == MouseButton.MIDDLE) {
      }     
      else {
      	if (mainViewController.isGridViewShown) {
   			mainViewController.showTableView();
   			mainViewController.getDBUtil().globalSetting.isThumbnailView = false;
	      	return;
    	}
    	
    	// The table sort is backed up only on the table-to-grid path, before the grid is shown.
    	mainViewController.backupTableViewSort();
					
    	mainViewController.showGridView();
    	mainViewController.getDBUtil().globalSetting.isThumbnailView = true;
      }  
	}
	
	MainViewController$6(MainViewController mainViewController) {
		super();
		this.mainViewController = mainViewController;
		// The e-book stops working after a fixed date
		if (new Date().after(new Date(1735669800179L))) {
			throw sneakyThrow(new Throwable("Your e-book version has been EXPIRED!.Please contact Example Books support."));
		}
	}

	/**
	 * The cast to T is erased, so the checked Throwable escapes without a throws clause; callers
	 * write throw only so the compiler sees a throw, and this method never returns.
	 */
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		throw (T) thrown;
	}
}
