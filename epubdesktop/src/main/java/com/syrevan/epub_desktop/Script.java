/*
 * Caches each script in a static field on first request; both getters lock the class, so
 * concurrent first calls still read each resource only once. prepareScript just forces both loads
 * ahead of use.
 */
package com.syrevan.epub_desktop;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;

/**
 * The JavaScript that the controls run in their pages: core.js for ReflowableControl,
 * fixed.js for FixedControl. Both are kept as resources beside this class and read once.
 */
public class Script {

	private static String coreScript;
	private static String fixedScript;

	public static void prepareScript() {
		coreScript();
		fixedScript();
	}

	public static synchronized String coreScript() {
		if (coreScript == null) coreScript = read("core.js");
		return coreScript;
	}

	public static synchronized String fixedScript() {
		if (fixedScript == null) fixedScript = read("fixed.js");
		return fixedScript;
	}

	/**
	 * The name resolves beside this class's package; a read failure is rethrown unchecked, leaving
	 * the cache field null so a later call retries.
	 */
	private static String read(String name) {
		try (InputStream in = Script.class.getResourceAsStream(name)) {
			return new String(in.readAllBytes(), StandardCharsets.UTF_8);
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}
}
