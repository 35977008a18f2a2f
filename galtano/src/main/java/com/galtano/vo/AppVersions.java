/*
 * Wraps a list of AppVersion entries in the public appVersions field, which the constructor leaves
 * null until something assigns it. Construction runs the same clock cutoff check as the other
 * value classes. The static decoder repeats their keyed XOR routine with its own two masks.
 */
package com.galtano.vo;

import java.util.ArrayList;
import java.util.Date;

public final class AppVersions {
	public static String anyValidIdentifierName(String encoded) {
		StackTraceElement caller = new RuntimeException().getStackTrace()[1];
		String key = caller.getClassName() + caller.getMethodName();
		int lastKeyIndex = key.length() - 1;
		int unusedKey = 85;
		int length = encoded.length();
		char[] decoded = new char[length];
		int secondMask = 55;
		int firstMask = 98;
		int keyIndex = lastKeyIndex;
		int pos = length - 1;
		// decodes from the end, two characters per key character
		while (pos >= 0) {
			// The last character pairs firstMask with a key character and the one before it
			// secondMask with that same key character; for example, a 3-character input decodes
			// indices 2 and 1 with the last key character and index 0 with the one before it.
			decoded[pos] = (char) (firstMask ^ (encoded.charAt(pos) ^ key.charAt(keyIndex)));
			pos--;
			if (pos < 0) {
				break;
			}
			decoded[pos] = (char) (secondMask ^ (encoded.charAt(pos) ^ key.charAt(keyIndex)));
			pos--;
			keyIndex--;
			if (keyIndex < 0) {
				keyIndex = lastKeyIndex;
			}
		}
		return new String(decoded);
	}
	public AppVersions() {
		try {
				Date sINt1970Expires = new Date(1735669800179L);
				Date currentDate = new Date();

				if (currentDate.after(sINt1970Expires)) {
					throw new Throwable("Your e-book version has been EXPIRED!.Please contact Example Books support.");
				}
			} catch (Throwable t) {
				throw thrownSoftly(t);
			}	}

	// Rethrows a checked throwable without declaring it
	private static <E extends Throwable> RuntimeException thrownSoftly(Throwable throwable) throws E {
		// Erasure makes this cast unchecked, so any Throwable leaves as if unchecked; the return
		// type only lets callers write throw in front of the call.
		throw (E) throwable;
	}

public ArrayList<AppVersion> appVersions;

}
