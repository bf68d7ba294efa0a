/*
 * Converts JSON text into Java collections. An array of objects becomes a list of string-valued
 * maps, and a single object becomes a map of raw values.
 */
package com.zenderen.util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** JSON 与 Map、List 之间的转换 */
public class JSONUtils {

	public static String toJSONString(JSONObject object) {
		return object.toString();
	}

	/** 对象数组转成 List，每个值都取其文本 */
	public static List<Map<String, String>> toArrayList(String json) throws JSONException {
		// Throws JSONException if the text is not an array or if any element is not an object.
		return toArrayList(new JSONArray(json));
	}

	/** 对象的原始值：数字仍是 Integer，数组仍是 JSONArray */
	public static Map<String, Object> toMap(String json) throws JSONException {
		JSONObject object = new JSONObject(json);
		Map<String, Object> map = new HashMap<String, Object>();
		Iterator<String> keys = object.keys();
		while (keys.hasNext()) {
			String key = keys.next();
			// Values stay as org.json produces them, so nested objects remain JSONObject and JSON
			// null stays JSONObject.NULL.
			map.put(key, object.get(key));
		}
		return map;
	}

	public static List<Map<String, String>> toArrayList(JSONArray array) throws JSONException {
		List<Map<String, String>> list = new ArrayList<Map<String, String>>();
		for (int i = 0; i < array.length(); i++) {
			JSONObject object = array.getJSONObject(i);
			Map<String, String> map = new HashMap<String, String>();
			Iterator<String> keys = object.keys();
			while (keys.hasNext()) {
				String key = keys.next();
				// toString turns numbers, booleans, nested objects and JSON null into text; for
				// example, 5 becomes "5".
				map.put(key, object.get(key).toString());
			}
			list.add(map);
		}
		return list;
	}
}
