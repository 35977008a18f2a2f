/*
 * Runnable posted to the FX thread when a book download finishes: it fills the progress bar, marks
 * the book downloaded in memory and in the database, switches the cell to the downloaded state and
 * reloads the data views.
 */
package com.galtano.main.controller;

import java.util.Date;

final class MainViewController$BookDownloadDelegate$3 implements Runnable {
	final MainViewController$BookDownloadDelegate bookDownloadDelegate;

	public void run() {
		bookDownloadDelegate.cell.bookCellController.updateProgress(1.0f);

		// Setting the flag before the reload makes the reloaded views and the next press see the
		// book as downloaded.
		bookDownloadDelegate.bi.isDownloaded = true;
		bookDownloadDelegate.mainViewController.getDBUtil().updatedBookDownloaded(bookDownloadDelegate.bi, true);

		bookDownloadDelegate.cell.bookCellController.setState(BookCellState.Downloaded);
		
		bookDownloadDelegate.mainViewController.reloadDataViews();
	}
	
	MainViewController$BookDownloadDelegate$3(MainViewController$BookDownloadDelegate bookDownloadDelegate) {
		super();
		this.bookDownloadDelegate = bookDownloadDelegate;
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
