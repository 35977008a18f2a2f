package com.syrevan.epub_desktop;

/**
 * Unrelated to java.awt.event.KeyListener despite the name, so check imports.
 */
public interface KeyListener
{
    String getKeyForEncryptedData(final String p0, final String p1, final String p2);
    
    Book getBook();
}
