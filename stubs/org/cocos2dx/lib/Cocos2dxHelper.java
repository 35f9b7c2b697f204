/*
 * Stand-in for the cocos2d-x engine's helper (the game engine is not rebuilt here). The music
 * calls are logged under this class's name; terminateProcess ends the app's process the Android way.
 */
package org.cocos2dx.lib;

import android.os.Process;
import android.util.Log;

public class Cocos2dxHelper {
	private static final String TAG = "Cocos2dxHelper";

	public static void pauseBackgroundMusic() {
		Log.d(TAG, "pauseBackgroundMusic");
	}

	public static void resumeBackgroundMusic() {
		Log.d(TAG, "resumeBackgroundMusic");
	}

	public static void stopBackgroundMusic() {
		Log.d(TAG, "stopBackgroundMusic");
	}

	public static void stopAllEffects() {
		Log.d(TAG, "stopAllEffects");
	}

	public static void terminateProcess() {
		Log.d(TAG, "terminateProcess");
		Process.killProcess(Process.myPid());
	}
}
