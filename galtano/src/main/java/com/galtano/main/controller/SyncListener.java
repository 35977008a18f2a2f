/*
 * Callback that returns a key string for a pair of content and EPUB identifiers.
 */
package com.galtano.main.controller;

/**
 * Hands DBUtil the content key of a book when none is stored yet (DBUtil.getKey).
 */
public interface SyncListener {
	public String getKey(String uuidForContent, String uuidForEpub);
}
