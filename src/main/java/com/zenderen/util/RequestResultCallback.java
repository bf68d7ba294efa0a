/*
 * AsyncHttpPost calls these methods from the thread running the request.
 */
package com.zenderen.util;

import java.util.Map;

/** 请求结果回调：成功时带回结果和请求参数，失败时带回异常 */
public interface RequestResultCallback {

	void onSuccess(Object result, Map<String, Object> parameter);

	void onFail(Exception e);
}
