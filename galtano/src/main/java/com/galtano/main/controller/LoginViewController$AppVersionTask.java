/*
 * Runs the version check off the UI thread: it sends a GET to the stored URL, parses the JSON body
 * into an AppVersion array with Gson and reports through the delegate listener. run() prints and
 * swallows anything checkVersion throws, so nothing reaches the executor. A listener must be given
 * through the four-argument constructor or setAppVersionListener before run, because checkVersion
 * calls it without a null check. Both constructors throw once the fixed expiry instant has passed.
 */
package com.galtano.main.controller;

import com.google.gson.Gson;
import com.galtano.util.HardwareAddress;
import com.galtano.util.HttpManager;
import com.galtano.vo.AppVersion;
import com.galtano.vo.GetCategoryBookModel;
import com.galtano.vo.Result;

import java.util.Date;

/**
 * this class used to check version.
 *
 */
final class LoginViewController$AppVersionTask implements Runnable {
	final LoginViewController controller;
	String url = "";
	String request = "";
	LoginViewController$AppVersionDelegateListener listener = null;

	public LoginViewController$AppVersionTask(LoginViewController controller, String url, String request, LoginViewController$AppVersionDelegateListener listener) {
		try {
			this.controller = controller;
			this.url = url;
			this.request = request;
			this.listener = listener;
			// the build stops working after its expiry date
			Date expiryDate = new Date(1735669800179L);
			if (new Date().after(expiryDate)) {
				throw new Throwable(HardwareAddress.anyValidIdentifierName(""));
			}
		} catch (Throwable thrown) {
			throw rethrow(thrown);
		}
	}

	public LoginViewController$AppVersionTask(LoginViewController controller, String url, String request) {
		try {
			this.controller = controller;
			this.url = url;
			this.request = request;
			// the build stops working after its expiry date
			Date expiryDate = new Date(1735669800179L);
			if (new Date().after(expiryDate)) {
				throw new Throwable(GetCategoryBookModel.anyValidIdentifierName(""));
			}
		} catch (Throwable thrown) {
			throw rethrow(thrown);
		}
	}

	public void setAppVersionListener(final LoginViewController$AppVersionDelegateListener listener) {
		this.listener = listener;
	}

	@Override
	public void run() {
		try {
			checkVersion();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * The empty Result created first gives the catch block an object to mark as failed when
	 * executeGet throws before result is reassigned.
	 */
	private void checkVersion() throws Exception {
		Result result = new Result();
		try {
			listener.onStarted();
			result = HttpManager.executeGet(url);
			// onFinished is reached only when both the HTTP result and the parse result are true;
			// a null result, a false HTTP result or a failed parse all go to onError with that
			// same Result.
			if ((result != null) && result.isTrue()) {
				result = deserialiseJson(result);
				if (result.isTrue()) {
					listener.onFinished(result);
				} else {
					listener.onError(result);
				}
			} else {
				listener.onError(result);
			}
		} catch (Exception e) {
			e.printStackTrace();
			result.setStatus(false);
			result.setMessage(e.getMessage());
			listener.onError(result);
		}
	}

	/**
	 * Reads the raw body from one extras key and stores the parsed array under another key of the
	 * same Result, which is changed in place and returned. A parse error sets status to false and
	 * records the exception message, so checkVersion routes it to onError. A null or empty body
	 * makes Gson return null, so the status stays true, a null array is stored, and
	 * onFinishCheckVersion treats it as "no versions".
	 */
	private Result deserialiseJson(Result result) {
		try {
			final String obj = (String) result.getExtras(HardwareAddress.anyValidIdentifierName(""));
			final Gson gson = new Gson();
			final AppVersion[] response = gson.fromJson(obj, AppVersion[].class);
			result.setStatus(true);
			result.putExtras(GetCategoryBookModel.anyValidIdentifierName(""), response);
		} catch (Exception e) {
			e.printStackTrace();
			result.setStatus(false);
			result.setMessage(e.getMessage());
		}
		return result;
	}

	/**
	 * rethrows any throwable without declaring it.
	 */
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
		// Throws the given Throwable unchanged, without the caller having to declare it, because
		// the generic cast is erased at run time.
		throw (T) thrown;
	}
}
