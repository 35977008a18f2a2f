/*
 * Carries one progress report of a row download: the bytes received so far and the total. When
 * run, it copies both onto the delegate's book, so the book holds the latest report applied.
 * Construction throws once the expiry instant has passed.
 */
package com.galtano.main.controller;

import java.util.Date;

final class RowDownloadProgressed implements Runnable {

    final long fileSize;
    final long currentSize;
    final RowDownloadDelegate delegate;

    @Override
    public void run() {
        // Both casts keep only the low 32 bits, so a size must fit in an int to be stored intact.
        delegate.bi.downSize = (int) (currentSize);
        delegate.bi.fileSize = (int) (fileSize);
    }

    RowDownloadProgressed(RowDownloadDelegate delegate, long currentSize, long fileSize) {
        this.delegate = delegate;
        this.currentSize = currentSize;
        this.fileSize = fileSize;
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
