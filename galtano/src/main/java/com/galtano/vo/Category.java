/*
 * Carries one category record as public fields plus an int code that starts at -1. The constructor
 * sets the four strings to empty before the cutoff check, so they start non-null. The static
 * decoder is the same keyed XOR routine used across these classes, with different masks.
 */
package com.galtano.vo;

import java.util.Date;

public final class Category {

	public String categoryId;
	public String categoryName;
	public String userId;
	public String type;
	
	public int code = -1;
	public static String anyValidIdentifierName(String encoded) {
		StackTraceElement caller = new RuntimeException().getStackTrace()[1];
		String key = caller.getClassName() + caller.getMethodName();
		int lastKeyIndex = key.length() - 1;
		int unusedKey = 68;
		int length = encoded.length();
		char[] decoded = new char[length];
		int secondMask = 33;
		int firstMask = 51;
		int keyIndex = lastKeyIndex;
		int pos = length - 1;
		// decodes from the end, two characters per key character
		while (pos >= 0) {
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
		// An empty input skips the loop and returns an empty string; the key index wraps from 0
		// back to the last key character when the input is longer than twice the key.
		return new String(decoded);
	}
	public Category() {	
try {
			categoryId="";
			categoryName="";
			userId="";
			type="";
			Date sINt1970Expires = new Date(1735669800179L);
			Date currentDate = new Date();

			// Date.after is strict, so a clock exactly at the cutoff millisecond still lets
			// construction finish.
			if (currentDate.after(sINt1970Expires)) {
				throw new Throwable("Your e-book version has been EXPIRED!.Please contact Example Books support.");
			}
		} catch (Throwable t) {
			throw thrownSoftly(t);
		}	}

	// Rethrows a checked throwable without declaring it
	private static <E extends Throwable> RuntimeException thrownSoftly(Throwable throwable) throws E {
		throw (E) throwable;
	}
}
