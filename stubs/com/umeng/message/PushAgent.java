/*
 * Stand-in for Umeng push (an outside service, not rebuilt here): one agent per app, its calls
 * logged under this class's name.
 */
package com.umeng.message;

import android.content.Context;
import android.util.Log;

public class PushAgent {
	private static PushAgent instance;
	private boolean enabled;

	public static synchronized PushAgent getInstance(Context context) {
		if (instance == null) {
			instance = new PushAgent();
		}
		return instance;
	}

	/**
	 * This only sets a flag; it registers with no server.
	 */
	public void enable() {
		enabled = true;
		Log.d("PushAgent", "enable");
	}

	public void onAppStart() {
		Log.d("PushAgent", "onAppStart enabled=" + enabled);
	}
}
