/*
 * Stand-in for Umeng analytics (an outside service, not rebuilt here): each call is logged under
 * this class's name with its values, where a test reads it.
 */
package com.umeng.analytics;

import android.content.Context;
import android.util.Log;

import java.util.Map;

public class MobclickAgent {
	static void record(String tag, String call, Object... values) {
		StringBuilder b = new StringBuilder(call);
		for (Object v : values) {
			b.append(' ').append(v);
		}
		Log.d(tag, b.toString());
	}

	private static void log(String call, Object... values) {
		record("MobclickAgent", call, values);
	}

	public static void updateOnlineConfig(Context context) {
		log("updateOnlineConfig");
	}

	/**
	 * Umeng's onPause and onResume time the user's sessions, but these stubs only log, so no
	 * session is timed or sent.
	 */
	public static void onPause(Context context) {
		log("onPause");
	}

	public static void onResume(Context context) {
		log("onResume");
	}

	public static void onKillProcess(Context context) {
		log("onKillProcess");
	}

	public static void onPageStart(String page) {
		log("onPageStart", page);
	}

	public static void onPageEnd(String page) {
		log("onPageEnd", page);
	}

	public static void onEvent(Context context, String eventId) {
		log("onEvent", eventId);
	}

	public static void onEvent(Context context, String eventId, String label) {
		log("onEvent", eventId, label);
	}

	public static void onEvent(Context context, String eventId, int accumulation) {
		log("onEvent", eventId, accumulation);
	}

	public static void onEvent(Context context, String eventId, String label, int accumulation) {
		log("onEvent", eventId, label, accumulation);
	}

	public static void onEvent(Context context, String eventId, Map<String, String> map) {
		log("onEvent", eventId, map);
	}

	public static void onEventValue(Context context, String eventId, Map<String, String> map, int duration) {
		log("onEventValue", eventId, map, duration);
	}

	public static void onEventBegin(Context context, String eventId) {
		log("onEventBegin", eventId);
	}

	public static void onEventBegin(Context context, String eventId, String label) {
		log("onEventBegin", eventId, label);
	}

	public static void onEventEnd(Context context, String eventId) {
		log("onEventEnd", eventId);
	}

	public static void onEventEnd(Context context, String eventId, String label) {
		log("onEventEnd", eventId, label);
	}
}
