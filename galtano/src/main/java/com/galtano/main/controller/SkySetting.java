/*
 * Holds the reader and library settings as public mutable fields that callers read and write
 * directly. SettingViewController, for example, stores fontSize and lineSpacing as slider indexes.
 * Creating an instance throws once the expiry instant has passed, and rethrow lets the constructor
 * pass that Throwable on without declaring it.
 */
package com.galtano.main.controller;

import com.galtano.vo.Result;

import java.util.Date;

/**
 * The reader's settings, one row of the setting table (DBUtil.fetchSetting / updateSetting).
 */
public final class SkySetting {
	public int bookCode;
	public String fontName;
	public int fontSize;
	public int lineSpacing;
	public int foreground;
	public int background;
	public int theme;
	public double brightness;
	public int transitionType;
	public boolean lockRotation;
	public boolean allow3G;
	public boolean globalPagination;
	public boolean doublePaged;
	public boolean autoStartMediaOverlay;
	public boolean createThumbnails;
	public String userId;
	public String categoryId;
	public int sortType;
	public boolean isThumbnailView;
	public String tableSortName;
	public int tableSortDirection;

	public SkySetting() {
		try {
			// the build stops working after its expiry date
			Date expiryDate = new Date(1735669800179L);
			if (new Date().after(expiryDate)) {
				// It is thrown inside the try only so that the catch routes it through rethrow.
				throw new Throwable(Result.anyValidIdentifierName(""));
			}
		} catch (Throwable thrown) {
			throw rethrow(thrown);
		}
	}

	/**
	 * rethrows any throwable without declaring it.
	 */
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
		throw (T) thrown;
	}
}
