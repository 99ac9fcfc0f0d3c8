/*
 * Turns a JSON object string into a HashMap of its top-level keys; nested objects and arrays stay
 * as org.json values.
 */
package com.draritix.dmmapreaderforandroid.utils;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class JSONUtils {

	/**
	 * @return JSON 对象的键值, 不是 JSON 对象时返回 null
	 */
	public static Map<String, Object> parseJsonObjectToMap(String json) {
		try {
			JSONObject obj = new JSONObject(json);
			Map<String, Object> map = new HashMap<String, Object>();
			for (Iterator<String> keys = obj.keys(); keys.hasNext();) {
				String key = keys.next();
				// get returns the JSONObject.NULL sentinel for a JSON null, so that sentinel, not
				// Java null, lands in the map.
				map.put(key, obj.get(key));
			}
			return map;
		} catch (JSONException e) {
			return null;
		}
	}
}
