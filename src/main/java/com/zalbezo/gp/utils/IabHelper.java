/*
 * Every call after startSetup uses the service binder that setup sets when the connection is made.
 * The query and consume calls run the blocking binder calls on new threads. launchPurchaseFlow
 * stores its listener until the host activity passes the purchase screen's result to
 * handleActivityResult. Purchases are accepted only when their RSA signature verifies against the
 * base64 key given to the constructor. dispose unbinds and drops the pending listener.
 */
package com.zalbezo.gp.utils;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.util.Base64;

import com.android.vending.billing.IInAppBillingService;

import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;

/**
 * Google Play in-app billing v3 over IInAppBillingService: setup, owned purchases, the purchase
 * flow and its activity result, consume and dispose. Asynchronous results reach the listeners on
 * the main thread.
 */
public class IabHelper {
	/**
	 * Codes 0 and 3 come from the billing service; the negative codes are this helper's own. Both
	 * kinds travel in IabResult.
	 */
	public static final int BILLING_RESPONSE_RESULT_OK = 0;
	public static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;
	public static final int IABHELPER_REMOTE_EXCEPTION = -1001;
	public static final int IABHELPER_BAD_RESPONSE = -1002;
	public static final int IABHELPER_VERIFICATION_FAILED = -1003;
	public static final int IABHELPER_SEND_INTENT_FAILED = -1004;
	public static final int IABHELPER_USER_CANCELLED = -1005;
	public static final int IABHELPER_UNKNOWN_PURCHASE_RESPONSE = -1006;
	public static final int IABHELPER_UNKNOWN_ERROR = -1008;

	public static final String ITEM_TYPE_INAPP = "inapp";
	/**
	 * These are the Bundle and Intent keys of the billing v3 responses read below.
	 */
	public static final String RESPONSE_CODE = "RESPONSE_CODE";
	public static final String RESPONSE_BUY_INTENT = "BUY_INTENT";
	public static final String RESPONSE_INAPP_PURCHASE_DATA = "INAPP_PURCHASE_DATA";
	public static final String RESPONSE_INAPP_SIGNATURE = "INAPP_DATA_SIGNATURE";
	public static final String RESPONSE_INAPP_PURCHASE_DATA_LIST = "INAPP_PURCHASE_DATA_LIST";
	public static final String RESPONSE_INAPP_SIGNATURE_LIST = "INAPP_DATA_SIGNATURE_LIST";
	public static final String INAPP_CONTINUATION_TOKEN = "INAPP_CONTINUATION_TOKEN";

	public interface OnIabSetupFinishedListener {
		void onIabSetupFinished(IabResult result);
	}

	public interface QueryInventoryFinishedListener {
		void onQueryInventoryFinished(IabResult result, Inventory inventory);
	}

	public interface OnIabPurchaseFinishedListener {
		void onIabPurchaseFinished(IabResult result, Purchase purchase);
	}

	public interface OnConsumeFinishedListener {
		void onConsumeFinished(Purchase purchase, IabResult result);
	}

	/**
	 * This is kept as the application context, so the binding is not tied to one activity.
	 */
	private Context context;
	private final String signatureBase64;
	private final Handler main = new Handler(Looper.getMainLooper());
	private IInAppBillingService service;
	private ServiceConnection connection;
	/**
	 * launchPurchaseFlow stores this so handleActivityResult can ignore results for other
	 * requests.
	 */
	private int requestCode;
	/**
	 * This is the pending purchase listener. It is cleared when the result is handled or on
	 * dispose, so one result reaches it at most once.
	 */
	private OnIabPurchaseFinishedListener purchaseListener;

	public IabHelper(Context context, String base64PublicKey) {
		this.context = context.getApplicationContext();
		this.signatureBase64 = base64PublicKey;
	}

	public void startSetup(final OnIabSetupFinishedListener listener) {
		connection = new ServiceConnection() {
			@Override
			public void onServiceConnected(ComponentName name, IBinder binder) {
				service = IInAppBillingService.Stub.asInterface(binder);
				IabResult result;
				try {
					// The check asks about API version 3 with the inapp type; a non-zero answer
					// becomes the result code, with the not-supported message.
					int response = service.isBillingSupported(3, context.getPackageName(), ITEM_TYPE_INAPP);
					result = new IabResult(response, response == BILLING_RESPONSE_RESULT_OK ? "Setup successful"
							: "In-app billing v3 is not supported");
				} catch (Exception e) {
					result = new IabResult(IABHELPER_REMOTE_EXCEPTION, "Error checking for billing v3 support: " + e);
				}
				// The system calls ServiceConnection methods on the main thread, so the setup
				// listener runs there.
				listener.onIabSetupFinished(result);
			}

			@Override
			public void onServiceDisconnected(ComponentName name) {
				// Only the binder is dropped; the connection stays registered so the system may
				// reconnect it.
				service = null;
			}
		};
		Intent intent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
		intent.setPackage("com.android.vending");
		// setPackage limits the bind to the Play Store app. When the bind cannot start, setup
		// fails at once with code 3 and there is nothing to unbind.
		if (!context.bindService(intent, connection, Context.BIND_AUTO_CREATE)) {
			connection = null;
			listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE,
					"Billing service unavailable on device"));
		}
	}

	public IInAppBillingService getService() {
		return service;
	}

	public void dispose() {
		if (connection != null) {
			// Unbinding only when bound avoids the IllegalArgumentException that unbindService
			// throws for an unknown connection.
			context.unbindService(connection);
		}
		connection = null;
		service = null;
		purchaseListener = null;
	}

	public void queryInventoryAsync(final QueryInventoryFinishedListener listener) {
		new Thread(new Runnable() {
			public void run() {
				final Inventory inventory = new Inventory();
				IabResult result;
				try {
					// Any exception becomes a remote-exception result; the listener still receives
					// the inventory filled up to that point.
					result = queryPurchases(inventory);
				} catch (Exception e) {
					result = new IabResult(IABHELPER_REMOTE_EXCEPTION, "Error refreshing inventory: " + e);
				}
				final IabResult r = result;
				main.post(new Runnable() {
					public void run() {
						listener.onQueryInventoryFinished(r, inventory);
					}
				});
			}
		}).start();
	}

	private IabResult queryPurchases(Inventory inventory) throws Exception {
		String token = null;
		// Each getPurchases call returns one page and a continuation token, which is fed back
		// until it is null or empty.
		do {
			Bundle owned = service.getPurchases(3, context.getPackageName(), ITEM_TYPE_INAPP, token);
			int response = getResponseCode(owned);
			if (response != BILLING_RESPONSE_RESULT_OK) {
				return new IabResult(response, "Error refreshing inventory");
			}
			ArrayList<String> data = owned.getStringArrayList(RESPONSE_INAPP_PURCHASE_DATA_LIST);
			ArrayList<String> signatures = owned.getStringArrayList(RESPONSE_INAPP_SIGNATURE_LIST);
			for (int i = 0; data != null && i < data.size(); i++) {
				// One bad signature ends the whole query with a verification error; purchases
				// added before it stay in the inventory.
				if (!verifyPurchase(data.get(i), signatures.get(i))) {
					return new IabResult(IABHELPER_VERIFICATION_FAILED, "Purchase signature verification failed");
				}
				inventory.addPurchase(new Purchase(data.get(i), signatures.get(i)));
			}
			token = owned.getString(INAPP_CONTINUATION_TOKEN);
		} while (token != null && token.length() > 0);
		return new IabResult(BILLING_RESPONSE_RESULT_OK, "Inventory refresh successful");
	}

	public void launchPurchaseFlow(Activity act, String sku, int requestCode, OnIabPurchaseFinishedListener listener) {
		// This overload sends an empty developer payload.
		launchPurchaseFlow(act, sku, requestCode, listener, "");
	}

	public void launchPurchaseFlow(Activity act, String sku, int requestCode, OnIabPurchaseFinishedListener listener,
			String extraData) {
		IabResult result;
		try {
			Bundle buyIntentBundle = service.getBuyIntent(3, context.getPackageName(), sku, ITEM_TYPE_INAPP, extraData);
			int response = getResponseCode(buyIntentBundle);
			if (response != BILLING_RESPONSE_RESULT_OK) {
				listener.onIabPurchaseFinished(new IabResult(response, "Unable to buy item"), null);
				return;
			}
			PendingIntent pendingIntent = buyIntentBundle.getParcelable(RESPONSE_BUY_INTENT);
			// The request code and listener are stored only after a buy intent exists, so an early
			// failure leaves an earlier pending purchase untouched.
			this.requestCode = requestCode;
			this.purchaseListener = listener;
			act.startIntentSenderForResult(pendingIntent.getIntentSender(), requestCode, new Intent(), 0, 0, 0);
			return;
		} catch (Exception e) {
			result = new IabResult(IABHELPER_SEND_INTENT_FAILED, "Failed to send intent: " + e);
		}
		// This is reached only when getBuyIntent or sending the intent throws, since the response
		// paths above have already returned.
		listener.onIabPurchaseFinished(result, null);
	}

	/**
	 * Handles the result of the purchase flow; returns false for another request code.
	 */
	public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
		// A different request code, or no pending purchase, returns false so the caller can handle
		// the result itself.
		if (requestCode != this.requestCode || purchaseListener == null) {
			return false;
		}
		OnIabPurchaseFinishedListener listener = purchaseListener;
		// The listener is cleared before any callback, so a repeated result with the same code is
		// not delivered twice.
		purchaseListener = null;
		if (data == null) {
			listener.onIabPurchaseFinished(new IabResult(IABHELPER_BAD_RESPONSE, "Null data in IAB result"), null);
			return true;
		}
		// A missing RESPONSE_CODE counts as OK, as getResponseCode shows.
		int response = getResponseCode(data.getExtras());
		String purchaseData = data.getStringExtra(RESPONSE_INAPP_PURCHASE_DATA);
		String signature = data.getStringExtra(RESPONSE_INAPP_SIGNATURE);
		if (resultCode == Activity.RESULT_OK && response == BILLING_RESPONSE_RESULT_OK) {
			if (purchaseData == null || signature == null) {
				listener.onIabPurchaseFinished(new IabResult(IABHELPER_UNKNOWN_ERROR, "IAB returned null purchase data"),
						null);
			} else if (!verifyPurchase(purchaseData, signature)) {
				listener.onIabPurchaseFinished(new IabResult(IABHELPER_VERIFICATION_FAILED,
						"Signature verification failed"), null);
			} else {
				try {
					listener.onIabPurchaseFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Success"),
							new Purchase(purchaseData, signature));
				} catch (Exception e) {
					listener.onIabPurchaseFinished(new IabResult(IABHELPER_BAD_RESPONSE, "Failed to parse purchase data"),
							null);
				}
			}
		} else if (resultCode == Activity.RESULT_OK) {
			// RESULT_OK with a non-OK billing code passes that code on unchanged.
			listener.onIabPurchaseFinished(new IabResult(response, "Problem purchashing item"), null);
		} else if (resultCode == Activity.RESULT_CANCELED) {
			// A cancel is reported as IABHELPER_USER_CANCELLED whatever billing code the data
			// carries.
			listener.onIabPurchaseFinished(new IabResult(IABHELPER_USER_CANCELLED, "User canceled"), null);
		} else {
			listener.onIabPurchaseFinished(new IabResult(IABHELPER_UNKNOWN_PURCHASE_RESPONSE, "Unknown purchase response"),
					null);
		}
		return true;
	}

	public void consumeAsync(final Purchase purchase, final OnConsumeFinishedListener listener) {
		new Thread(new Runnable() {
			public void run() {
				IabResult result;
				try {
					// The purchase is consumed through its token; only an OK response gives the
					// success message.
					int response = service.consumePurchase(3, context.getPackageName(), purchase.getToken());
					result = new IabResult(response, response == BILLING_RESPONSE_RESULT_OK ? "Successful consume of sku "
							+ purchase.getSku() : "Error consuming sku " + purchase.getSku());
				} catch (Exception e) {
					result = new IabResult(IABHELPER_REMOTE_EXCEPTION, "Remote exception while consuming: " + e);
				}
				final IabResult r = result;
				main.post(new Runnable() {
					public void run() {
						listener.onConsumeFinished(purchase, r);
					}
				});
			}
		}).start();
	}

	private static int getResponseCode(Bundle b) {
		Object o = b == null ? null : b.get(RESPONSE_CODE);
		// An absent code means OK. A Long is narrowed to int, and any type other than Long or
		// Integer throws ClassCastException.
		if (o == null) {
			return BILLING_RESPONSE_RESULT_OK;
		}
		return o instanceof Long ? (int) ((Long) o).longValue() : (Integer) o;
	}

	/**
	 * Checks the purchase data's SHA1withRSA signature against the app's public key.
	 */
	private boolean verifyPurchase(String data, String signature) {
		try {
			// The key is decoded and parsed on every call. Any failure, such as a malformed key or
			// signature, returns false, so the purchase is rejected.
			PublicKey key = KeyFactory.getInstance("RSA").generatePublic(
					new X509EncodedKeySpec(Base64.decode(signatureBase64, Base64.DEFAULT)));
			Signature sig = Signature.getInstance("SHA1withRSA");
			sig.initVerify(key);
			// The signature covers the purchase JSON text as UTF-8 bytes, exactly as received.
			sig.update(data.getBytes("UTF-8"));
			return sig.verify(Base64.decode(signature, Base64.DEFAULT));
		} catch (Exception e) {
			LogUtil.e("verifyPurchase: " + e);
			return false;
		}
	}
}
