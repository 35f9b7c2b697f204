package com.zalbezo.gp.utils;

import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONObject;

public class JSONParseUtil {
	/**
	 * Each top-level field of a server answer, as a string.
	 */
	public static HashMap<String, String> requestParse(JSONObject jo) {
		HashMap<String, String> ret = new HashMap<String, String>();
		Iterator<String> keys = jo.keys();
		while (keys.hasNext()) {
			String key = keys.next();
			// optString gives every value as text, so callers compare flags as strings such as
			// "1".
			ret.put(key, jo.optString(key));
		}
		return ret;
	}
}
