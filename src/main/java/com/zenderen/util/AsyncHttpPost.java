/*
 * Runnable POST request. It builds a UTF-8 form body from the parameters and sends it through the
 * shared MyHttpClient. It then passes either the handler's conversion of the response body, or a
 * RequestException, to the callback on the thread running it. Failures in any step, including the
 * handler, end in onFail with a code. super.run() then releases the connection.
 */
package com.zenderen.util;

import java.io.UnsupportedEncodingException;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.conn.HttpHostConnectException;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.util.EntityUtils;

/** 异步 POST 请求：在线程池或线程中运行，响应体(UTF-8)交给回调 */
public class AsyncHttpPost extends BaseRequest {

	private static final long serialVersionUID = 1L;

	private List<RequestParameter> parameters;

	private RequestResultCallback requestCallback;

	public AsyncHttpPost(ResultHandler handler, String url, List<RequestParameter> parameters,
			RequestResultCallback requestCallback) {
		this.handler = handler;
		this.url = url;
		this.parameters = parameters;
		this.requestCallback = requestCallback;
	}

	@Override
	public void run() {
		try {
			HttpPost post = new HttpPost(url);
			// Stored in the base class field so that BaseRequest.run can release this request's
			// connection afterwards.
			request = post;
			// Both timeouts come from BaseRequest and are 10000 ms each unless changed.
			post.getParams().setParameter(HttpConnectionParams.CONNECTION_TIMEOUT, connectTimeout);
			post.getParams().setParameter(HttpConnectionParams.SO_TIMEOUT, readTimeout);
			// With null parameters, the POST is sent with no body.
			if (parameters != null) {
				List<NameValuePair> pairs = new ArrayList<NameValuePair>();
				for (RequestParameter parameter : parameters) {
					pairs.add(new BasicNameValuePair(parameter.getName(), parameter.getValue()));
				}
				post.setEntity(new UrlEncodedFormEntity(pairs, "UTF-8"));
			}
			HttpResponse response = MyHttpClient.getSaveHttpClient().execute(post);
			int statusCode = response.getStatusLine().getStatusCode();
			if (statusCode == HttpStatus.SC_OK) {
				String body = EntityUtils.toString(response.getEntity(), "UTF-8");
				// The second argument is always null. When no handler is set, the raw body string
				// is passed on.
				requestCallback.onSuccess(handler != null ? handler.handle(body) : body, null);
			} else {
				// Any status other than 200 is reported with code 8, and the status is included in
				// the message.
				requestCallback.onFail(new RequestException(8, "响应码异常,响应码：" + statusCode));
			}
		} catch (ConnectTimeoutException e) {
			// Only the final catch of Exception needs to come last. The specific timeout,
			// encoding, connection and protocol cases above it each map to their own code.
			requestCallback.onFail(new RequestException(6, "连接超时"));
		} catch (SocketTimeoutException e) {
			requestCallback.onFail(new RequestException(6, "读取超时"));
		} catch (UnsupportedEncodingException e) {
			requestCallback.onFail(new RequestException(6, "编码错误"));
		} catch (HttpHostConnectException e) {
			requestCallback.onFail(new RequestException(2, "连接错误"));
		} catch (ClientProtocolException e) {
			requestCallback.onFail(new RequestException(7, "客户端协议异常"));
		} catch (Exception e) {
			requestCallback.onFail(new RequestException(8, "数据读取异常"));
		}
		// Runs after every branch, success or failure, so the connection goes back to the pool.
		super.run();
	}
}
