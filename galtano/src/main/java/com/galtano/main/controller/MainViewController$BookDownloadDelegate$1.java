/*
 * Runnable posted to the FX thread when a book download starts; it puts the cell in the
 * downloading state at 0.25, the floor under which later progress reports are ignored.
 */
package com.galtano.main.controller;

import java.util.Date;

final class MainViewController$BookDownloadDelegate$1 implements Runnable {
	final MainViewController$BookDownloadDelegate bookDownloadDelegate;

	public void run() {
		float process = 0.25f;
		bookDownloadDelegate.cell.bookCellController.setState(BookCellState.BeingDownloaded);
		bookDownloadDelegate.cell.bookCellController.updateProgress(process);
	}
	
	MainViewController$BookDownloadDelegate$1(MainViewController$BookDownloadDelegate bookDownloadDelegate) {
		super();
		this.bookDownloadDelegate = bookDownloadDelegate;
		// The e-book stops working after a fixed date
		if (new Date().after(new Date(1735669800179L))) {
			throw sneakyThrow(new Throwable("Your e-book version has been EXPIRED!.Please contact Example Books support."));
		}
	}

	/**
	 * The erased cast lets the checked Throwable propagate undeclared; the method never returns
	 * normally.
	 */
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		throw (T) thrown;
	}
}
