/*
 * Exception that carries a numeric failure code alongside its message; callbacks read the code
 * through getCode.
 */
package com.zenderen.util;

/**
 * 请求异常。code: 2 连接被拒绝, 6 超时或编码错误, 7 协议错误, 8 其它(包括响应码不是 200)
 */
public class RequestException extends Exception {

	private static final long serialVersionUID = 1L;

	private final int code;

	public RequestException(int code, String message) {
		super(message);
		this.code = code;
	}

	public int getCode() {
		return code;
	}
}
