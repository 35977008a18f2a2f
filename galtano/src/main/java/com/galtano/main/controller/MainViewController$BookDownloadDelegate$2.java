/*
 * Runnable posted to the FX thread for one progress report, turning the byte counts captured at
 * report time into a fraction for the cell's progress bar.
 */
package com.galtano.main.controller;

import java.util.Date;

final class MainViewController$BookDownloadDelegate$2 implements Runnable {
	final MainViewController$BookDownloadDelegate bookDownloadDelegate;
	final long fileSize;
	final long currentSize;

	public void run() {
		float process = 0f;
		// A zero size keeps process at 0, which the next test drops, so Infinity never reaches the
		// bar.
		if (fileSize != 0) {
			process = (float) currentSize / (float) fileSize;
		}
		// With 1200 bytes total, 300 gives 0.25 and is skipped, while 600 gives 0.5 and is shown.
		if (process > 0.25f) {
			bookDownloadDelegate.cell.bookCellController.updateProgress(process);
		}
	}
	
	MainViewController$BookDownloadDelegate$2(MainViewController$BookDownloadDelegate bookDownloadDelegate, long fileSize, long currentSize) {
		super();
		this.bookDownloadDelegate = bookDownloadDelegate;
		this.fileSize = fileSize;
		this.currentSize = currentSize;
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
