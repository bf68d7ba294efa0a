/*
 * Downloads one image over HTTP GET, decodes it at reduced size, and caches it as a JPEG file in a
 * thumbnail or temporary directory before reporting through a RequestResultCallback. The
 * constructor or setParameter reads sizing options and the picture name from the parameter map and
 * builds the request URL from that name. run then sends the request on the client shared by every
 * instance, saves the file only when it is not already cached, and turns each exception type into
 * a RequestException with a numeric code. At the end it passes control to the base class run.
 */
package com.zenderen.util;

import android.graphics.Bitmap;
import android.graphics.Bitmap.CompressFormat;
import android.graphics.BitmapFactory;
import android.util.Log;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.SocketTimeoutException;
import java.util.Map;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.conn.HttpHostConnectException;
import org.apache.http.params.HttpConnectionParams;

/** 
    * @Description: 异步加图片地址的Http请求类实现
    * @ClassName AsyncImageHttpClientLoader
    * */ 
public class AsyncImageHttpClientLoader extends BaseRequest {

	private static final long serialVersionUID = 89L;
	Map<String, Object> parameter = null;
	/**
	 * Static, so every instance shares one client: the first constructor call creates it and later
	 * instances reuse it.
	 */
	private static HttpClient httpClient;
	private RequestResultCallback requestCallback;
	// 获取图片文件名
	private String pictureName;
	/**
	 * Zero means not set; customerSimpleSize replaces the default sample size only when it is
	 * positive.
	 */
	private int width = 0, height = 0, customerSimpleSize = 0;
	private boolean isThumbnail = false; // 是否生成缩略图

	/**
	 * 初始化Get方式的异步图片加载请求对象
	 * 
	 * @param params
	 *            请求的参数
	 * @param asyncPostHttpClientCallback
	 */
	public AsyncImageHttpClientLoader(
			Map<String, Object> params,
			RequestResultCallback asyncPostHttpClientCallback) {
		this.parameter = params;
		this.requestCallback = asyncPostHttpClientCallback;

		Log.i("httpClient is null? ", "" + (httpClient == null));
		if (httpClient == null) {
			httpClient = MyHttpClient.getSaveHttpClient();

			Log.i("httpClient is null, recreate ", "" + (httpClient == null));
		}

		// 图片加载尺寸设置
		if (parameter != null && parameter.size() > 0) {
			// Map values must be Integer or Boolean objects, otherwise the cast throws
			// ClassCastException inside the constructor.
			if (parameter.containsKey("width")) {
				this.width = (Integer) parameter.get("width");
			}
			if (parameter.containsKey("height")) {
				this.height = (Integer) parameter.get("height");
			}
			if (parameter.containsKey("customerSimpleSize")) {
				this.customerSimpleSize = (Integer) parameter.get("customerSimpleSize");
			}
			if (parameter.containsKey("isThumbnail")) {
				this.isThumbnail = (Boolean) parameter.get("isThumbnail");
			}
			// Without a pictureName key, url keeps the value held by the base class and the cache
			// file name has no picture part.
			if (parameter.containsKey("pictureName")) {
				this.pictureName = String.valueOf(parameter.get("pictureName"));
				this.url = Const.picturesUrl() + this.pictureName;
			}
		}
		
	}

	/**
	 * 发送异步Http数据请求
	 * 
	 */
	@Override
	public void run() {
		        
		InputStream in = null;
		HttpEntity entity = null;

		BufferedOutputStream output = null;
		
		try { 
			// url, request, connectTimeout, readTimeout and handler are inherited from
			// BaseRequest.
			request = new HttpGet(url);
			request.getParams().setParameter(
					HttpConnectionParams.CONNECTION_TIMEOUT, connectTimeout);
			request.getParams().setParameter(
					HttpConnectionParams.SO_TIMEOUT, readTimeout);
			request.setHeader("Content-Type",
					"application/x-www-form-urlencoded;charset=UTF-8");

			// 执行URL请求
			HttpResponse response = httpClient.execute(request);
 
			// 读取响应并处理
			int statusCode = response.getStatusLine().getStatusCode();
			if (statusCode == HttpStatus.SC_OK) {
				 //在这里生成图片并且存储到本地
				entity = response.getEntity();
				in = entity.getContent();

				BitmapFactory.Options options = new BitmapFactory.Options();

				options.inDither = false; // Disable Dithering mode
				
				// inSampleSize shrinks each side by that factor: 4 decodes a 1000x800 image as
				// 250x200, a sixteenth of the pixels, while the default 2 gives 500x400.
				if(customerSimpleSize > 0){
					options.inSampleSize = customerSimpleSize;
				}else{
					options.inSampleSize = 2; // 默认长宽就缩小一半 
				}
				Log.i("网络加载原图", "动态采样大小："+options.inSampleSize + "=url="+url);
				
				options.inPurgeable = true; // Tell to gc that whether it needs
											// free memory, the Bitmap can be
											// cleared
				options.inInputShareable = true; // Which kind of reference will
													// be used to recover the
													// Bitmap data after being
													// clear, when it will be
													// used in the future
				options.inPreferredConfig = Bitmap.Config.ARGB_8888;
				Bitmap tmpBitmap = null;
				try {
					tmpBitmap = BitmapFactory.decodeStream(in, null,
							options);
					
					// mkdir creates only the last directory level, so the parent directory must
					// already exist.
					File dirf = new File(isThumbnail ? Const.APP_TMP_THUMB_DIR
							: Const.APP_TMP_DIR);

					if (!dirf.exists()) {
						
						dirf.mkdir();

					}

					// 缓存文件地址
					File myCaptureFile = new File((isThumbnail ? Const.APP_TMP_THUMB_DIR
							: Const.APP_TMP_DIR)
							+ pictureName);
					// An existing cache file is never overwritten, so the first download of a name
					// stays on disk.
					if (myCaptureFile != null && !myCaptureFile.exists()) {
						output = new BufferedOutputStream(new FileOutputStream(
								myCaptureFile));
						// Re-encodes the decoded bitmap, so the cached file holds the down-sampled
						// image and not the original bytes.
						tmpBitmap.compress(CompressFormat.JPEG, 100,
								output);
						output.flush();
						output.close();
						Log.i("网络图片新保存到本地", myCaptureFile.getAbsolutePath()
								+ "==");
					} else {
						Log.i("网络图片已经保存到本地", myCaptureFile.getAbsolutePath()
								+ "==");
					}

				} catch (OutOfMemoryError e) {

					// An OutOfMemoryError means the cache file was not written, so it is reported
					// through the generic catch below as a data read failure.
					e.printStackTrace();
					throw new IOException("out of memory: " + pictureName);
				}

				if (handler != null) {
					// onSuccess receives a null result together with the original parameter map.
					// Callers therefore locate the image through pictureName in the cache
					// directory.
					Object data = handler.handle(null);

					if (requestCallback != null && data != null) {
						requestCallback.onSuccess(null, parameter);
						return;
					} else {
						// onFail is called only when data is null or its string form is empty. A
						// non-empty result with no callback reports nothing.
						if (data == null || "".equals(data.toString())) {
							RequestException exception = new RequestException(
									8, "数据读取异常");
							requestCallback.onFail(exception);
						}

					}
				} else {
					requestCallback.onSuccess(null, parameter);
				}
			} else {
				// Every status other than 200, redirects included, is reported as code 8, with the
				// status in the message.
				RequestException exception = new RequestException(8, "响应码异常,响应码："
						+ statusCode);
				requestCallback.onFail(exception);
			}
		} catch (IllegalArgumentException e) {
			// Codes used here: 2 for a refused host connection, 6 for timeouts and encoding
			// errors, 7 for protocol errors, 8 for everything else.
			RequestException exception = new RequestException(8, "连接错误");
			requestCallback.onFail(exception);
			Log.i("", "AsyncHttpPost  request to url :" + url + "  onFail  "
					+ e.getMessage());
		} catch (ConnectTimeoutException e) {
			RequestException exception = new RequestException(6, "连接超时");
			requestCallback.onFail(exception);
			Log.i("", "AsyncHttpPost  request to url :" + url + "  onFail  "
					+ e.getMessage());
		} catch (SocketTimeoutException e) {
			RequestException exception = new RequestException(6, "读取超时");
			requestCallback.onFail(exception);
			Log.i("", "AsyncHttpPost  request to url :" + url + "  onFail  "
					+ e.getMessage());
		} catch (UnsupportedEncodingException e) {
			RequestException exception = new RequestException(6, "编码错误");
			requestCallback.onFail(exception);
			Log.i("", "AsyncHttpPost  request to url :" + url
					+ "  UnsupportedEncodingException  " + e.getMessage());
		} catch (HttpHostConnectException e) {
			RequestException exception = new RequestException(2, "连接错误");
			requestCallback.onFail(exception);
			Log.i("", "AsyncHttpPost  request to url :" + url
					+ "  HttpHostConnectException " + e.getMessage());
		} catch (ClientProtocolException e) {
			RequestException exception = new RequestException(7, "客户端协议异常");
			requestCallback.onFail(exception);
			Log.i("", "AsyncHttpPost  request to url :" + url
					+ "  ClientProtocolException " + e.getMessage());
		} catch (Exception e) {

			// This catch must stay last, because the more specific IOException subclasses above
			// would otherwise be unreachable.
			RequestException exception = new RequestException(8, "数据读取异常");
			requestCallback.onFail(exception);
			Log.i("", "AsyncHttpPost  request to url :" + url
					+ "  IOException  " + e.getMessage());
		} finally {
			try {
				// in is set only after a 200 response, so closing happens only on that path.
				if (in != null) {
					in.close();
					if (entity != null)
						entity.consumeContent();
					if (output != null)
						output.close();
				}

			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		// This runs after a failure, but the early return after onSuccess in the handler branch
		// skips it.
		if (parameter != null && url != null) {
			super.run();
		}
	}

	public Map<String, Object> getParameter() {
		return parameter;
	}

	/**
	 * Unlike the constructor, this method does not read isThumbnail, so that flag keeps its
	 * earlier value.
	 */
	public void setParameter(Map<String, Object> parameter) {
		this.parameter = parameter;
		// 图片加载尺寸设置
		if (parameter != null && parameter.size() > 0) {
			if (parameter.containsKey("width")) {
				this.width = (Integer) parameter.get("width");
			}
			if (parameter.containsKey("height")) {
				this.height = (Integer) parameter.get("height");
			}
			if (parameter.containsKey("customerSimpleSize")) {
				this.customerSimpleSize = (Integer) parameter
						.get("customerSimpleSize");
			}
			if (parameter.containsKey("pictureName")) {
				this.pictureName = String.valueOf(parameter.get("pictureName"));
				this.url = Const.picturesUrl() + this.pictureName;
			}
		}
	}

	public RequestResultCallback getRequestCallback() {
		return requestCallback;
	}

	/**
	 * Takes effect only for a run that starts after this call.
	 */
	public void setRequestCallback(RequestResultCallback requestCallback) {
		this.requestCallback = requestCallback;
	}

}
