/*
 * Holds one encrypted-data entry: its Id, its method, key info and cipher data.
 */
package com.syrevan.epub_desktop;

public class EncryptedData {

    public String identification; //Id="xxxxxx"
    public EncryptedMethod encryptedMethod;
    public KeyInfo keyInfo;
    public CipherData cipherData;
}
