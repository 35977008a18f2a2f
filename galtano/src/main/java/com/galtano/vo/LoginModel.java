/*
 * Holds a login reply: a status flag, a message and an admin group string, each with a getter and
 * setter and each left at false or null by the constructor. Creating one fails after the fixed
 * clock cutoff, with the Throwable escaping unchecked through thrownSoftly. The static decoder
 * puts the method name before the class name in its key, like the book model.
 */
package com.galtano.vo;

import java.io.Serializable;
import java.util.Date;

public final class LoginModel implements Serializable {
	public static String anyValidIdentifierName(String encoded) {
		StackTraceElement caller = new RuntimeException().getStackTrace()[1];
		// Because the key order differs from the class-then-method decoders, text encoded for
		// those cannot be decoded here.
		String key = caller.getMethodName() + caller.getClassName();
		int lastKeyIndex = key.length() - 1;
		int unusedKey = 63;
		int length = encoded.length();
		char[] decoded = new char[length];
		int secondMask = 41;
		int firstMask = 39;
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
		return new String(decoded);
	}
	private boolean status;
	private String msg;
	/**
	 * Its field and accessor names keep the underscore, so any code that maps it by name must use
	 * admin_group.
	 */
	private String admin_group;

	public LoginModel() {	
	try {
			Date sINt1970Expires = new Date(1735669800179L);
			Date currentDate = new Date();

			if (currentDate.after(sINt1970Expires)) {
				throw new Throwable("Your e-book version has been EXPIRED!.Please contact Example Books support.");
			}
		} catch (Throwable t) {
			// The rethrow leaves the object unbuilt, so callers receive no LoginModel at all after
			// the cutoff.
			throw thrownSoftly(t);
		}	}

	// Rethrows a checked throwable without declaring it
	private static <E extends Throwable> RuntimeException thrownSoftly(Throwable throwable) throws E {
		throw (E) throwable;
	}

	public void setStatus(boolean status) {
		this.status = status;
	}

	public boolean isStatus() {
		return status;
	}

	public void setMsg(String msg) {
		this.msg = msg;
	}

	public String getMsg() {
		return msg;
	}

	public String getAdmin_group() {
		return admin_group;
	}

	public void setAdmin_group(String admin_group) {
		this.admin_group = admin_group;
	}
	
}
