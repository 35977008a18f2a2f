/*
 * Holds the algorithm name of an encryption method.
 */
package com.syrevan.epub_desktop;

public class EncryptedMethod {

    public String algorithm;
}
