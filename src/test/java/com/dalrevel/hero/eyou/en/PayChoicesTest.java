package com.dalrevel.hero.eyou.en;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.os.Bundle;
import android.os.Looper;

import com.alipay.sdk.app.PayTask;
import com.tencent.mm.opensdk.channel.MMessageActV2;
import com.tencent.mm.opensdk.modelpay.PayReq;
import com.tencent.mm.opensdk.modelpay.PayResp;
import com.zalbezo.daxy.ex.R;
import com.zalbezo.daxy.ex.wxapi.WXPayEntryActivity;
import com.zalbezo.gp.EyouSDK;
import com.zalbezo.gp.listener.OnAliPayListener;
import com.zalbezo.gp.ui.PayDialog;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * The WeChat and Alipay choices of the pay dialog, checked by server requests, toasts, started
 * screens and pay tracking.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShellHost.ShadowZjEyouSDK.class)
public class PayChoicesTest {
	private ShellHost host;
	private HeroActivity activity;

	@Before
	public void start() throws Exception {
		host = new ShellHost();
		activity = Robolectric.buildActivity(HeroActivity.class).setup().get();
	}

	private void choose(int id) {
		// Each call opens a fresh dialog and taps one option.
		EyouSDK.getInstance().googlePay(activity, "s1", "r1", "u1", "Gem", "6", "o1", "gem60", "ext");
		ShadowDialog.getLatestDialog().findViewById(id).performClick();
	}

	/** A WeChat app that the OpenSDK accepts: its signature, open-SDK version and pay entry. */
	private void installWeChat() throws Exception {
		// The OpenSDK compares the installed WeChat's signature with its own constant, so the
		// value is read from that class.
		Field sig = Class.forName("com.tencent.mm.opensdk.openapi.WXApiImplComm").getDeclaredField("WX_APP_SIGNATURE");
		sig.setAccessible(true);
		PackageInfo wx = new PackageInfo();
		wx.packageName = "com.tencent.mm";
		wx.signatures = new Signature[] { new Signature((String) sig.get(null)) };
		wx.applicationInfo = new android.content.pm.ApplicationInfo();
		wx.applicationInfo.packageName = wx.packageName;
		wx.applicationInfo.metaData = new Bundle();
		// The version and pay entry metadata let the OpenSDK hand the pay request to
		// "wx.PayEntry".
		wx.applicationInfo.metaData.putInt("com.tencent.mm.BuildInfo.OPEN_SDK_VERSION", 0x28000000);
		wx.applicationInfo.metaData.putString("com.tencent.mm.BuildInfo.OPEN_SDK_PAY_ENTRY_CLASSNAME", "wx.PayEntry");
		shadowOf(activity.getPackageManager()).installPackage(wx);
	}

	@Test
	public void weChatPaySignsOrderAndHandsPayReqToWeChat() throws Exception {
		choose(R.id.tv_wxpay);
		shadowOf(Looper.getMainLooper()).idle();
		// Without WeChat installed, nothing is sent to the server.
		assertTrue(host.requests.isEmpty());
		installWeChat();
		choose(R.id.tv_wxpay);
		// With WeChat installed but no /wxsign answer (404), the order error toast is shown.
		ShellHost.await(() -> ShadowToast.showedToast(activity.getString(R.string.request_order_error)));
		host.answers.put("/wxsign", "{\"Status\":\"1\",\"appid\":\"wxa\",\"partnerid\":\"p1\",\"prepayid\":\"pp1\","
				+ "\"noncestr\":\"n1\",\"timestamp\":\"t1\",\"package\":\"Sign=WXPay\",\"sign\":\"sg\"}");
		choose(R.id.tv_wxpay);
		// The WeChat screen starts only after a Status 1 sign answer.
		ShellHost.await(() -> shadowOf(activity).peekNextStartedActivity() != null);
		assertEquals("r1 6 o1 ext", host.field("/wxsign", "roleid") + " " + host.field("/wxsign", "amount") + " "
				+ host.field("/wxsign", "cp_orderid") + " " + host.field("/wxsign", "Ctext"));
		Intent toWeChat = shadowOf(activity).getNextStartedActivity();
		assertEquals("wx.PayEntry", toWeChat.getComponent().getClassName());
		PayReq req = new PayReq();
		req.fromBundle(toWeChat.getExtras());
		// Each field of the sign answer ends up in the PayReq.
		assertEquals("wxa p1 pp1 n1 t1 Sign=WXPay sg", req.appId + " " + req.partnerId + " " + req.prepayId + " "
				+ req.nonceStr + " " + req.timeStamp + " " + req.packageValue + " " + req.sign);
		host.answers.put("/wxsign", "{\"Status\":\"0\"}");
		choose(R.id.tv_wxpay);
		ShellHost.await(() -> host.bodies("/wxsign").size() == 3);
		// A Status 0 answer still sends the third request, but nothing is started.
		assertNull(shadowOf(activity).getNextStartedActivity());
	}

	/**
	 * Sends a PayResp to WXPayEntryActivity the way WeChat would, then builds that activity from
	 * the started intent, adding the token extra the OpenSDK looks for.
	 */
	private WXPayEntryActivity weChatAnswers(int errCode) {
		PayResp resp = new PayResp();
		resp.errCode = errCode;
		Bundle b = new Bundle();
		resp.toBundle(b);
		MMessageActV2.Args args = new MMessageActV2.Args();
		args.targetPkgName = activity.getPackageName();
		args.targetClassName = WXPayEntryActivity.class.getName();
		args.bundle = b;
		MMessageActV2.send(activity, args);
		Intent intent = shadowOf(activity).getNextStartedActivity().putExtra("wx_token_key", "com.tencent.mm.openapi.token");
		return Robolectric.buildActivity(WXPayEntryActivity.class, intent).setup().get();
	}

	@Test
	public void weChatResultShowsToastFinishesAndTracksKeptAmount() throws Exception {
		installWeChat();
		choose(R.id.tv_wxpay);
		// Waits for the sign request, so the dialog's amount is kept before the answers arrive.
		ShellHost.await(() -> host.requests.size() == 1);
		// -2 (user cancel) shows the cancel toast and still finishes.
		assertTrue(weChatAnswers(-2).isFinishing());
		assertEquals(activity.getString(R.string.pay_cancel), ShadowToast.getTextOfLatestToast());
		assertTrue(weChatAnswers(0).isFinishing());
		assertEquals(activity.getString(R.string.successful_recharge), ShadowToast.getTextOfLatestToast());
		// Only the success answer tracks a payment, with the amount 6 kept from the dialog.
		ShellHost.await(() -> host.bodies("/track").size() == 1);
		assertEquals("6 wxPay", host.field("/track", "amount") + " " + host.field("/track", "paytype"));
	}

	@Test
	public void aliPayPaidUnpaidAndRefusedSign() throws Exception {
		List<String> results = new ArrayList<>();
		// Three rounds: paid, signed but not paid, and sign refused. Only the first round sets
		// paid, so only one /track is sent.
		for (String status : new String[] { "1", "1", "0" }) {
			PayTask.setPaid(results.isEmpty());
			host.answers.put("/alisign", "{\"Status\":\"" + status + "\",\"orderinfo\":\"signed\"}");
			PayDialog dialog = new PayDialog(activity, "s1", "r1", "u1", "Gem", "6", "o1", "gem60", "ext", null);
			// n is the number of results expected once this round has answered.
			int n = results.size() + 1;
			dialog.setOnAliPayListener(new OnAliPayListener() {
				public void onSuccess() {
					results.add("success");
				}

				public void onFaile() {
					results.add("faile");
				}
			});
			ShadowDialog.getLatestDialog().findViewById(R.id.tv_alipay).performClick();
			ShellHost.await(() -> results.size() == n && host.bodies("/track").size() == 1);
		}
		// The paid flag is static, so it is reset to keep it out of other tests.
		PayTask.setPaid(false);
		assertEquals(Arrays.asList("success", "faile", "faile"), results);
		assertEquals("6 aliPay", host.field("/track", "amount") + " " + host.field("/track", "paytype"));
	}
}
