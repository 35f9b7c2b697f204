/*
 * Stand-in for Umeng game analytics (an outside service, not rebuilt here): each call is logged
 * under this class's name with its values, where a test reads it.
 */
package com.umeng.analytics.game;

import android.content.Context;
import android.util.Log;

public class UMGameAgent {
	private static final String TAG = "UMGameAgent";

	public static void init(Context context) {
		Log.d(TAG, "init");
	}

	public static void pay(double money, double coin, int source) {
		Log.d(TAG, "pay " + money + " " + coin + " " + source);
	}

	public static void startLevel(String level) {
		Log.d(TAG, "startLevel " + level);
	}

	public static void finishLevel(String level) {
		Log.d(TAG, "finishLevel " + level);
	}

	public static void failLevel(String level) {
		Log.d(TAG, "failLevel " + level);
	}

	public static void buy(String item, int number, double price) {
		Log.d(TAG, "buy " + item + " " + number + " " + price);
	}

	public static void use(String item, int number, double price) {
		Log.d(TAG, "use " + item + " " + number + " " + price);
	}
}
