/*
 * Cell factory for the book grid: each call returns a new book cell bound to the same main
 * controller, and the grid argument is not used.
 */
package com.galtano.main.controller;

import com.syrevan.epub_desktop.BookInformation;

import java.util.Date;

import javafx.util.Callback;

import org.controlsfx.control.GridCell;
import org.controlsfx.control.GridView;

final class MainViewController$BookCellFactory implements Callback<GridView<BookInformation>, GridCell<BookInformation>> {
	final MainViewController mainViewController;

	public GridCell<BookInformation> call(GridView<BookInformation> listview) {
		return new MainViewController$BookCell(mainViewController);
	}
	
	MainViewController$BookCellFactory(MainViewController mainViewController) {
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
