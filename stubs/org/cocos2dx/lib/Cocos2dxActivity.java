/*
 * Stand-in for the cocos2d-x engine's activity (the game engine is not rebuilt here). There is no
 * GL thread, so runOnGLThread runs the task at once on the calling thread.
 */
package org.cocos2dx.lib;

import android.app.Activity;

public class Cocos2dxActivity extends Activity {
	public void runOnGLThread(Runnable runnable) {
		runnable.run();
	}
}
