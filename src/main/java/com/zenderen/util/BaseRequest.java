/*
 * Base Runnable for requests. It holds the URL, the timeouts, the result handler and the HTTP
 * request in progress. Its run only releases that request's connection and clears the field, so
 * subclasses call it as their last step.
 */
package com.zenderen.util;

import java.io.Serializable;

import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.client.methods.HttpUriRequest;

/** 异步请求的基类，子类在 run 的最后调用 super.run() 释放请求 */
public class BaseRequest implements Runnable, Serializable {

	private static final long serialVersionUID = 1L;

	protected String url;

	protected transient HttpUriRequest request;

	protected int connectTimeout = 10000;

	protected int readTimeout = 10000;

	protected transient ResultHandler handler;

	@Override
	public void run() {
		// 把连接还给共享的连接池
		if (request instanceof HttpRequestBase) {
			((HttpRequestBase) request).releaseConnection();
		}
		request = null;
	}
}
