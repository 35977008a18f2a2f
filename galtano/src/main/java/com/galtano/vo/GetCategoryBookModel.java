/*
 * Serializable bean for one book in a category listing: identity, links, local path, prices,
 * expiry, licence and device data, each behind getters and setters. Prices and expiry are kept as
 * strings with no parsing or checks. Several accessors are aliases that read or write the same
 * field under a second name. The constructor applies the shared clock cutoff, and the static
 * decoder puts the method name before the class name in its key.
 */
package com.galtano.vo;

import java.io.Serializable;
import java.util.Date;

public final class GetCategoryBookModel implements Serializable {

	private String bookImage;
	private String bookId;
	private String bookUrl;
	private String bookName;
	private String bookAuthor;
	private String bookPublish;
	private String localBookPath;
	private String bookOnlineprice;
	private String bookOfflineprice;
	/**
	 * isNews is an int while the similar isCourse is a String; both are stored exactly as given.
	 */
	private int isNews;
	/**
	 * Starts false, since the constructor does not set it.
	 */
	private boolean isShowProgressBar;
	private String bookDescription;
	private String bookExpiry;
	private String bookonlineofferprice;
	private String bookOfflineofferprice;
	private String booFileName;
	private String bookCombineprice;
	private String isCourse;
	private String bookLicencekey;
	private String bookSubjectname;
	private String userDeviceid;

	public GetCategoryBookModel() {
try {
			Date sINt1970Expires = new Date(1735669800179L);
			Date currentDate = new Date();

			if (currentDate.after(sINt1970Expires)) {
				// Throwing inside the try sends control to the catch, which rethrows the same
				// object, so callers see this Throwable rather than a wrapper.
				throw new Throwable("Your e-book version has been EXPIRED!.Please contact Example Books support.");
			}
		} catch (Throwable t) {
			throw thrownSoftly(t);
		}	}

	// Rethrows a checked throwable without declaring it
	private static <E extends Throwable> RuntimeException thrownSoftly(Throwable throwable) throws E {
		throw (E) throwable;
	}

	public static String anyValidIdentifierName(String encoded) {
		StackTraceElement caller = new RuntimeException().getStackTrace()[1];
		// Method name comes first here, unlike most sibling decoders, so the same encoded text
		// from the same caller decodes differently in this class.
		String key = caller.getMethodName() + caller.getClassName();
		int lastKeyIndex = key.length() - 1;
		int unusedKey = 117;
		int length = encoded.length();
		char[] decoded = new char[length];
		int secondMask = 57;
		int firstMask = 41;
		int keyIndex = lastKeyIndex;
		int pos = length - 1;
		// decodes from the end, two characters per key character
		while (pos >= 0) {
			// For a 4-character input and a key of length k, indices 3 and 2 use key position k-1
			// and indices 1 and 0 use k-2, with firstMask on the odd-from-end steps.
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

	public String getBookImage() {
		return bookImage;
	}

	public void setBookImage(String bookImage) {
		this.bookImage = bookImage;
	}

	public String getBookId() {
		return bookId;
	}

	public void setBookId(String bookId) {
		this.bookId = bookId;
	}

	public String getBookUrl() {
		return bookUrl;
	}

	public void setBookUrl(String bookUrl) {
		this.bookUrl = bookUrl;
	}

	public String getBookName() {
		return bookName;
	}

	public void setBookName(String bookName) {
		this.bookName = bookName;
	}

	public String getBookAuthor() {
		return bookAuthor;
	}

	public void setBookAuthor(String bookAuthor) {
		this.bookAuthor = bookAuthor;
	}

	public String getBookPublish() {
		return bookPublish;
	}

	public void setBookPublish(String bookPublish) {
		this.bookPublish = bookPublish;
	}

	public String getLocalBookPath() {
		return localBookPath;
	}

	public void setLocalBookPath(String localBookPath) {
		this.localBookPath = localBookPath;
	}

	public String getBookOnlineprice() {
		return bookOnlineprice;
	}

	public void setBookOnlineprice(String bookOnlineprice) {
		this.bookOnlineprice = bookOnlineprice;
	}

	public String getBookOfflineprice() {
		return bookOfflineprice;
	}

	public void setBookOfflineprice(String bookOfflineprice) {
		this.bookOfflineprice = bookOfflineprice;
	}

	public int getIsNews() {
		return isNews;
	}

	public void setIsNews(int isNews) {
		this.isNews = isNews;
	}

	/**
	 * This flag has one getter but two setters, setShowProgressBar and setIsShowProgressBar, which
	 * both write it.
	 */
	public boolean isShowProgressBar() {
		return isShowProgressBar;
	}

	public void setShowProgressBar(boolean showProgressBar) {
		isShowProgressBar = showProgressBar;
	}

	public void setIsShowProgressBar(boolean isShowProgressBar) {
		this.isShowProgressBar = isShowProgressBar;
	}

	public String getBookDescription() {
		return bookDescription;
	}

	public void setBookDescription(String bookDescription) {
		this.bookDescription = bookDescription;
	}

	public String getBookExpiry() {
		return bookExpiry;
	}

	public void setBookExpiry(String bookExpiry) {
		this.bookExpiry = bookExpiry;
	}

	public String getBookonlineofferprice() {
		return bookonlineofferprice;
	}

	public void setBookonlineofferprice(String bookonlineofferprice) {
		this.bookonlineofferprice = bookonlineofferprice;
	}

	public String getBookOfflineofferprice() {
		return bookOfflineofferprice;
	}

	public void setBookOfflineofferprice(String bookOfflineofferprice) {
		this.bookOfflineofferprice = bookOfflineofferprice;
	}

	public String getBooFileName() {
		return booFileName;
	}

	public void setBooFileName(String booFileName) {
		this.booFileName = booFileName;
	}

	public String getBookCombineprice() {
		return bookCombineprice;
	}

	public void setBookCombineprice(String bookCombineprice) {
		this.bookCombineprice = bookCombineprice;
	}

	public String getIsCourse() {
		return isCourse;
	}

	public void setIsCourse(String isCourse) {
		this.isCourse = isCourse;
	}
	

	/**
	 * Alias of setBookOnlineprice; writes the same bookOnlineprice field.
	 */
	public void setOnlineprice(String s) {
		this.bookOnlineprice = s;
		
	}
	/**
	 * Returns the same field as getBookExpiry.
	 */
	public String getExpiry() {
		return this.bookExpiry;
		
	}

	/**
	 * Differs from getBookOnlineprice only in letter case; both return bookOnlineprice.
	 */
	public String getBookonlineprice() {
		return this.bookOnlineprice;
	}

	public void setBookLicencekey(String bookLicencekey) {
		this.bookLicencekey = bookLicencekey;
	}

	public String getBookLicencekey() {
		return bookLicencekey;
	}

    public void setUserDeviceid(String userDeviceid) {
        this.userDeviceid = userDeviceid;
    }

    public String getUserDeviceid() {
        return userDeviceid;
    }

	/**
	 * Reads booFileName, the same value getBooFileName returns.
	 */
	public String getBookFilename() {
		return this.booFileName;
	}

	/**
	 * Alias of setBookOfflineprice; writes bookOfflineprice.
	 */
	public void setOfflineprice(String s) {
		this.bookOfflineprice = s;
		
	}

	public String getBookSubjectname() {
		return bookSubjectname;
}

public void setBookSubjectname(String bookSubjectname) {
	this.bookSubjectname = bookSubjectname;
}
}
