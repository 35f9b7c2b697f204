/*
 * Stand-in for the go3k web view helper of the game engine (not rebuilt here): it keeps the
 * activity that the game's web views would be shown in.
 */
package org.go3k.utilities;

import android.app.Activity;

public class ZYWebView {
	private static Activity activity;

	public static void setActivity(Activity a) {
		activity = a;
	}
}
