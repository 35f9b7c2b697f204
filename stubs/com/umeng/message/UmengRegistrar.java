/*
 * Stand-in for Umeng push registration (an outside service, not rebuilt here): the device token is
 * the device's Android id, since no push server hands one out.
 */
package com.umeng.message;

import android.content.Context;
import android.provider.Settings;

public class UmengRegistrar {
	public static String getRegistrationId(Context context) {
		return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
	}
}
