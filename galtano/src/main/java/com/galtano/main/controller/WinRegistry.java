/*
 * Provides static helpers that read, create and write string values under a key path. Each helper
 * resolves the hive to a Preferences root and the path to a node below it. createKey and
 * writeStringValue flush, so the change is pushed to the backing store before they return.
 */
package com.galtano.main.controller;

import java.util.prefs.BackingStoreException;
import java.util.prefs.Preferences;

/**
 * Registry keys and string values, kept in java.util.prefs so they work on every OS.
 * HKEY_LOCAL_MACHINE (-2147483646) maps to the system root, any other hive to the user root;
 * the '\' or '/' separated key path maps to the node path.
 */
public final class WinRegistry {
	public static final int HKEY_LOCAL_MACHINE = -2147483646;

	private WinRegistry() {
	}

	/**
	 * @return the value, or null when the key or the value does not exist
	 */
	public static String readString(int hkey, String key, String valueName) throws BackingStoreException {
		Preferences root = root(hkey);
		String path = nodePath(key);
		// nodeExists is checked first because node() would create a missing node, so a read never
		// leaves an empty key behind.
		if (!root.nodeExists(path))
			return null;
		return root.node(path).get(valueName, null);
	}

	public static void createKey(int hkey, String key) throws BackingStoreException {
		root(hkey).node(nodePath(key)).flush();
	}

	public static void writeStringValue(int hkey, String key, String valueName, String value) throws BackingStoreException {
		Preferences node = root(hkey).node(nodePath(key));
		node.put(valueName, value);
		node.flush();
	}

	private static Preferences root(int hkey) {
		return hkey == HKEY_LOCAL_MACHINE ? Preferences.systemRoot() : Preferences.userRoot();
	}

	// relative node path: separators become '/', empty parts are dropped
	private static String nodePath(String key) {
		StringBuilder path = new StringBuilder();
		// The split accepts either separator: the key A\B//C gives the parts A, B, an empty part
		// and C, so the path becomes A/B/C.
		for (String part : key.split("[\\\\/]")) {
			if (part.isEmpty())
				continue;
			if (path.length() > 0)
				path.append('/');
			path.append(part);
		}
		return path.toString();
	}
}
