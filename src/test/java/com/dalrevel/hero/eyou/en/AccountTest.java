/*
 * Drives the game's account entry points on zjEyouSDK against ShellHost's recorded server and
 * checks what reaches the native callbacks. It covers login caching and logout, login failures,
 * the role switch queries run by EYOUService, and the role data carried into web pages and into
 * the Alipay signing request.
 */
package com.dalrevel.hero.eyou.en;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.util.Base64;
import android.view.View;

import com.zalbezo.gp.service.EYOUService;

import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShellHost.ShadowZjEyouSDK.class)
public class AccountTest {
	private ShellHost host;
	private HeroActivity activity;

	@Before
	public void start() throws Exception {
		host = new ShellHost();
		activity = Robolectric.buildActivity(HeroActivity.class).setup().get();
		// Clearing after setup drops any callbacks the launch itself produced, so each test counts
		// only its own calls.
		ShellHost.nativeCalls.clear();
	}

	/**
	 * Polls until at least n callbacks have arrived, because login and query answers come back on
	 * HTTP threads before they reach the main looper.
	 */
	private void awaitCalls(int n) {
		ShellHost.await(() -> ShellHost.nativeCalls.size() >= n);
	}

	/**
	 * The second loginCenter reaches the game as call 2 with no second /login request, so the uid
	 * is kept. After logout, the next login posts again, giving four callbacks in all: three
	 * logins and the logout.
	 */
	@Test
	public void loginKeepsUidLogoutAsksServerAgain() throws Exception {
		host.answers.put("/login", "{\"Status\":\"1\",\"uid\":\"u7\"}");
		zjEyouSDK.loginCenter();
		awaitCalls(1);
		assertEquals(ShellHost.DEVICE_ID, host.field("/login", "device_id"));
		zjEyouSDK.loginCenter();
		awaitCalls(2);
		assertEquals(1, host.bodies("/login").size());
		zjEyouSDK.logout();
		zjEyouSDK.loginCenter();
		awaitCalls(4);
		assertEquals(2, host.bodies("/login").size());
		// Platform, error code 0, uid, then a data string with openid set to the uid and an empty
		// accessToken.
		String ok = "login eyou 0 u7 openid=u7&accessToken=";
		assertEquals(Arrays.asList(ok, ok, "logout eyou", ok), ShellHost.nativeCalls);
	}

	/**
	 * A Status of 0 and a missing answer (ShellHost replies 404) both end with error code -2 and
	 * empty uid and data, which is where the two trailing spaces in the expected line come from.
	 */
	@Test
	public void loginFailsOnFailureAnswerAndNetworkError() {
		host.answers.put("/login", "{\"Status\":\"0\",\"msg\":\"banned\"}");
		zjEyouSDK.loginCenter();
		awaitCalls(1);
		host.answers.remove("/login");
		zjEyouSDK.loginCenter();
		awaitCalls(2);
		assertEquals(Arrays.asList("login eyou -2  ", "login eyou -2  "), ShellHost.nativeCalls);
	}

	/**
	 * Sets the /info answer, runs the service that roleLoaded starts, and waits until it stops
	 * itself after one more /fbq post. n counts the earlier /fbq bodies, so each run waits for its
	 * own post.
	 */
	private void runSwitches(String answer) throws Exception {
		host.answers.put("/info", answer);
		int n = host.bodies("/fbq").size() + 1;
		zjEyouSDK.roleLoaded("server_id=s1&role_id=r1");
		Intent started = shadowOf(activity).getNextStartedService();
		// Robolectric only records the started intent, so the service is built and given a start
		// command by hand.
		EYOUService service = Robolectric.buildService(EYOUService.class, started).create().startCommand(0, 1).get();
		ShellHost.await(() -> shadowOf(service).isStoppedBySelf() && host.bodies("/fbq").size() == n);
	}

	/**
	 * Before any role is loaded, both queries answer with zeros.
	 */
	@Test
	public void roleSwitchesReachTheGame() throws Exception {
		zjEyouSDK.getFacebookQuantity();
		zjEyouSDK.getMorePayStation();
		awaitCalls(2);
		runSwitches("{\"fb_button\":\"1\",\"fb_effect\":\"1\",\"twd_currency\":\"1\",\"more_pay\":\"0\"}");
		assertEquals("r1", host.field("/info", "roleid"));
		assertEquals("s1", host.field("/fbq", "serverid"));
		zjEyouSDK.getFacebookQuantity();
		zjEyouSDK.getMorePayStation();
		awaitCalls(4);
		runSwitches("{\"fb_button\":\"1\",\"fb_effect\":\"0\",\"twd_currency\":\"0\",\"more_pay\":\"1\"}");
		zjEyouSDK.getFacebookQuantity();
		zjEyouSDK.getMorePayStation();
		awaitCalls(6);
		// Worked: fb_button 1 with fb_effect 1 gives "facebook 2", and with fb_effect 0 gives
		// "facebook 1". more_pay then twd_currency become the two numbers of "morepay", so 0/1
		// gives "morepay 0 1" and 1/0 gives "morepay 1 0".
		assertEquals(Arrays.asList("facebook 0", "morepay 0 0", "facebook 2", "morepay 0 1", "facebook 1", "morepay 1 0"),
				ShellHost.nativeCalls);
	}

	/**
	 * The gift page gets the role's server and role plus the game id, which is 1 by default, as
	 * query parameters. For the morepay page only the role id is checked.
	 */
	@Test
	public void facebookAndMorePayPagesCarryTheRole() {
		zjEyouSDK.facebookStart("server_id=s2&role_id=r2");
		zjEyouSDK.morepayStart("server_id=s3&role_id=r3");
		shadowOf(Looper.getMainLooper()).idle();
		Uri more = shadowOf(activity).getNextStartedActivity().getData();
		Uri gift = shadowOf(activity).getNextStartedActivity().getData();
		assertEquals("/gift", gift.getPath());
		assertEquals("s2 r2 1", gift.getQueryParameter("server_id") + " " + gift.getQueryParameter("role_id") + " "
				+ gift.getQueryParameter("gameid"));
		assertEquals("/more r3", more.getPath() + " " + more.getQueryParameter("role_id"));
	}

	/**
	 * Every pay choice in the dialog is visible. Tapping Alipay posts to /alisign with Ctext set
	 * to the Base64 of server, role, product id and account, each written as "key:value" and
	 * joined with ";". The price goes in amount and the product name in subject.
	 */
	@Test
	public void purchaseOpensPayDialogWithEncodedExt() throws Exception {
		zjEyouSDK.purchase("eyou", "gem60", "server_id=s1&role_id=r1&product_name=Gem&product_desc=d&price=6"
				+ "&account_id=a1&platform_names=eyou&platform_ids=3");
		shadowOf(Looper.getMainLooper()).idle();
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		for (String id : new String[] { "tv_googlepay", "tv_wxpay", "tv_alipay" }) {
			assertEquals(View.VISIBLE, dialog.findViewById(activity.getResources().getIdentifier(id, "id",
					activity.getPackageName())).getVisibility());
		}
		dialog.findViewById(com.zalbezo.daxy.ex.R.id.tv_alipay).performClick();
		ShellHost.await(() -> host.bodies("/alisign").size() == 1);
		String ext = host.field("/alisign", "Ctext");
		String plain = "server_id:s1;role_id:r1;product_id:gem60;account_id:a1";
		assertEquals(Base64.encodeToString(plain.getBytes(), Base64.DEFAULT), ext);
		assertEquals("6 Gem", host.field("/alisign", "amount") + " " + host.field("/alisign", "subject"));
	}
}
