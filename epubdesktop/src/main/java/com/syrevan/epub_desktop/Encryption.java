/*
 * Holds a uuid and the encrypted-data and encrypted-key entries, with both lists created empty by
 * the constructor.
 */
package com.syrevan.epub_desktop;

import java.util.ArrayList;

public class Encryption {

    public String uuid;
    public ArrayList<EncryptedData> encryptedDatas;
    public ArrayList<EncryptedKey> encryptedKeys;

    public Encryption(){
        encryptedDatas = new ArrayList<EncryptedData>();
        encryptedKeys = new ArrayList<EncryptedKey>();
    }
}
