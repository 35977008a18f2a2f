/*
 * Marks the delegate's book as downloaded when its download ends, in memory and in the database,
 * then reloads the data views and opens the book. The constructor throws once the expiry instant
 * has passed, so no such callback can be created after it.
 */
package com.galtano.main.controller;

import java.util.Date;

final class OpenAfterDownloadFinished implements Runnable {

    final OpenAfterDownloadDelegate delegate;

    @Override
    public void run() {
        // The in-memory flag is set first, so delegate.bi already reads as downloaded when
        // openBook receives it.
        delegate.bi.isDownloaded = true;
        delegate.controller.getDBUtil().updatedBookDownloaded(delegate.bi, true);
        delegate.controller.reloadDataViews();
        delegate.controller.openBook(delegate.bi, true);
    }

    OpenAfterDownloadFinished(OpenAfterDownloadDelegate delegate) {
        this.delegate = delegate;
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
