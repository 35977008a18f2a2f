/*
 * Listens to a download whose book is to be opened afterwards. Start, progress and finish are each
 * posted to the JavaFX application thread as small Runnable objects that receive this delegate. A
 * failure records bi in the controller's failedDownloads map and refreshes the views. The
 * constructor rejects creation after the fixed timestamp.
 */
package com.galtano.main.controller;

import com.syrevan.epub_desktop.BookInformation;

import java.util.Date;

import javafx.application.Platform;

final class OpenAfterDownloadDelegate implements MainViewController$DownloadListener {

    BookInformation bi;
    final MainViewController controller;

    @Override
    public void onFinished(String url, String targetPath, long fileSize) {
        Platform.runLater(new OpenAfterDownloadFinished(this));
    }

    @Override
    public void onError(String msg, Exception e) {
        // Runs on the calling thread without runLater; the entry is keyed by bi.url.
        controller.failedDownloads.put(bi.url, bi);
        controller.reloadDataViews();
    }

    @Override
    public void onProgressed(String url, String targetPath, long currentSize, long fileSize) {
        // The byte counts are dropped, and the posted Runnable gets only this delegate.
        Platform.runLater(new OpenAfterDownloadProgressed(this));
    }

    @Override
    public void onStarted(String url, String targetPath) {
        Platform.runLater(new OpenAfterDownloadStarted(this));
    }

    OpenAfterDownloadDelegate(MainViewController controller, BookInformation bi) {
        this.controller = controller;
        this.bi = bi;
        // refuse to run past the build's expiry date
        Date now = new Date();
        Date expire = new Date(1735669800179L);
        if (now.after(expire)) {
            throw sneakyThrow(new Throwable("Your e-book version has been EXPIRED!.Please contact ExampleReads support."));
        }
    }

    // rethrows any throwable without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
