/*
 * Checks the game shell around the SDK. On launch: screen kept on, analytics and push started, and
 * the splash removed after 2 s along with the resourceNotPrepare callback. Also covers back-key
 * exit, volume keys, lifecycle forwarding, UmengGameAnalytics event routing, MyView drawing and
 * DexLoader on a missing or present file. Most checks compare ShadowLog lines under the analytics
 * and helper tags.
 */
package com.dalrevel.hero.eyou.en;

import static com.dalrevel.hero.eyou.en.ShellHost.logs;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.media.AudioManager;
import android.os.Looper;
import android.os.Process;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;

import com.dalrevel.UmengGameAnalytics;
import com.fenberix.im.sdk.lib.b.a.DexLoader;
import com.zalbezo.daxy.ex.R;
import com.zalbezo.gp.service.EYOUService;
import com.zalbezo.gp.service.MyView;
import com.zalbezo.gp.utils.ZalbeZoUtil;

import java.io.File;
import java.time.Duration;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowProcess;

@RunWith(org.robolectric.RobolectricTestRunner.class)
@Config(shadows = ShellHost.ShadowZjEyouSDK.class)
public class ShellTest {
	/**
	 * A new ShellHost resets shared state and URLs before the activity is set up, and setup runs
	 * the activity through to resumed.
	 */
	private ActivityController<HeroActivity> start() throws Exception {
		new ShellHost();
		return Robolectric.buildActivity(HeroActivity.class).setup();
	}

	/**
	 * Returns the first ImageView directly under the content root, or null once the splash has
	 * been removed.
	 */
	private static ImageView splash(HeroActivity a) {
		ViewGroup content = a.findViewById(android.R.id.content);
		for (int i = 0; i < content.getChildCount(); i++) {
			if (content.getChildAt(i) instanceof ImageView) {
				return (ImageView) content.getChildAt(i);
			}
		}
		return null;
	}

	@Test
	public void startKeepsScreenOnShowsSplashAndInitialisesSdk() throws Exception {
		HeroActivity a = start().get();
		assertTrue((a.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
		assertTrue(logs("UMGameAgent").contains("init"));
		assertTrue(logs("MobclickAgent").contains("updateOnlineConfig"));
		assertNotNull(splash(a).getDrawable());
		// Two seconds of looper time is enough for the splash to be removed and the callback sent.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2000));
		assertNull(splash(a));
		assertEquals(Arrays.asList("resourceNotPrepare"), ShellHost.nativeCalls);
	}

	@Test
	public void pushIsEnabledAndTokenLogged() throws Exception {
		start();
		// Push is enabled before onAppStart, and the logged device token is the ANDROID_ID
		// ShellHost set.
		assertEquals(Arrays.asList("enable", "onAppStart enabled=true"), logs("PushAgent"));
		assertEquals(Arrays.asList("device token: " + ShellHost.DEVICE_ID), logs("UmengMessage"));
	}

	@Test
	public void backKeyAsksBeforeExitAndVolumeKeysAdjustMusic() throws Exception {
		HeroActivity a = start().get();
		AudioManager audio = (AudioManager) a.getSystemService(Context.AUDIO_SERVICE);
		// Starting at 5 keeps one step down and one back up inside the stream's range.
		audio.setStreamVolume(AudioManager.STREAM_MUSIC, 5, 0);
		int volume = 5;
		// true means the activity consumed the key and changed the music stream by one step
		// itself.
		assertTrue(a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_DOWN)));
		assertEquals(volume - 1, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
		assertTrue(a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP)));
		assertEquals(volume, audio.getStreamVolume(AudioManager.STREAM_MUSIC));

		// The back key opens an exit dialog; its negative button dismisses it and leaves the
		// activity running.
		a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		assertEquals(a.getString(R.string.dialog_content_app_exit), shadowOf(dialog).getMessage());
		dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(a.isFinishing());

		// The positive button reports the kill to analytics, finishes the activity and kills the
		// process, which ShadowProcess records instead of carrying out.
		a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(logs("MobclickAgent").contains("onKillProcess"));
		assertTrue(a.isFinishing());
		assertTrue(ShadowProcess.wasKilled(Process.myPid()));
	}

	@Test
	public void lifecycleReachesMusicAnalyticsServiceAndSdk() throws Exception {
		ActivityController<HeroActivity> c = start();
		// Cleared after launch, so only lines caused by the lifecycle steps are compared.
		ShadowLog.clear();
		c.pause();
		assertEquals(Arrays.asList("pauseBackgroundMusic"), logs("Cocos2dxHelper"));
		assertTrue(logs("MobclickAgent").contains("onPause"));
		c.resume();
		assertTrue(logs("MobclickAgent").contains("onResume"));
		// Music resumes on window focus, not in onResume, so the focus call is needed to see it.
		c.get().onWindowFocusChanged(true);
		assertTrue(logs("Cocos2dxHelper").contains("resumeBackgroundMusic"));
		// Stopping stops EYOUService and leaves PAY_STATE at 1; destroying then stops music and
		// effects and sets PAY_STATE back to 0.
		c.pause().stop();
		assertEquals(EYOUService.class.getName(),
				shadowOf(RuntimeEnvironment.getApplication()).getNextStoppedService().getComponent().getClassName());
		assertEquals(1, ZalbeZoUtil.getInstance().PAY_STATE);
		c.destroy();
		assertTrue(logs("Cocos2dxHelper").containsAll(Arrays.asList("stopBackgroundMusic", "stopAllEffects")));
		assertEquals(0, ZalbeZoUtil.getInstance().PAY_STATE);
	}

	@Test
	public void analyticsEventsReachTheMatchingUmengCall() throws Exception {
		start();
		ShadowLog.clear();
		// Worked routing: game_event "pay" parses money and coin as doubles and adds 0, giving
		// "pay 6.0 60.0 0". For "use", a non-numeric number becomes 0 and a missing price becomes
		// 0.0.
		UmengGameAnalytics.event("page_start", "shop", "", "");
		UmengGameAnalytics.event("page_end", "shop", "", "");
		UmengGameAnalytics.event("game_event", "pay", "money=6&coin=60", "");
		UmengGameAnalytics.event("game_event", "startLevel", "level=3", "");
		UmengGameAnalytics.event("game_event", "finishLevel", "level=3", "");
		UmengGameAnalytics.event("game_event", "failLevel", "level=4", "");
		UmengGameAnalytics.event("game_event", "buy", "item=sword&number=2&price=1.5", "");
		UmengGameAnalytics.event("game_event", "use", "item=potion&number=x", "");
		UmengGameAnalytics.event("event", "e1", "label=a&accumulation=5", "");
		UmengGameAnalytics.event("event", "e2", "label=b", "");
		UmengGameAnalytics.event("event", "e3", "accumulation=7", "");
		UmengGameAnalytics.event("event", "e4", "", "");
		// With duration, event_value calls onEventValue with the map from the fourth argument and
		// the duration. Without duration it falls back to onEvent with the map.
		UmengGameAnalytics.event("event_value", "v1", "duration=9", "k=v");
		UmengGameAnalytics.event("event_value", "v2", "", "k=w");
		UmengGameAnalytics.event("event_begin", "b1", "label=c", "");
		UmengGameAnalytics.event("event_begin", "b2", "", "");
		UmengGameAnalytics.event("event_end", "b1", "label=c", "");
		UmengGameAnalytics.event("event_end", "b2", "", "");
		// An unknown type logs nothing under either tag; the two exact lists below prove it.
		UmengGameAnalytics.event("unknown", "x", "label=d", "");
		assertEquals(Arrays.asList("pay 6.0 60.0 0", "startLevel 3", "finishLevel 3", "failLevel 4", "buy sword 2 1.5",
				"use potion 0 0.0"), logs("UMGameAgent"));
		assertEquals(Arrays.asList("onPageStart shop", "onPageEnd shop", "onEvent e1 a 5", "onEvent e2 b", "onEvent e3 7",
				"onEvent e4", "onEventValue v1 {k=v} 9", "onEvent v2 {k=w}", "onEventBegin b1 c", "onEventBegin b2",
				"onEventEnd b1 c", "onEventEnd b2"), logs("MobclickAgent"));
	}

	/**
	 * NATIVE graphics mode makes the canvas draw real pixels. The test expects red at (60, 60),
	 * transparent at (250, 250), and some blue text pixel with x in 10–199 and y in 95–110.
	 */
	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void myViewDrawsRedSquareAndBlueText() {
		Bitmap bitmap = Bitmap.createBitmap(300, 300, Bitmap.Config.ARGB_8888);
		new MyView(RuntimeEnvironment.getApplication()).draw(new Canvas(bitmap));
		assertEquals(Color.RED, bitmap.getPixel(60, 60));
		assertEquals(Color.TRANSPARENT, bitmap.getPixel(250, 250));
		boolean blue = false;
		for (int x = 10; x < 200 && !blue; x++) {
			for (int y = 95; y <= 110 && !blue; y++) {
				blue = bitmap.getPixel(x, y) == Color.BLUE;
			}
		}
		assertTrue(blue);
	}

	/**
	 * loadDex returns null while dir/im.dex is missing, and a non-null result once an empty file
	 * exists at that path.
	 */
	@Test
	public void dexLoaderLoadsOnlyAPresentDex() throws Exception {
		Context ctx = RuntimeEnvironment.getApplication();
		File dir = ctx.getDir("im", 0);
		assertNull(DexLoader.loadDex(ctx, "im.dex", dir.getPath()));
		assertTrue(new File(dir, "im.dex").createNewFile());
		assertNotNull(DexLoader.loadDex(ctx, "im.dex", dir.getPath()));
	}
}
