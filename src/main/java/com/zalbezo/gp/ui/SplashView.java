/*
 * Looks up the picture by drawable name through MResource and crops it to fill the screen. Its
 * removal is posted to the main looper.
 */
package com.zalbezo.gp.ui;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.zalbezo.gp.utils.MResource;

/**
 * The welcome screen: the splash picture over the whole game, removed after SHOW_MILLIS.
 */
public class SplashView {
	public static final long SHOW_MILLIS = 2000;

	public static void show(Activity activity) {
		final ImageView splash = new ImageView(activity);
		splash.setScaleType(ImageView.ScaleType.CENTER_CROP);
		splash.setImageResource(MResource.getIdByName(activity, "drawable", "splash"));
		// addContentView adds the image after the existing content, so it draws above the views
		// the activity has already set.
		activity.addContentView(splash, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT));
		new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
			public void run() {
				ViewGroup parent = (ViewGroup) splash.getParent();
				// The null check skips removal when the image is already detached, for example
				// after the activity replaced its content.
				if (parent != null) {
					parent.removeView(splash);
				}
			}
		}, SHOW_MILLIS);
	}
}
