/*
 * Runs Google Play purchases end to end. Play is a billing binder implemented in the test and
 * bound for the vending package. An RSA key is generated, and its public half is set as the SDK's
 * Play key so that data signed in the test verifies. ShellHost's server answers /check, /deliver
 * and /track. Each test buys through the pay dialog, then checks the pay_order rows, the consumed
 * tokens, the posted bodies and the toasts.
 */
package com.dalrevel.hero.eyou.en;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.database.DatabaseUtils;
import android.os.Bundle;
import android.os.Looper;
import android.util.Base64;

import com.android.vending.billing.IInAppBillingService;
import com.zalbezo.daxy.ex.R;
import com.zalbezo.gp.EyouGmPay;
import com.zalbezo.gp.EyouSDK;
import com.zalbezo.gp.db.DatabaseManager;
import com.zalbezo.gp.utils.AESEncode;
import com.zalbezo.gp.utils.ZalbeZoUtil;

import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShellHost.ShadowZjEyouSDK.class)
public class PlayTest {
	private ShellHost host;
	private HeroActivity activity;
	/**
	 * One binder serves every bind, so its owned lists and consumed tokens build up across all
	 * purchases within a test.
	 */
	private final Play play = new Play();
	/**
	 * Generated anew by startWithPlay; sign uses its private half.
	 */
	private KeyPair key;

	/** Google Play's billing service, as the test's own stand-in. */
	static class Play extends IInAppBillingService.Stub {
		/**
		 * owned and signatures are parallel lists returned by getPurchases: entry i of signatures
		 * must sign entry i of owned.
		 */
		final ArrayList<String> owned = new ArrayList<>(), signatures = new ArrayList<>();
		final List<String> consumed = new ArrayList<>();
		/**
		 * The first two getSkuDetails calls answer with a nonzero response code and later calls
		 * with 0, so getPrice has to retry at least twice to succeed.
		 */
		int skuFailures = 2;

		public int isBillingSupported(int v, String p, String t) {
			return 0;
		}

		public Bundle getSkuDetails(int v, String p, String t, Bundle skus) {
			Bundle b = new Bundle();
			// Post-decrement: starting from 2 the answers are failure, failure, then success,
			// because 2 > 0, 1 > 0 and 0 > 0 is false.
			b.putInt("RESPONSE_CODE", skuFailures-- > 0 ? 6 : 0);
			ArrayList<String> details = new ArrayList<>();
			for (String sku : skus.getStringArrayList("ITEM_ID_LIST")) {
				// Each detail is a minimal JSON naming only the product id; getPrice hands these
				// strings back unchanged.
				details.add("{\"productId\":\"" + sku + "\"}");
			}
			b.putStringArrayList("DETAILS_LIST", details);
			return b;
		}

		public Bundle getBuyIntent(int v, String p, String sku, String t, String payload) {
			Bundle b = new Bundle();
			// The pending intent is never fired. The test answers the purchase itself through
			// onActivityResult.
			b.putParcelable("BUY_INTENT", PendingIntent.getActivity(RuntimeEnvironment.getApplication(), 0,
					new Intent("buy"), PendingIntent.FLAG_IMMUTABLE));
			return b;
		}

		public Bundle getPurchases(int v, String p, String t, String token) {
			Bundle b = new Bundle();
			b.putStringArrayList("INAPP_PURCHASE_DATA_LIST", owned);
			b.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", signatures);
			return b;
		}

		public int consumePurchase(int v, String p, String token) {
			// Records each consumed token and always reports success, so consumption can be
			// asserted by token and by order.
			consumed.add(token);
			return 0;
		}
	}

	/**
	 * ShellHost comes first, so the database singleton and the URLs are reset before the activity
	 * builds. The public key and the billing binding must be in place before setup because billing
	 * is set up at launch, and the final idle lets binding and setup finish.
	 */
	private void startWithPlay() throws Exception {
		host = new ShellHost();
		KeyPairGenerator g = KeyPairGenerator.getInstance("RSA");
		g.initialize(1024);
		key = g.generateKeyPair();
		// NO_WRAP keeps the key as a single Base64 line.
		ZalbeZoUtil.getInstance().base64EncodedPublicKey = Base64.encodeToString(key.getPublic().getEncoded(),
				Base64.NO_WRAP);
		PackageInfo vending = new PackageInfo();
		vending.packageName = "com.android.vending";
		// Installing the vending package and mapping its bind intent to play makes the SDK's
		// bindService connect to this binder.
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(vending);
		Intent bind = new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage(vending.packageName);
		shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(bind,
				new ComponentName(vending.packageName, "Billing"), play);
		activity = Robolectric.buildActivity(HeroActivity.class).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * For order "o1" this gives orderId "GPA.o1" and token "tok-o1", the values the assertions
	 * look for in /check, Orderinfo and the consumed list.
	 */
	private String data(String order) {
		return "{\"orderId\":\"GPA." + order + "\",\"productId\":\"gem60\",\"purchaseState\":0,"
				+ "\"developerPayload\":\"\",\"purchaseToken\":\"tok-" + order + "\"}";
	}

	/**
	 * SHA1withRSA over the UTF-8 bytes, returned as single-line Base64, which is the form the
	 * purchase result carries.
	 */
	private String sign(String data) throws Exception {
		Signature s = Signature.getInstance("SHA1withRSA");
		s.initSign(key.getPrivate());
		s.update(data.getBytes("UTF-8"));
		return Base64.encodeToString(s.sign(), Base64.NO_WRAP);
	}

	/** Opens the pay dialog through EyouSDK.googlePay and taps Google Play. */
	private Dialog choosePlay(String order) {
		// Arguments map to Orderinfo below: server s1 becomes ServerId, role r1 becomes Uid, u1
		// becomes Lnid, Gem becomes Product, 6 becomes Amount, the order becomes Coorderid, gem60
		// becomes Sku and "ext" becomes Ctext.
		EyouSDK.getInstance().googlePay(activity, "s1", "r1", "u1", "Gem", "6", order, "gem60", "ext");
		Dialog dialog = ShadowDialog.getLatestDialog();
		dialog.findViewById(R.id.tv_googlepay).performClick();
		return dialog;
	}

	/** Buys through Play's purchase screen, which answers with the given result. */
	private Dialog buy(String order, int resultCode, String signature) throws Exception {
		// Remembers the last intent-sender request, so the wait ends only once this purchase has
		// launched Play's screen.
		Object before = shadowOf(activity).getLastIntentSenderRequest();
		Dialog dialog = choosePlay(order);
		ShellHost.await(() -> shadowOf(activity).getLastIntentSenderRequest() != before);
		// The order is stored before Play answers, so exactly one pay_order row exists while the
		// purchase is in flight.
		assertEquals(1, rows());
		Intent result = new Intent().putExtra("RESPONSE_CODE", 0).putExtra("INAPP_PURCHASE_DATA", data(order))
				.putExtra("INAPP_DATA_SIGNATURE", signature == null ? sign(data(order)) : signature);
		// Feeds Play's answer back to the activity under request code 10001, with RESPONSE_CODE 0
		// and either the given signature or one that matches the data.
		activity.onActivityResult(10001, resultCode, result);
		return dialog;
	}

	/**
	 * Closes the database again after each count, so polling this inside await does not leave it
	 * open.
	 */
	private long rows() {
		long n = DatabaseUtils.queryNumEntries(DatabaseManager.getInstance().openDatabase(), "pay_order");
		DatabaseManager.getInstance().closeDatabase();
		return n;
	}

	/**
	 * Decrypts the last Orderinfo posted to /deliver back into its sorted "key=value" text.
	 */
	private String orderinfo() throws Exception {
		return new AESEncode().decrypt(host.field("/deliver", "Orderinfo"));
	}

	/**
	 * With /check status 1 and /deliver Status 1, the order is checked using Play's exact data and
	 * signature, then delivered, consumed, removed from pay_order and tracked once. The dialog
	 * closes and a success toast shows.
	 */
	@Test
	public void paidAndConfirmedIsDeliveredConsumedAndForgotten() throws Exception {
		startWithPlay();
		host.answers.put("/check", "{\"status\":\"1\"}");
		host.answers.put("/deliver", "{\"Status\":\"1\"}");
		Dialog dialog = buy("o1", Activity.RESULT_OK, null);
		ShellHost.await(() -> play.consumed.size() == 1 && rows() == 0 && host.bodies("/track").size() == 1);
		assertEquals(data("o1"), host.field("/check", "data"));
		assertEquals(sign(data("o1")), host.field("/check", "signture"));
		// Keys appear in sorted order because spliceParam sorts them. Client_id is GAME_ID 1, Coin
		// is CURRENCY_CODE USD, Gorid is Play's order id, Coorderid is the game's order id, and
		// Isfix is 0 for a fresh purchase.
		assertTrue(orderinfo().matches(".*Amount=6&Client_id=1&Coin=USD&Coorderid=o1&Ctext=ext&Gorid=GPA.o1&Isfix=0"
				+ "&Lnid=u1&Mode=1&Product=Gem&ServerId=s1&Sku=gem60&Success=1&Uid=r1"));
		assertEquals(activity.getString(R.string.successful_recharge), ShadowToast.getTextOfLatestToast());
		assertEquals(Arrays.asList("tok-o1"), play.consumed);
		assertFalse(dialog.isShowing());
	}

	/**
	 * Four purchases share one binder. o1 is refused by /check, so it is consumed without delivery
	 * and its row dropped. o2 is cancelled, so no row is left. o3 gets a /deliver 409 and is still
	 * consumed and dropped. o4 has a signature over other data, so it fails locally with -1003.
	 */
	@Test
	public void checkRefusalCancelConflictAndBadSignature() throws Exception {
		startWithPlay();
		host.answers.put("/check", "{\"status\":\"0\"}");
		buy("o1", Activity.RESULT_OK, null);
		ShellHost.await(() -> play.consumed.size() == 1 && rows() == 0);
		assertTrue(host.bodies("/deliver").isEmpty());

		buy("o2", Activity.RESULT_CANCELED, null);
		ShellHost.await(() -> rows() == 0);

		host.answers.put("/check", "{\"status\":\"1\"}");
		host.answers.put("/deliver", "{\"Status\":\"0\",\"Code\":\"409\"}");
		buy("o3", Activity.RESULT_OK, null);
		ShellHost.await(() -> play.consumed.size() == 2 && rows() == 0);
		assertEquals("tok-o3", play.consumed.get(1));

		buy("o4", Activity.RESULT_OK, sign("other data"));
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(ShadowToast.getTextOfLatestToast().contains("-1003"));
		// Only o1 and o3 were checked: o2 was cancelled, and o4 stopped at verification before any
		// request was made.
		assertEquals(2, host.bodies("/check").size());
		// o4's stored row stays, since nothing after the failed verification removes it.
		assertEquals(1, rows());
	}

	/**
	 * o5 passes /check, but /deliver has no answer, so a network-error toast shows. Play then
	 * lists o5 as owned, and choosing Play for o6 finds it, resends it, clears pay_order and shows
	 * the unconsumed-order toast.
	 */
	@Test
	public void unconsumedPurchaseIsResentAndForgotten() throws Exception {
		startWithPlay();
		host.answers.put("/check", "{\"status\":\"1\"}");
		buy("o5", Activity.RESULT_OK, null);
		ShellHost.await(() -> ShadowToast.showedToast(activity.getString(R.string.request_network_error)));
		play.owned.add(data("o5"));
		play.signatures.add(sign(data("o5")));
		host.answers.put("/deliver", "{\"Status\":\"1\"}");
		choosePlay("o6");
		ShellHost.await(() -> rows() == 0);
		assertEquals(activity.getString(R.string.you_have_noconsume_order), ShadowToast.getTextOfLatestToast());
		assertEquals(4, host.bodies("/deliver").size());
		// Isfix=1 marks the resent order, against 0 for a direct delivery.
		assertTrue(orderinfo().matches(".*Coorderid=o5.*Gorid=GPA.o5&Isfix=1.*"));
	}

	/**
	 * The listener's result is asserted without idling the looper, so getPrice must call it before
	 * returning, after two failed queries. The details come back in request order and queryFaile
	 * is never reached.
	 */
	@Test
	public void getPriceRetriesAndReturnsPlayDetails() throws Exception {
		startWithPlay();
		EyouGmPay pay = new EyouGmPay(activity);
		shadowOf(Looper.getMainLooper()).idle();
		List<String> got = new ArrayList<>();
		pay.getPrice(new ArrayList<>(Arrays.asList("gem60", "gem120")), new EyouGmPay.OnQueryPricesListener() {
			public void querySuccess(ArrayList<String> itemPrices) {
				got.addAll(itemPrices);
			}

			public void queryFaile() {
				got.add("failed");
			}
		});
		assertEquals(Arrays.asList("{\"productId\":\"gem60\"}", "{\"productId\":\"gem120\"}"), got);
	}

	/**
	 * Without the vending package, launch only shows the missing-Play toast. Choosing Play then
	 * only shows the initialisation-failure toast: no request reaches the server and no purchase
	 * screen is launched.
	 */
	@Test
	public void withoutPlayStoreOnlyTheTwoToasts() throws Exception {
		host = new ShellHost();
		activity = Robolectric.buildActivity(HeroActivity.class).setup().get();
		assertEquals(activity.getString(R.string.the_device_is_not_installed_google_play_store),
				ShadowToast.getTextOfLatestToast());
		choosePlay("o7");
		assertEquals(activity.getString(R.string.google_play_initialization_failure), ShadowToast.getTextOfLatestToast());
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(host.requests.isEmpty());
		assertNull(shadowOf(activity).getLastIntentSenderRequest());
	}
}
