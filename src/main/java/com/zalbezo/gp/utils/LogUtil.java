/*
 * Wrappers over android.util.Log that tag each message with LogVersion and write it only while
 * isDebug is true. isDebug is set to true and never changed, so every call logs.
 */
package com.zalbezo.gp.utils;

import android.util.Log;

public class LogUtil {
	public static final String LogVersion ="EYOULOG_V2.1.0";
	private static boolean isDebug = true;
	public static void i(String log){
		if(isDebug){
			Log.i(LogVersion, log);
		}
	}
	public static void e(String log){
		if(isDebug){
			Log.e(LogVersion, log);
		}
	}
	public static void v(String log){
		if(isDebug){
			Log.v(LogVersion, log);
		}
	}
	public static void d(String log){
		if(isDebug){
			Log.d(LogVersion, log);
		}
	}
	public static void w(String log){
		if(isDebug){
			Log.w(LogVersion, log);
		}
	}
}
