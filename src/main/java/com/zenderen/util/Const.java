/*
 * Holds the two cache directory paths on external storage. It also reads the server and picture
 * base URLs from system properties on each call, falling back to built-in defaults.
 */
package com.zenderen.util;

import android.os.Environment;

/** 常量与服务器地址设置 */
public class Const {

	/** 大图缓存目录，以分隔符结尾，直接建在外部存储下，一次 mkdir() 即可建好 */
	public static final String APP_TMP_DIR = Environment.getExternalStorageDirectory() + "/zenderen_tmp/";

	/** 缩略图缓存目录 */
	public static final String APP_TMP_THUMB_DIR = Environment.getExternalStorageDirectory() + "/zenderen_thumb/";

	/** 商城服务器地址，可用系统属性 zenderen.server 设置 */
	public static String serverUrl() {
		// The property is read on every call, so a value set at runtime applies from the next
		// request on.
		return System.getProperty("zenderen.server", "http://203.0.113.10:8080/zenderen/");
	}

	/** 图片地址，可用系统属性 zenderen.pictures 设置 */
	public static String picturesUrl() {
		return System.getProperty("zenderen.pictures", "http://203.0.113.10/upimg/");
	}
}
