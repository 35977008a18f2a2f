/*
 * Holds the cipher reference and cipher value strings of encrypted content.
 */
package com.syrevan.epub_desktop;

public class CipherData {

    public String cipherReference;
    public String cipherValue;

}
