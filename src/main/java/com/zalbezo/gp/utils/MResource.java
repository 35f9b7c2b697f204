package com.zalbezo.gp.utils;

import android.content.Context;

/**
 * Looks resources up by name, so the SDK's code works in whichever app package holds them.
 */
public class MResource {
	public static int getIdByName(Context context, String type, String name) {
		// Returns 0 when the app package has no resource of that type and name.
		return context.getResources().getIdentifier(name, type, context.getPackageName());
	}
}
