/*
 * Downloads one picture by name over HTTP, decodes it with a downsampling factor, and stores it as
 * a JPEG in the app's temp or thumbnail directory unless a file of that name is already there,
 * then reports the outcome to a RequestResultCallback. The constructor or setParameter reads
 * settings from a parameter map and builds url from pictureName. run then fetches and saves the
 * picture and finally hands over to BaseRequest.run when both parameter and url are set. The
 * callback must be set before run, because most failure paths call it without checking for null.
 */
package com.zenderen.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.util.Map;

import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.conn.HttpHostConnectException;

/** 
 *		描述：图片大小缩放，自定义采样比例
 */
public class AsyncImageLoader extends BaseRequest {

	private String pictureName;
	private static HttpClient httpClient;
	private int width = 0;
	private int height = 0;
	private int customerSimpleSize = 0;
	private boolean isThumbnail = false;
	private static final long serialVersionUID = 89L;
	Map<String, Object> parameter = null;
	private RequestResultCallback requestCallback;

	/**
	 * Each value is read only when its key is present, so missing keys keep the field defaults of
	 * 0 or false. A value of the wrong type makes its cast throw ClassCastException.
	 */
	public AsyncImageLoader(Map<String, Object> parameter, RequestResultCallback requestCallback) {
		this.parameter = parameter;
		this.requestCallback = requestCallback;
		Log.i("httpClient is null? ", (httpClient == null) + "");
		if (parameter != null && parameter.size() > 0) {
			if (parameter.containsKey("width")) {
				width = (Integer) parameter.get("width");
			}
			if (parameter.containsKey("height")) {
				height = (Integer) parameter.get("height");
			}
			if (parameter.containsKey("customerSimpleSize")) {
				customerSimpleSize = (Integer) parameter.get("customerSimpleSize");
			}
			if (parameter.containsKey("isThumbnail")) {
				isThumbnail = (Boolean) parameter.get("isThumbnail");
			}
			if (parameter.containsKey("pictureName")) {
				pictureName = String.valueOf(parameter.get("pictureName"));
				// pictureName also becomes the local file name, so one string locates both the
				// remote and the stored copy; url is assigned only when this key is present.
				url = Const.picturesUrl() + pictureName;
			}
		}
	}

	@Override
	public void run() {
		HttpURLConnection conn = null;
		InputStream is = null;
		BufferedOutputStream fos = null;
		try {
			URL jsonUrl;
			// A null or malformed url makes this throw MalformedURLException, which the generic
			// catch reports as a data read failure.
			jsonUrl = new URL(url);
			conn = (HttpURLConnection) jsonUrl.openConnection();
			conn.setRequestMethod("GET");
			int code = conn.getResponseCode();
			// 此处获取http期望得到的code
			if (code == HttpURLConnection.HTTP_OK) {
				try {
					Bitmap tmpBitmap = null;
					is = conn.getInputStream();
					BitmapFactory.Options options = new BitmapFactory.Options();
					// 关闭抖动处理
					options.inDither = false;
					// For example, customerSimpleSize 4 decodes a 2000x1500 image at 500x375; zero
					// or a negative value falls back to 2, giving 1000x750.
					if (customerSimpleSize > 0) {// 优先使用自定义采样比例，否则默认 1/2
						options.inSampleSize = customerSimpleSize;
					} else {
						options.inSampleSize = 2;
					}
					Log.i("网络加载原图", "动态采样大小：" + options.inSampleSize + "=url=" + url);
					// 图片可以回收，如果可回收，那么当其软应用取不到对象的时候，会把内存中偶读数据回收
					options.inPurgeable = true;
					// 图片可以共享，这个值如果取决于上面的inPurgeable值，如果inPurgeable=false，那么这个值无作用。如果inPurgeable=true,设为true表示不需要赋值数据。
					options.inInputShareable = true;
					// inPreferredConfig，应该是解码所使用的配置，决定每一个像素点的存储空间
					options.inPreferredConfig = Bitmap.Config.ARGB_8888;
					// 按采样比例解码
					tmpBitmap = BitmapFactory.decodeStream(is, null, options);
					// 保存图片到本地
					File dir = new File(isThumbnail ? Const.APP_TMP_THUMB_DIR : Const.APP_TMP_DIR);
					// mkdir creates only the last path level, so the parent directory must already
					// exist.
					if (!dir.exists()) {
						dir.mkdir();
					}
					// The path is joined by plain concatenation. If a directory constant lacked a
					// trailing separator, "/a/tmp" plus "x.jpg" would give "/a/tmpx.jpg", which
					// isInsideDir rejects.
					File myCaptureFile = new File(isThumbnail ? Const.APP_TMP_THUMB_DIR + pictureName : Const.APP_TMP_DIR + pictureName);
					// A name such as "../x.jpg" resolves outside the directory; the IOException
					// reaches the generic catch and onFail.
					if (!isInsideDir(dir, myCaptureFile)) {
						throw new IOException("invalid picture name: " + pictureName);
					}
					// An existing file is never overwritten, so the first saved copy of a name is
					// kept.
					if (myCaptureFile != null && !myCaptureFile.exists()) {
						fos = new BufferedOutputStream(new FileOutputStream(myCaptureFile));
						// If decodeStream returned null because the data was not an image, this
						// throws NullPointerException, which the outer generic catch handles.
						tmpBitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos);
						fos.flush();
						Log.i("网络图片新保存到本地", myCaptureFile.getAbsolutePath() + "==");
					} else {
						Log.i("网络图片已经保存到本地", myCaptureFile.getAbsolutePath() + "==");
					}
				} catch (OutOfMemoryError e) {
					// An OutOfMemoryError while decoding or saving means the picture was not
					// saved, so it is reported through the generic catch as a data read failure.
					e.printStackTrace();
					throw new IOException("out of memory: " + pictureName);
				}
				// handler is passed null rather than the image, and any non-null result counts as
				// success. A null or blank result calls onFail, while a non-null result with a
				// null callback reports nothing.
				if (handler != null) {
					Object object = handler.handle(null);//转化成需要的数据
					if (requestCallback != null && object != null) {
						// Returning here skips the super.run() call at the end of the method,
						// which every other path reaches.
						requestCallback.onSuccess(null, parameter);
						return;
					} else {
						if (object == null || "".equals(object.toString())) {
							RequestException requestException = new RequestException(8, "数据读取异常");
							requestCallback.onFail(requestException);
						}
					}
				} else {
					requestCallback.onSuccess(null, parameter);
				}
			} else {
				// Any code other than 200, including other 2xx codes, is treated as a failure, and
				// the code appears in the message.
				RequestException requestException = new RequestException(8, "响应码异常,响应码：" + code);
				requestCallback.onFail(requestException);
			}
		} catch (IllegalArgumentException e) {
			// Each catch maps one exception type to its own RequestException code and message. The
			// catch for Exception stays last so that it takes everything the earlier catches do
			// not.
			RequestException requestException = new RequestException(8, "连接错误");
			requestCallback.onFail(requestException);
			Log.i("", "AsyncHttpPost  request to url :" + url + "  onFail  " + e.getMessage());
		} catch (ConnectTimeoutException e) {
			RequestException requestException = new RequestException(6, "连接超时");
			requestCallback.onFail(requestException);
			Log.i("", "AsyncHttpPost  request to url :" + url + "  onFail  " + e.getMessage());
		} catch (SocketTimeoutException e) {
			RequestException requestException = new RequestException(6, "读取超时");
			requestCallback.onFail(requestException);
			Log.i("", "AsyncHttpPost  request to url :" + url + "  onFail  " + e.getMessage());
		} catch (UnsupportedEncodingException e) {
			RequestException requestException = new RequestException(6, "编码错误");
			requestCallback.onFail(requestException);
			Log.i("", "AsyncHttpPost  request to url :" + url + "  UnsupportedEncodingException  " + e.getMessage());
		} catch (HttpHostConnectException e) {
			RequestException requestException = new RequestException(2, "连接错误");
			requestCallback.onFail(requestException);
			Log.i("", "AsyncHttpPost  request to url :" + url + "  HttpHostConnectException " + e.getMessage());
		} catch (ClientProtocolException e2) {
			RequestException requestException = new RequestException(7, "客户端协议异常");
			requestCallback.onFail(requestException);
			Log.i("", "AsyncHttpPost  request to url :" + url + "  ClientProtocolException " + e2.getMessage());
		} catch (Exception e) {
			RequestException requestException = new RequestException(8, "数据读取异常");
			requestCallback.onFail(requestException);
			Log.i("", "AsyncHttpPost  request to url :" + url + "  IOException  " + e.getMessage());
		} finally {
			// The streams are closed once the input stream has been opened; the connection is
			// always released.
			if (is != null) {
				try {
					is.close();
					if (fos != null) {
						fos.close();
					}
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			if (conn != null) {
				conn.disconnect();
			}
		}
		// Reached after failures and after handler-less success, but not after the handler success
		// branch, which has already returned.
		if (parameter != null && url != null) {
			super.run();
		}
	}

	/**
	 * Canonical paths resolve ".." and symbolic links. The appended separator stops a sibling such
	 * as "/a/tmp2/x" from matching "/a/tmp".
	 */
	private static boolean isInsideDir(File dir, File file) throws IOException {
		String dirPath = dir.getCanonicalPath();
		if (!dirPath.endsWith(File.separator)) {
			dirPath = dirPath + File.separator;
		}
		return file.getCanonicalPath().startsWith(dirPath);
	}

	public Map<String, Object> getParameter() {
		return parameter;
	}

	/**
	 * Parses the same keys as the constructor except isThumbnail, which keeps its earlier value.
	 */
	public void setParameter(Map<String, Object> parameter) {
		this.parameter = parameter;
		if (parameter != null && parameter.size() > 0) {
			if (parameter.containsKey("width")) {
				width = (Integer) parameter.get("width");
			}
			if (parameter.containsKey("height")) {
				height = (Integer) parameter.get("height");
			}
			if (parameter.containsKey("customerSimpleSize")) {
				customerSimpleSize = (Integer) parameter.get("customerSimpleSize");
			}
			if (parameter.containsKey("pictureName")) {
				pictureName = String.valueOf(parameter.get("pictureName"));
				url = Const.picturesUrl() + pictureName;
			}
		}
	}

	public RequestResultCallback getRequestCallback() {
		return requestCallback;
	}

	public void setRequestCallback(RequestResultCallback requestCallback) {
		this.requestCallback = requestCallback;
	}

}
