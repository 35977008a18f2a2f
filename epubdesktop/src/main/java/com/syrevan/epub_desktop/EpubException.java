/*
 * Checked exception for EPUB errors, with or without a message.
 */
package com.syrevan.epub_desktop;

final class EpubException extends Exception {
    private static final long serialVersionUID = 1L;

    public EpubException() {}

    public EpubException(String s) {
        super(s);
    }

}
