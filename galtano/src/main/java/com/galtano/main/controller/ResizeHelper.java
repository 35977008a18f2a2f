/*
 * Holds one static helper that returns its argument unchanged.
 */
package com.galtano.main.controller;

public final class ResizeHelper {

	// the hidden string as it is: no decoder here
	public static String anyValidIdentifierName(String encoded) {
		return encoded;
	}
}
