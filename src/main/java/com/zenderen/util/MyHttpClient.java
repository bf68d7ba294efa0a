package com.zenderen.util;

import org.apache.http.client.HttpClient;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.PoolingClientConnectionManager;

/** 全应用共用一个 HttpClient，它的连接池可供多个线程同时使用 */
public class MyHttpClient {

	private static HttpClient httpClient;

	public static synchronized HttpClient getSaveHttpClient() {
		if (httpClient == null) {
			httpClient = new DefaultHttpClient(new PoolingClientConnectionManager());
		}
		return httpClient;
	}
}
