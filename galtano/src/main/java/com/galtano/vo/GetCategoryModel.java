/*
 * Top-level category listing reply: a status flag, a message and a list of GetCategoryDataModel
 * entries that each carry their own books. status starts false and msg and data start null until
 * set. data has no accessor and is used directly. The constructor runs the shared cutoff check,
 * and the decoder uses this class's own mask pair.
 */
package com.galtano.vo;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;

public final class GetCategoryModel implements Serializable {
	public static String anyValidIdentifierName(String encoded) {
		StackTraceElement caller = new RuntimeException().getStackTrace()[1];
		String key = caller.getClassName() + caller.getMethodName();
		int lastKeyIndex = key.length() - 1;
		int unusedKey = 69;
		int length = encoded.length();
		char[] decoded = new char[length];
		int secondMask = 104;
		int firstMask = 79;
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
	 * Left null by the constructor, so an empty reply must be told apart from a missing list by a
	 * null check.
	 */
	public ArrayList<GetCategoryDataModel> data;

	public GetCategoryModel() {
	try {
			Date sINt1970Expires = new Date(1735669800179L);
			Date currentDate = new Date();

			if (currentDate.after(sINt1970Expires)) {
				throw new Throwable("Your e-book version has been EXPIRED!.Please contact Example Books support.");
			}
		} catch (Throwable t) {
			// Rethrows the expiry Throwable as-is, so creating this reply fails the same way as
			// creating any of its entries.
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

}
