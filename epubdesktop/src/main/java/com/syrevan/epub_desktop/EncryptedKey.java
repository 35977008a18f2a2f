/*
 * Holds one encrypted-key entry: its Id, its method, key info and cipher data.
 */
package com.syrevan.epub_desktop;

public class EncryptedKey {

    public String identification; //Id="xxxxxx"
    public EncryptedMethod encryptedMethod;
    public KeyInfo keyInfo;
    public CipherData cipherData;
}
