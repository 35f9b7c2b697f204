/*
 * Forwards game analytics calls to the Umeng SDK. init stores the activity in a static field, and
 * the later lifecycle and event calls pass that field to MobclickAgent, so init must run first.
 * event is the single dispatcher: it decodes two query-style strings of key=value pairs joined by
 * & into maps, then picks a Umeng call from the type and, for game events, from the event id.
 * Numeric fields go through parse helpers that fall back to a default instead of throwing.
 */
package com.dalrevel;

import android.util.Log;

import com.umeng.analytics.AnalyticsConfig;
import com.umeng.analytics.MobclickAgent;
import com.umeng.analytics.game.UMGameAgent;

import java.util.HashMap;
import java.util.Map;

import org.cocos2dx.lib.Cocos2dxActivity;

public class UmengGameAnalytics {
	private static Cocos2dxActivity activity = null;
	private static boolean logEnabled = false;

	public static void init(Cocos2dxActivity ac) {
		activity = ac;

		UMGameAgent.init(activity);

		MobclickAgent.updateOnlineConfig(activity);

		AnalyticsConfig.enableEncrypt(false);
	}

	public static void onPause() {
		MobclickAgent.onPause(activity);
	}

	public static void onResume() {
		MobclickAgent.onResume(activity);
	}

	public static void onKillProcess() {
		MobclickAgent.onKillProcess(activity);
	}

	/**
	 * Splits on regex patterns, so separators must not be regex metacharacters unless escaped; "&"
	 * and "=" are literal. A pair without a value maps to "", and only the first value piece is
	 * kept: "a=1&b&c=2=3" gives a→1, b→"", c→2. A lone "=" pair splits to zero elements and is
	 * skipped. param must be non-null.
	 */
	private static Map<String, String> parseParameters(String param, String split, String subSplit) {
		Map<String, String> ret = new HashMap<String, String>();

		String[] pairs = param.split(split);
		for (String pair : pairs) {
			String[] keyValue = pair.split(subSplit);
			if (keyValue.length < 1)
				continue;

			if (keyValue.length == 1) {
				ret.put(keyValue[0], "");
			} else {
				ret.put(keyValue[0], keyValue[1]);
			}
		}

		return ret;
	}
	
	/**
	 * Null or empty input, or text Double.valueOf rejects such as "abc", yields valueDef; the
	 * rejected case also prints a stack trace. parseIntValue below follows the same rule.
	 */
	public static double parseDoubleValue(String value, double valueDef) {
		double ret = valueDef;
		
		if (value != null && value.length() != 0) {
			try {
				ret = Double.valueOf(value);
			} catch (NumberFormatException e) {
				e.printStackTrace();
			}
		}
		
		return ret;
	}
	
	public static int parseIntValue(String value, int valueDef) {
		int ret = valueDef;
		
		if (value != null && value.length() != 0) {
			try {
				ret = Integer.valueOf(value);
			} catch (NumberFormatException e) {
				e.printStackTrace();
			}
		}
		
		return ret;
	}
	
	public static void event(String type, String eventId, String parameters, String maps) {
		if (logEnabled) {
			Log.d("UmengGameAnalytics", "event: type=" + type + ",eventId=" + eventId + ",parameters=" + parameters + ",maps=" + maps);
		}
		
		// Both strings are parsed up front, even when the chosen branch reads neither, so both
		// must be non-null. param holds call options, while map holds event attributes and only
		// event_value reads it.
		Map<String, String> param = parseParameters(parameters, "&", "=");
		Map<String, String> map = parseParameters(maps, "&", "=");
		
		if (type.equals("page_start")) {
			MobclickAgent.onPageStart(eventId);
		} else if (type.equals("page_end")) {
			MobclickAgent.onPageEnd(eventId);
		} else if (type.equals("game_event")) {
			// A type or eventId that matches no branch sends nothing. Missing numeric keys become
			// 0: "money=6&coin=60" pays 6.0 with 60 coins and source 0.
			if (eventId.equals("pay")) {
				double money = parseDoubleValue(param.get("money"), 0);
				double coin = parseDoubleValue(param.get("coin"), 0);
				int source = parseIntValue(param.get("source"), 0);
				UMGameAgent.pay(money, coin, source);
			} else if (eventId.equals("startLevel")) {
				String level = param.get("level");
				UMGameAgent.startLevel(level);
			} else if (eventId.equals("finishLevel")) {
				String level = param.get("level");
				UMGameAgent.finishLevel(level);
			} else if (eventId.equals("failLevel")) {
				String level = param.get("level");
				UMGameAgent.failLevel(level);
			} else if (eventId.equals("buy")) {
				String item = param.get("item");
				int number = parseIntValue(param.get("number"), 0);
				double price = parseDoubleValue(param.get("price"), 0);
				UMGameAgent.buy(item, number, price);
			} else if (eventId.equals("use")) {
				String item = param.get("item");
				int number = parseIntValue(param.get("number"), 0);
				double price = parseDoubleValue(param.get("price"), 0);
				UMGameAgent.use(item, number, price);
			}
		} else if (type.equals("event")) {
			// The overload is chosen by which keys are present. "label=shop&accumulation=3" sends
			// label shop with count 3, "label=shop" sends only the label, and neither key sends
			// the bare event.
			if (param.containsKey("label") && param.containsKey("accumulation")) {
				MobclickAgent.onEvent(activity, eventId, 
						param.get("label"),
						parseIntValue(param.get("accumulation"), 0));
			} else if (param.containsKey("label")) {
				MobclickAgent.onEvent(activity, eventId, param.get("label"));
			} else if (param.containsKey("accumulation")) {
				MobclickAgent.onEvent(activity, eventId, parseIntValue(param.get("accumulation"), 0));
			} else {
				MobclickAgent.onEvent(activity, eventId);
			}
		} else if (type.equals("event_value")) {
			if (param.containsKey("duration")) {
				MobclickAgent.onEventValue(activity, eventId, map,
						parseIntValue(param.get("duration"), 0));
			} else {
				MobclickAgent.onEvent(activity, eventId, map);
			}
		} else if (type.equals("event_begin")) {
			if (param.containsKey("label")) {
				MobclickAgent.onEventBegin(activity, eventId, param.get("label"));
			} else {
				MobclickAgent.onEventBegin(activity, eventId);
			}
		} else if (type.equals("event_end")) {
			if (param.containsKey("label")) {
				MobclickAgent.onEventEnd(activity, eventId, param.get("label"));
			} else {
				MobclickAgent.onEventEnd(activity, eventId);
			}
		}
	}
}
