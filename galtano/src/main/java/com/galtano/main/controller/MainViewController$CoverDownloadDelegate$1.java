/*
 * Runnable posted to the FX thread when a cover download finishes, running the cell's update again
 * with the same book as a non-empty item now that the cover file has been written.
 */
package com.galtano.main.controller;

import java.util.Date;

final class MainViewController$CoverDownloadDelegate$1 implements Runnable {
	final MainViewController$CoverDownloadDelegate coverDownloadDelegate;

	public void run() {
		coverDownloadDelegate.cell.updateItem(coverDownloadDelegate.bi, false);
	}
	
	MainViewController$CoverDownloadDelegate$1(MainViewController$CoverDownloadDelegate coverDownloadDelegate) {
		super();
		this.coverDownloadDelegate = coverDownloadDelegate;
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
