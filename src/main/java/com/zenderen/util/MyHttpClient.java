/*
 * Lazily builds one HttpClient whose pooling connection manager registers only the plain http
 * scheme, and returns that same instance on every call.
 */
package com.zenderen.util;

import org.apache.http.client.HttpClient;
import org.apache.http.config.RegistryBuilder;
import org.apache.http.conn.socket.ConnectionSocketFactory;
import org.apache.http.conn.socket.PlainConnectionSocketFactory;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.impl.conn.PoolingHttpClientConnectionManager;

/**
 * 全应用共用一个 HttpClient，它的连接池可供多个线程同时使用；连接被拒绝时抛出 HttpHostConnectException。
 * 商城服务器只用 http。
 */
public class MyHttpClient {

	private static HttpClient httpClient;

	/**
	 * Synchronized so that two threads calling for the first time cannot each build their own
	 * client and pool.
	 */
	public static synchronized HttpClient getSaveHttpClient() {
		if (httpClient == null) {
			PoolingHttpClientConnectionManager connectionManager = new PoolingHttpClientConnectionManager(
					RegistryBuilder.<ConnectionSocketFactory> create()
							.register("http", PlainConnectionSocketFactory.getSocketFactory()).build());
			httpClient = HttpClients.custom().setConnectionManager(connectionManager).build();
		}
		return httpClient;
	}
}
