/*
 * Callback the host implements to supply keys for encrypted content and the current Book.
 */
package com.syrevan.epub_desktop;

public interface KeyListener
{
    String getKeyForEncryptedData(final String uuidForContent, final String contentName, final String uuidForEpub);
    
    Book getBook();
}
