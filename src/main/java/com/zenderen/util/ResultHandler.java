/*
 * AsyncHttpPost applies this to the response body before passing the result to onSuccess.
 */
package com.zenderen.util;

/** 把请求返回的数据转化成需要的数据 */
public interface ResultHandler {

	Object handle(Object data);
}
