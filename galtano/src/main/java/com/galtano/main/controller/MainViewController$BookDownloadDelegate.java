/*
 * Download listener for one book file, holding the cell and book it reports to. Start, progress
 * and finish each post a runnable through Platform.runLater, so cell updates happen on the JavaFX
 * thread whatever thread reports them; an error is handled directly in the reporting call.
 */
package com.galtano.main.controller;

import com.syrevan.epub_desktop.BookInformation;

import java.util.Date;

import javafx.application.Platform;

final class MainViewController$BookDownloadDelegate implements MainViewController$DownloadListener {
	final MainViewController mainViewController;
    MainViewController$BookCell cell;
    BookInformation bi;

	public void onError(String msg, Exception e) {
        // Failed books are keyed by bi.url, while the cell's cover check looks up coverUrl, so
        // this entry does not stop cover downloads.
        mainViewController.failedDownloads.put(bi.url, bi);
        mainViewController.reloadDataViews();
	}
	
	public void onFinished(String url, String targetPath, long fileSize) {
		Platform.runLater(new MainViewController$BookDownloadDelegate$3(this));	
	}
	
	public void onProgressed(String url, String targetPath, long currentSize, long fileSize) {		      
        // Each report gets its own runnable carrying its sizes, so every value shown is the one
        // from that report.
        Platform.runLater(new MainViewController$BookDownloadDelegate$2(this, fileSize, currentSize));   
	}
	
	public void onStarted(String url, String targetPath) {
        Platform.runLater(new MainViewController$BookDownloadDelegate$1(this));
	}
	
	MainViewController$BookDownloadDelegate(
    	MainViewController mainViewController,
    	MainViewController$BookCell cell,
    	BookInformation bi
    ) {
    	super();
    	
    	this.mainViewController = mainViewController;
        this.cell = cell;
        this.bi = bi;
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
