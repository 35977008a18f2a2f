/*
 * Adapts MainViewController to the epub library's KeyListener, so the reader fetches decryption
 * keys from the controller's database. Construction is refused with an undeclared Throwable once
 * the fixed timestamp has passed.
 */
package com.galtano.main.controller;

import com.syrevan.epub_desktop.Book;
import com.syrevan.epub_desktop.KeyListener;

import java.util.Date;

final class KeyDelegate implements KeyListener {

    final MainViewController controller;

    /**
     * Supplies no book; callers get null.
     */
    @Override
    public Book getBook() {
        return null;
    }

    @Override
    public String getKeyForEncryptedData(String uuidForContent, String contentName, String uuidForEpub) {
        // contentName is ignored; the key is looked up by the content UUID and the book UUID
        // alone.
        return controller.getDBUtil().getKey(uuidForContent, uuidForEpub);
    }

    KeyDelegate(MainViewController controller) {
        this.controller = controller;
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
