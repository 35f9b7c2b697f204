/*
 * Stand-in for Umeng analytics' settings (an outside service, not rebuilt here): the call is logged
 * under this class's name.
 */
package com.umeng.analytics;

public class AnalyticsConfig {
	public static void enableEncrypt(boolean enable) {
		MobclickAgent.record("AnalyticsConfig", "enableEncrypt", enable);
	}
}
