/*
 * Writes and reads SDK values in one private preference file. The typed put or get is chosen by
 * the runtime class of the value written, or of the default passed when reading, so a key must be
 * read back with a default of the same type it was written with.
 */
package com.zalbezo.gp.utils;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The SDK's kept values, typed by the value stored or the default asked with.
 */
public class SharedPreferencesUtils {
	private static final String FILE_NAME = "eyou_sdk";

	public static void setParam(Context context, String key, Object value) {
		SharedPreferences.Editor editor = context.getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE).edit();
		if (value instanceof Boolean) {
			editor.putBoolean(key, (Boolean) value);
		} else if (value instanceof Integer) {
			editor.putInt(key, (Integer) value);
		} else if (value instanceof Long) {
			editor.putLong(key, (Long) value);
		} else if (value instanceof Float) {
			editor.putFloat(key, (Float) value);
		} else {
			// Any other value, including a Double or null, is stored as its String.valueOf text,
			// so null is kept as "null".
			editor.putString(key, String.valueOf(value));
		}
		editor.apply();
	}

	public static Object getParam(Context context, String key, Object defaultObject) {
		SharedPreferences sp = context.getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE);
		if (defaultObject instanceof Boolean) {
			return sp.getBoolean(key, (Boolean) defaultObject);
		} else if (defaultObject instanceof Integer) {
			return sp.getInt(key, (Integer) defaultObject);
		} else if (defaultObject instanceof Long) {
			return sp.getLong(key, (Long) defaultObject);
		} else if (defaultObject instanceof Float) {
			return sp.getFloat(key, (Float) defaultObject);
		}
		// A default that is neither one of the listed boxed types nor a String makes this cast
		// throw ClassCastException. A null default falls through to here and reads a string.
		return sp.getString(key, (String) defaultObject);
	}
}
