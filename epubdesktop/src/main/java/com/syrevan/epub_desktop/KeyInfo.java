/*
 * Plain holder pairing a key name and a resource with a RetrievalMethod.
 */
package com.syrevan.epub_desktop;

public class KeyInfo
{
    public String keyName;
    public RetrievalMethod retrievalMethod;
    public String resource;
}
