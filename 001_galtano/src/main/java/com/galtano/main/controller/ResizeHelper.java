package com.galtano.main.controller;

import com.galtano.vo.Result;

public final class ResizeHelper {

	// hands the hidden string on to the decoder in Result
	public static String anyValidIdentifierName(String encoded) {
		return Result.anyValidIdentifierName(encoded);
	}
}
