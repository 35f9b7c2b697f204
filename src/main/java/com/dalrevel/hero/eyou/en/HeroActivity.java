/*
 * Hosts the Cocos2d-x game and ties Android lifecycle and key events to the native libraries,
 * Umeng analytics and push, the web view helper and the zjEyouSDK bridge. onCreate initializes
 * each helper with this activity before any of them is used. The later lifecycle methods forward
 * to those helpers. Background music pauses in onPause and resumes only when the window regains
 * focus.
 */
package com.dalrevel.hero.eyou.en;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.WindowManager;

import com.zalbezo.daxy.ex.R;
import com.zalbezo.gp.ui.SplashView;
import com.fenberix.im.sdk.lib.YvLoginInit;
import com.dalrevel.UmengGameAnalytics;
import com.dalrevel.UmengMessage;

import org.cocos2dx.lib.Cocos2dxActivity;
import org.cocos2dx.lib.Cocos2dxHelper;
import org.go3k.utilities.ZYWebView;

public class HeroActivity extends Cocos2dxActivity {
	private AudioManager audio;

	static {
		System.loadLibrary("YvImSdk");
		System.loadLibrary("hero");
	}

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		audio = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
		ZYWebView.setActivity(this);
		UmengGameAnalytics.init(this);
		UmengMessage.init(this);
		YvLoginInit.context = this;

		// 显示欢迎界面
		SplashView.show(this);

		// Runs last; its handler binds to this thread, the main thread, so SDK requests later
		// posted to it run on the UI thread.
		zjEyouSDK.init(this);
	}

	public boolean dispatchKeyEvent(KeyEvent event) {
		// Returning true consumes the event so the default handling does not run; only keys not
		// matched here reach super.
		boolean ret = true;
		// Only the first down event of a back press opens the dialog, so holding the key does not
		// stack dialogs, and the back key never reaches the default handler that would finish the
		// activity.
		if (event.getKeyCode() == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN
				&& event.getRepeatCount() == 0) {
			new AlertDialog.Builder(this)
					.setTitle(android.R.string.dialog_alert_title)
					.setMessage(R.string.dialog_content_app_exit)
					.setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
						}
					}).setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
							// The exit is recorded for analytics before finishing, and the process
							// is then terminated rather than left running.
							UmengGameAnalytics.onKillProcess();
							finish();
							Cocos2dxHelper.terminateProcess();
						}
					}).show();
		} else if (event.getKeyCode() == KeyEvent.KEYCODE_VOLUME_DOWN) {
			// Volume keys are always consumed; key-down adjusts the music stream, so the game's
			// audio changes instead of the ringer.
			if (event.getAction() == KeyEvent.ACTION_DOWN) {
				this.audio.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_LOWER,
						AudioManager.FLAG_SHOW_UI);
			}
		} else if (event.getKeyCode() == KeyEvent.KEYCODE_VOLUME_UP) {
			if (event.getAction() == KeyEvent.ACTION_DOWN) {
				this.audio.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_RAISE,
						AudioManager.FLAG_SHOW_UI);
			}
		} else {
			ret = super.dispatchKeyEvent(event);
		}

		return ret;
	}

	public void onDestroy() {
		Cocos2dxHelper.stopBackgroundMusic();
		Cocos2dxHelper.stopAllEffects();
		super.onDestroy();

		zjEyouSDK.onDestroy();
	}

	@Override
	protected void onStop() {
		super.onStop();
		zjEyouSDK.onStop();
	}

	public void onResume() {
		super.onResume();
		UmengGameAnalytics.onResume();
	}

	@Override
	protected void onPause() {
		Cocos2dxHelper.pauseBackgroundMusic();
		super.onPause();
		UmengGameAnalytics.onPause();
	}

	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		zjEyouSDK.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		if (hasFocus) {
			Cocos2dxHelper.resumeBackgroundMusic();
		}

		super.onWindowFocusChanged(hasFocus);
	}
}
