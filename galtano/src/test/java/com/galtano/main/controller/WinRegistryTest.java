/*
 * Round-trips a value through WinRegistry under a random user-root node for each test, which
 * AfterEach removes. Any hive other than HKEY_LOCAL_MACHINE maps to the user root.
 */
package com.galtano.main.controller;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.UUID;
import java.util.prefs.Preferences;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class WinRegistryTest {
	static final int HKEY_CURRENT_USER = -2147483647;
	final String top = "galtano-test-" + UUID.randomUUID();

	@AfterEach
	void removeKey() throws Exception {
		Preferences.userRoot().node(top).removeNode();
	}

	@Test
	void writtenValueIsReadBackAndMissingOnesAreNull() throws Exception {
		// The key is written with backslashes and read back with slashes, so both separators must
		// resolve to the same node path.
		String key = top + "\\Software\\Galtano";
		assertNull(WinRegistry.readString(HKEY_CURRENT_USER, key, "path"));
		WinRegistry.createKey(HKEY_CURRENT_USER, key);
		WinRegistry.writeStringValue(HKEY_CURRENT_USER, key, "path", "C:\\Galtano");
		assertEquals("C:\\Galtano", WinRegistry.readString(HKEY_CURRENT_USER, top + "/Software/Galtano", "path"));
		assertNull(WinRegistry.readString(HKEY_CURRENT_USER, key, "other"));
	}
}
