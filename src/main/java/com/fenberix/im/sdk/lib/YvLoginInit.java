package com.fenberix.im.sdk.lib;

import android.content.Context;

/**
 * Holds the context that the IM SDK works in; the game's activity sets it at start.
 */
public class YvLoginInit {
	/**
	 * Static and null until the game's activity assigns it, so a read before that gets null.
	 */
	public static Context context;
}
