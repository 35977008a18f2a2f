/*
 * Handles the reply to the device request made from onFinishLogin's YES branch. When the server's
 * Response reports success, it asks the controller to run checkLogin again on the JavaFX
 * application thread. onFinished is called from a worker thread and hands off through
 * Platform.runLater; the other callbacks do nothing. The constructors and the queued Runnable each
 * throw once the fixed expiry instant has passed.
 */
package com.galtano.main.controller;

import com.galtano.vo.GetCategoryBookModel;
import com.galtano.vo.Response;
import com.galtano.vo.Result;
import com.galtano.vo.User;

import java.util.Date;

import javafx.application.Platform;

final class LoginViewController$DeviceDelegateListener implements LoginViewController$DeviceListener {
	@Override
	public void onFinished(final Result response) {
		// The Runnable's instance initializer, with its time check, runs immediately on the worker
		// thread; run() is deferred.
		Platform.runLater(new Runnable() {
			{
				// the build stops working after its expiry date
				try {
					Date expiryDate = new Date(1735669800179L);
					if (new Date().after(expiryDate)) {
						throw new Throwable(GetCategoryBookModel.anyValidIdentifierName(""));
					}
				} catch (Throwable thrown) {
					throw rethrow(thrown);
				}
			}

			@Override
			public void run() {
				// Only a Response whose status is true leads to a new login attempt with the
				// controller's current user; a false status ends the flow silently.
				final Response model = (Response) response.getExtras(ResizeHelper.anyValidIdentifierName(""));
				if (model.status) {
					controller.checkLogin();
				}
			}
		});
	}
	@Override
	public void onStarted() {
	}
	@Override
	public void onProgressed() {
	}
	@Override
	public void onError(Result response) {
	}
	final LoginViewController controller;

	/**
	 * This is the constructor onFinishLogin uses; it keeps the user and request text alongside the
	 * controller.
	 */
	LoginViewController$DeviceDelegateListener(LoginViewController controller, String request, User user) {
		try {
			this.controller = controller;
			this.request = request;
			this.user = user;
			// the build stops working after its expiry date
			Date expiryDate = new Date(1735669800179L);
			if (new Date().after(expiryDate)) {
				throw new Throwable("Your e-book version has been EXPIRED!.Please contact Northwind support.");
			}
		} catch (Throwable thrown) {
			throw rethrow(thrown);
		}
	}

	LoginViewController$DeviceDelegateListener(LoginViewController controller) {
		try {
			this.controller = controller;
			// the build stops working after its expiry date
			Date expiryDate = new Date(1735669800179L);
			if (new Date().after(expiryDate)) {
				throw new Throwable("Your e-book version has been EXPIRED!.Please contact Northwind support.");
			}
		} catch (Throwable thrown) {
			throw rethrow(thrown);
		}
	}
	String request;
	User user;

	/**
	 * rethrows any throwable without declaring it.
	 */
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
		// Passes the given Throwable straight through; the erased cast means no checked
		// declaration is needed.
		throw (T) thrown;
	}
}
