package com.galtano.main.controller;

import com.galtano.vo.Result;

public interface LoginViewController$CategoryListner {
	public void onStated();

	public void onFinished(Result response);

	public void onProgressed();

	public void onError(Result response);
}
