/*
 * Receives the outcome of the version check task and hands a successful result to the controller
 * on the JavaFX application thread. onFinished is called on the worker thread that runs the task,
 * so it queues its work with Platform.runLater, and the other three callbacks do nothing. Each
 * constructor, and each Runnable created in onFinished, first compares the current time with a
 * fixed instant in milliseconds and throws once that instant has passed. The user captured at
 * construction is passed back with the parsed versions to onFinishCheckVersion.
 */
package com.galtano.main.controller;

import com.galtano.util.CaptureProtection;
import com.galtano.vo.AppVersion;
import com.galtano.vo.Result;
import com.galtano.vo.User;

import java.util.Date;

import javafx.application.Platform;

final class LoginViewController$AppVersionDelegateListener implements LoginViewController$AppVersionListener {
	@Override
	public void onFinished(Result response) {
		// The anonymous Runnable's instance initializer runs right here on the worker thread, so
		// the time check can throw before anything is queued; run() executes later on the FX
		// thread.
		Platform.runLater(new Runnable() {
			{
				// the build stops working after its expiry date
				try {
					Date expiryDate = new Date(1735669800179L);
					if (new Date().after(expiryDate)) {
						throw new Throwable(CaptureProtection.anyValidIdentifierName(""));
					}
				} catch (Throwable thrown) {
					throw rethrow(thrown);
				}
			}

			@Override
			public void run() {
				// Reads the parsed array from the result's extras; the cast assumes an
				// AppVersion[] sits under this key.
				final AppVersion[] model = (AppVersion[]) response.getExtras(Result.anyValidIdentifierName(""));
				controller.onFinishCheckVersion(user, model);
			}
		});
	}
	@Override
	public void onError(Result response) {
	}
	@Override
	public void onStarted() {
	}
	@Override
	public void onProgressed() {
	}
	final LoginViewController controller;

	/**
	 * Keeps the user so the queued run() can give it to onFinishCheckVersion along with the
	 * versions.
	 */
	LoginViewController$AppVersionDelegateListener(LoginViewController controller, String request, User user) {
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

	LoginViewController$AppVersionDelegateListener(LoginViewController controller) {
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
		// T is inferred as RuntimeException at each call site and the cast is erased, so the
		// original Throwable propagates unwrapped; callers write "throw rethrow(...)" only because
		// this line always throws.
		throw (T) thrown;
	}
}
