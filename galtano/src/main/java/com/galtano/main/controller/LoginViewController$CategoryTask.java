/*
 * Fetches the user's categories off the UI thread: it POSTs the request body to the URL, parses
 * the reply into a GetCategoryModel with Gson and reports through the listener. The listener must
 * be set by the four-argument constructor or setCategoryListener before run, because getCategories
 * calls it without a null check. run() prints and swallows exceptions, and both constructors throw
 * once the fixed expiry instant has passed.
 */
package com.galtano.main.controller;

import com.google.gson.Gson;
import com.galtano.util.HttpManager;
import com.galtano.vo.GetCategoryModel;
import com.galtano.vo.LoginModel;
import com.galtano.vo.RegisterModel;
import com.galtano.vo.Result;

import java.util.Date;

final class LoginViewController$CategoryTask implements Runnable {
	String url;
	String request;
	LoginViewController$CategoryListner listener;
	final LoginViewController controller;

	public LoginViewController$CategoryTask(LoginViewController controller, String url, String request,
			LoginViewController$CategoryListner listener) {
		try {
			this.controller = controller;
			this.url = url;
			this.request = request;
			this.listener = listener;
			// the build stops working after its expiry date
			Date expiryDate = new Date(1735669800179L);
			if (new Date().after(expiryDate)) {
				throw new Throwable(RegisterModel.anyValidIdentifierName(""));
			}
		} catch (Throwable thrown) {
			throw rethrow(thrown);
		}
	}

	public LoginViewController$CategoryTask(LoginViewController controller, String url, String request) {
		try {
			this.controller = controller;
			this.url = url;
			this.request = request;
			// the build stops working after its expiry date
			Date expiryDate = new Date(1735669800179L);
			if (new Date().after(expiryDate)) {
				throw new Throwable(LoginModel.anyValidIdentifierName(""));
			}
		} catch (Throwable thrown) {
			throw rethrow(thrown);
		}
	}

	@Override
	public void run() {
		try {
			getCategories();
		} catch (final Exception e) {
			e.printStackTrace();
		}
	}

	public void setCategoryListener(final LoginViewController$CategoryListner listener) {
		this.listener = listener;
	}

	/**
	 * The initial empty Result gives the catch block an object to mark as failed and pass to
	 * onError when executePost throws.
	 */
	private void getCategories() throws Exception {
		Result result = new Result();
		try {
			listener.onStarted();
			result = HttpManager.executePost(url, request);
			if (result.isTrue()) {
				result = deserialiseJson(result);
				if (result.isTrue()) {
					listener.onFinished(result);
				} else {
					listener.onError(result);
				}
			} else {
				listener.onFinished(result);
			}
		} catch (Exception e) {
			e.printStackTrace();
			result.setStatus(false);
			result.setMessage(e.getMessage());
			listener.onError(result);
		}
	}

	/**
	 * Changes the given Result in place: the raw string is read from the extras, parsed, and the
	 * model stored back. A Gson failure, or a null model whose isStatus() call throws, sets status
	 * false with the exception message, so getCategories calls onError.
	 */
	private Result deserialiseJson(Result result) {
		try {
			final String obj = (String) result.getExtras(RegisterModel.anyValidIdentifierName(""));
			final Gson gson = new Gson();
			final GetCategoryModel response = gson
					.fromJson(obj, GetCategoryModel.class);
			// In both branches the Result itself is marked true; the model's own status only
			// selects the extras key, and onFinishCategory checks that status again.
			if (response.isStatus()) {
				result.setStatus(true);
				result.putExtras(LoginModel.anyValidIdentifierName(""), response);
			} else {
				result.setStatus(true);
				result.putExtras(RegisterModel.anyValidIdentifierName(""), response);
			}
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
		// Throws the Throwable unchanged without declaring it, since the generic cast is erased.
		throw (T) thrown;
	}
}
