/*
 * Builds HeroActivity under Robolectric with ShellHost's ZjEyouSDK shadow in place, then prints
 * the window's view tree, the latest toast and ShellHost.nativeCalls. It then advances the main
 * looper's clock three seconds and prints the content view's tree again, so the two dumps show
 * what changes once delayed tasks run.
 */
package com.dalrevel.hero.eyou.en;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

/**
 * README's start command: starts the game shell (HeroActivity created, started, resumed) and prints
 * what it shows, then again once the splash has closed.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShellHost.ShadowZjEyouSDK.class)
public class ShowShell {
	@Test
	public void show() throws Exception {
		new ShellHost();
		HeroActivity a = Robolectric.buildActivity(HeroActivity.class).setup().get();
		System.out.println("== HeroActivity started, resumed: " + a.getWindow().getDecorView().isShown());
		print(a.getWindow().getDecorView(), "");
		Toast toast = ShadowToast.getLatestToast();
		System.out.println("toast: " + (toast == null ? "none" : ShadowToast.getTextOfLatestToast()));
		System.out.println("to the native game: " + ShellHost.nativeCalls);
		// Runs the main-looper tasks that fall due within the next three seconds, such as posts
		// delayed by up to 3000 ms.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
		System.out.println("== after 3 s");
		print(a.findViewById(android.R.id.content), "");
	}

	/**
	 * Depth-first dump that adds two spaces of indent per level; views not yet laid out read 0x0.
	 */
	private static void print(View v, String indent) {
		System.out.println(indent + v.getClass().getSimpleName() + " " + v.getWidth() + "x" + v.getHeight()
				+ (v.isShown() ? " shown" : " hidden"));
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				print(((ViewGroup) v).getChildAt(i), indent + "  ");
			}
		}
	}
}
