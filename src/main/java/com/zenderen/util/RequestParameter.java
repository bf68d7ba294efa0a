/*
 * Name and value pair that AsyncHttpPost turns into one form field.
 */
package com.zenderen.util;

/** 请求参数：名称和值 */
public class RequestParameter {

	private String name;

	private String value;

	public RequestParameter(String name, String value) {
		this.name = name;
		this.value = value;
	}

	public String getName() {
		return name;
	}

	public String getValue() {
		return value;
	}
}
