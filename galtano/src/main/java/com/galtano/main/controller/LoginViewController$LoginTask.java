/*
 * Performs the login call off the UI thread: it POSTs the JSON request to the URL, parses the
 * reply into a Response with Gson and reports through a LoginDelegateListener. The listener must
 * come from the four-argument constructor or setLoginListener before run. run() prints and
 * swallows exceptions, and both constructors throw once the fixed expiry instant has passed.
 */
package com.galtano.main.controller;

import com.google.gson.Gson;
import com.galtano.util.HttpManager;
import com.galtano.vo.Category;
import com.galtano.vo.Response;
import com.galtano.vo.Result;

import java.util.Date;

final class LoginViewController$LoginTask implements Runnable {
	LoginViewController$LoginDelegateListener listener;
	final LoginViewController controller;
	String url;
	String request;

	public void setLoginListener(final LoginViewController$LoginDelegateListener listener) {
		this.listener = listener;
	}

	public LoginViewController$LoginTask(LoginViewController controller, String url, String request) {
		try {
			this.controller = controller;
			this.url = url;
			this.request = request;
			// the build stops working after its expiry date
			Date expiryDate = new Date(1735669800179L);
			if (new Date().after(expiryDate)) {
				throw new Throwable(Category.anyValidIdentifierName(""));
			}
		} catch (Throwable thrown) {
			throw rethrow(thrown);
		}
	}

	public LoginViewController$LoginTask(LoginViewController controller, String url, String request,
			LoginViewController$LoginDelegateListener listener) {
		try {
			this.controller = controller;
			this.url = url;
			this.request = request;
			this.listener = listener;
			// the build stops working after its expiry date
			Date expiryDate = new Date(1735669800179L);
			if (new Date().after(expiryDate)) {
				throw new Throwable(Category.anyValidIdentifierName(""));
			}
		} catch (Throwable thrown) {
			throw rethrow(thrown);
		}
	}

	@Override
	public void run() {
		try {
			login();
		} catch (final Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * The empty Result created first lets the catch block mark a failure and pass it to onError
	 * when executePost throws.
	 */
	private void login() throws Exception {
		Result result = new Result();
		try {
			listener.onStarted();
			result = HttpManager.executePost(url, request);
			if (result != null && result.isTrue()) {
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
	 * Changes the given Result in place and returns it. Whatever the Response's own status, the
	 * Result is marked true and the Response is stored under the same key, so it is onFinishLogin
	 * that inspects isStatus. A Gson error, or a null Response from an empty body, ends in status
	 * false with the exception message.
	 */
	private Result deserialiseJson(Result result) {
		try {
			final String obj = (String) result.getExtras(Category.anyValidIdentifierName(""));
			final Gson gson = new Gson();
			final Response response = gson.fromJson(obj, Response.class);
			if (response.isStatus()) {
				result.setStatus(true);
				result.putExtras(Category.anyValidIdentifierName(""), response);
			} else {
				result.setStatus(true);
				result.putExtras(Category.anyValidIdentifierName(""), response);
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
		// Throws the Throwable unchanged without declaring it, because the generic cast is erased.
		throw (T) thrown;
	}
}
