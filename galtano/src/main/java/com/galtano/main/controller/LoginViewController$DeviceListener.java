/*
 * Callbacks the device task calls as its request starts, progresses, succeeds or fails.
 */
package com.galtano.main.controller;

import com.galtano.vo.Result;

interface LoginViewController$DeviceListener {
	public void onStarted();

	public void onFinished(Result response);

	public void onProgressed();

	public void onError(Result response);
}
