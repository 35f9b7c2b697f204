/*
 * Each ShellHost is made before the activity and resets state the SDK keeps between tests: the
 * native call list, the DatabaseManager singleton and a fixed ANDROID_ID. It then starts a
 * MockWebServer and points every ZalbeZoUtil URL and the WeChat sign URL at it. Tests set answers
 * by path, read back posted bodies and fields, and poll with await while HTTP replies reach the
 * main looper.
 */
package com.dalrevel.hero.eyou.en;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.provider.Settings;

import com.zalbezo.gp.EyouWXPay;
import com.zalbezo.gp.utils.ZalbeZoUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLog;

/**
 * Test host: records what reaches the native game (a shadow of zjEyouSDK) and stands in for the
 * servers (a MockWebServer on loopback, answering by path; every URL setting points at it).
 */
public class ShellHost {
	/**
	 * Static because the shadow's callbacks are static methods; copy-on-write so a test can
	 * iterate the list while callbacks are being added.
	 */
	public static final List<String> nativeCalls = new CopyOnWriteArrayList<String>();
	/**
	 * Response body by request path. A path with no entry gets a 404, which tests use as a network
	 * failure.
	 */
	public final ConcurrentHashMap<String, String> answers = new ConcurrentHashMap<String, String>();
	/**
	 * Every request, answered or not, in arrival order; the dispatcher adds to it from the
	 * server's threads.
	 */
	public final List<RecordedRequest> requests = new CopyOnWriteArrayList<RecordedRequest>();
	public final MockWebServer server = new MockWebServer();

	/**
	 * Replaces zjEyouSDK's native callbacks with ones that record a single space-joined line each,
	 * such as "login eyou 0 u7 ..." or "morepay 1 0", so assertions compare plain strings.
	 */
	@Implements(zjEyouSDK.class)
	public static class ShadowZjEyouSDK {
		@Implementation
		public static void onLoginCenterComplete(String platform, int errorCode, String uid, String data) {
			nativeCalls.add("login " + platform + " " + errorCode + " " + uid + " " + data);
		}

		@Implementation
		public static void onLogoutComplete(String platform) {
			nativeCalls.add("logout " + platform);
		}

		@Implementation
		public static void onFacebookComplete(String data) {
			nativeCalls.add("facebook " + data);
		}

		@Implementation
		public static void onMorePayComplete(int station, int currency) {
			nativeCalls.add("morepay " + station + " " + currency);
		}

		@Implementation
		public static void onResourcePackageNotPrepare() {
			nativeCalls.add("resourceNotPrepare");
		}
	}

	public static final String DEVICE_ID = "device-1";

	public ShellHost() throws Exception {
		// Cleared here because the list is static and would otherwise carry calls over from
		// earlier tests.
		nativeCalls.clear();
		Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID,
				DEVICE_ID);
		// Nulls DatabaseManager's private static instance by reflection, so the next use builds a
		// new manager for this test's application instead of reusing the previous test's.
		java.lang.reflect.Field db = com.zalbezo.gp.db.DatabaseManager.class.getDeclaredField("instance");
		db.setAccessible(true);
		db.set(null, null);
		server.setDispatcher(new Dispatcher() {
			@Override
			public MockResponse dispatch(RecordedRequest request) {
				// The lookup uses getPath, which includes any query string; requests are recorded
				// before the reply is chosen.
				String body = answers.get(request.getPath());
				requests.add(request);
				return body == null ? new MockResponse().setResponseCode(404) : new MockResponse().setBody(body);
			}
		});
		server.start();
		ZalbeZoUtil u = ZalbeZoUtil.getInstance();
		u.LOGIN_URL = url("/login");
		u.SERVICE_INFO = url("/info");
		u.FB_QUANTITY = url("/fbq");
		u.FB_GIFT = url("/gift");
		u.MORE_PAY = url("/more");
		u.GOOGLE_ORDER_CHECK = url("/check");
		u.SECOND_REQUEST = url("/deliver");
		u.ALIPAY_SIGN = url("/alisign");
		u.PAY_TRACK = url("/track");
		// The WeChat sign URL is a static field on EyouWXPay, not a ZalbeZoUtil setting, so it is
		// set separately.
		EyouWXPay.wxAppPaySing = url("/wxsign");
	}

	public String url(String path) {
		return server.url(path).toString();
	}

	/** The request bodies the server got for a path, in order. */
	public List<String> bodies(String path) {
		List<String> out = new ArrayList<String>();
		for (RecordedRequest r : requests) {
			if (r.getPath().equals(path)) {
				// Reading a clone leaves the recorded buffer intact, so the same body can be read
				// again by later calls.
				out.add(r.getBody().clone().readUtf8());
			}
		}
		return out;
	}

	/** A field of the last form body the server got for a path. */
	public String field(String path, String name) throws Exception {
		// Uses only the last body for the path, and throws IndexOutOfBoundsException if none has
		// arrived yet.
		List<String> all = bodies(path);
		for (String pair : all.get(all.size() - 1).split("&")) {
			// Splits at the first "=" only, then URL-decodes; for "a=1&b=x%3Dy" and name b this
			// returns "x=y". Returns null when the field is absent.
			String[] kv = pair.split("=", 2);
			if (kv[0].equals(name)) {
				return java.net.URLDecoder.decode(kv[1], "UTF-8");
			}
		}
		return null;
	}

	/** Runs the main looper until the condition holds (HTTP answers come from other threads), 5 s at most. */
	public static void await(BooleanSupplier condition) {
		// Checks the condition after each idle, so work posted by HTTP threads runs first. At most
		// 500 sleeps of 10 ms give roughly 5 s before the assertion fails.
		for (int sleeps = 0; ; sleeps++) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean()) {
				return;
			}
			if (sleeps == 500) {
				throw new AssertionError("timed out");
			}
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
	}

	/** Lines logged under a tag. */
	public static List<String> logs(String tag) {
		// Messages in logged order, read from ShadowLog for the tag; the analytics and helper
		// tests compare these lists exactly.
		List<String> out = new ArrayList<String>();
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) {
			out.add(item.msg);
		}
		return out;
	}
}
