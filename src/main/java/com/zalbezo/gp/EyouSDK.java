/*
 * Gives the game one entry point whose calls depend on order. sdkInitialize must run first: it
 * builds the EyouGmPay that googlePay hands to PayDialog and that onDestroy and onActivityResult
 * forward to. Login keeps the uid and an auto-login flag in shared preferences.
 * initEyouServiceInfo starts EYOUService, which stores the four switches that the boolean getters
 * read back; each reads false until the service has stored it.
 */
package com.zalbezo.gp;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;

import com.zalbezo.gp.listener.OnFBListener;
import com.zalbezo.gp.listener.OnLoginListener;
import com.zalbezo.gp.service.EYOUService;
import com.zalbezo.gp.ui.PayDialog;
import com.zalbezo.gp.utils.EyouCallBack;
import com.zalbezo.gp.utils.EyouHttpUtil;
import com.zalbezo.gp.utils.LogUtil;
import com.zalbezo.gp.utils.SharedPreferencesUtils;
import com.zalbezo.gp.utils.ZalbeZoUtil;

import java.util.HashMap;

import okhttp3.Call;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The SDK's entry: account login, the role's server switches, the Facebook and more-pay pages, and
 * payment through PayDialog.
 */
public class EyouSDK {
	/**
	 * This is null until sdkInitialize runs, and getInstance returns it unchanged.
	 */
	private static EyouSDK instance;
	private final EyouGmPay gmPay;

	private EyouSDK(Activity activity) {
		gmPay = new EyouGmPay(activity);
	}

	public static void sdkInitialize(Activity activity) {
		// Each call builds a new instance and a new EyouGmPay for the given activity, replacing
		// the previous ones.
		instance = new EyouSDK(activity);
	}

	public static EyouSDK getInstance() {
		return instance;
	}

	/**
	 * Succeeds at once with the kept uid when auto-login is on; otherwise asks the login server.
	 */
	public void login(final Activity activity, final OnLoginListener listener) {
		// The default is an empty string, so a uid that was never stored has length 0 and falls
		// through to the server request.
		String uid = (String) SharedPreferencesUtils.getParam(activity, "uid", "");
		if ((Boolean) SharedPreferencesUtils.getParam(activity, "auto_login", false) && uid.length() > 0) {
			listener.onLoginSuccessful(uid);
			return;
		}
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("gameid", ZalbeZoUtil.getInstance().GAME_ID);
		// The device is identified by Settings.Secure.ANDROID_ID, sent as device_id.
		params.put("device_id", Settings.Secure.getString(activity.getContentResolver(), Settings.Secure.ANDROID_ID));
		EyouHttpUtil.post(ZalbeZoUtil.getInstance().LOGIN_URL, params, new EyouCallBack() {
			@Override
			public void onResponse(String response, int id) {
				try {
					JSONObject jo = new JSONObject(response);
					String uid = jo.optString("uid");
					// A Status of "1" that comes with an empty uid still counts as a failure and
					// is reported with the server's msg field, which may itself be empty.
					if ("1".equals(jo.optString("Status")) && uid.length() > 0) {
						SharedPreferencesUtils.setParam(activity, "uid", uid);
						// Storing the uid and turning auto-login on makes the next login call
						// succeed locally, without a request.
						setAutoLoginStauts(activity, true);
						listener.onLoginSuccessful(uid);
					} else {
						listener.onLoginFailed(jo.optString("msg"));
					}
				} catch (JSONException e) {
					listener.onLoginFailed(e.toString());
				}
			}

			@Override
			public void onError(Call call, Exception e, int id) {
				listener.onLoginFailed(e.toString());
			}
		});
	}

	/**
	 * Setting false makes the next login ask the server again; the stored uid is left in place.
	 */
	public void setAutoLoginStauts(Context context, boolean auto) {
		SharedPreferencesUtils.setParam(context, "auto_login", auto);
	}

	public void initEyouServiceInfo(Activity activity, String serverId, String roleId, String uid) {
		Intent intent = new Intent(activity, EYOUService.class);
		intent.putExtra("server_id", serverId);
		intent.putExtra("role_id", roleId);
		intent.putExtra("uid", uid);
		activity.startService(intent);
	}

	public boolean isShowFbButton(Context context) {
		// Indexes 0 to 3 of EYOUService.SWITCHES are fb_button, fb_effect, twd_currency and
		// more_pay. Each getter reads the boolean the service stored there and defaults to false.
		return (Boolean) SharedPreferencesUtils.getParam(context, EYOUService.SWITCHES[0], false);
	}

	public boolean isShowFbEffect(Context context) {
		return (Boolean) SharedPreferencesUtils.getParam(context, EYOUService.SWITCHES[1], false);
	}

	public boolean isTWDCurrency(Context context) {
		return (Boolean) SharedPreferencesUtils.getParam(context, EYOUService.SWITCHES[2], false);
	}

	public boolean isShowMorePay(Context context) {
		return (Boolean) SharedPreferencesUtils.getParam(context, EYOUService.SWITCHES[3], false);
	}

	public void getFacebookQuantity(Activity activity, String serverId, String roleId, String uid,
			final OnFBListener listener) {
		EyouHttpUtil.post(ZalbeZoUtil.getInstance().FB_QUANTITY, roleParams(serverId, roleId, uid), new EyouCallBack() {
			@Override
			public void onResponse(String response, int id) {
				try {
					// A missing count field gives 0. A body that is not JSON, or a network error,
					// is only logged, and the listener is never called on those paths.
					listener.FbCountCallBack(new JSONObject(response).optInt("count"));
				} catch (JSONException e) {
					LogUtil.e("getFacebookQuantity: " + e);
				}
			}

			@Override
			public void onError(Call call, Exception e, int id) {
				LogUtil.e("getFacebookQuantity: " + e);
			}
		});
	}

	public void startForGift(Activity activity, String serverId, String roleId, String uid) {
		openPage(activity, ZalbeZoUtil.getInstance().FB_GIFT, serverId, roleId, uid);
	}

	public void morePay(Activity activity, String serverId, String roleId, String uid, String ext) {
		openPage(activity, ZalbeZoUtil.getInstance().MORE_PAY, serverId, roleId, uid);
	}

	public void googlePay(Activity activity, String serverId, String roleId, String uid, String productName,
			String price, String cpOrderId, String sku, String ext) {
		// The whole call is building the dialog, which is given the shared gmPay.
		new PayDialog(activity, serverId, roleId, uid, productName, price, cpOrderId, sku, ext, gmPay);
	}

	public void onDestroy() {
		gmPay.onDestroy();
	}

	/**
	 * Activity results reach gmPay only if the host activity forwards them here.
	 */
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		gmPay.onActivityResult(requestCode, resultCode, data);
	}

	private static HashMap<String, String> roleParams(String serverId, String roleId, String uid) {
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("gameid", ZalbeZoUtil.getInstance().GAME_ID);
		params.put("serverid", serverId);
		params.put("roleid", roleId);
		params.put("uid", uid);
		return params;
	}

	private static void openPage(Activity activity, String url, String serverId, String roleId, String uid) {
		// The four parameters are appended to any query the configured URL already has; for
		// example a base ending in ?a=1 keeps a=1 and gains server_id, role_id, uid and gameid.
		Uri uri = Uri.parse(url).buildUpon().appendQueryParameter("server_id", serverId)
				.appendQueryParameter("role_id", roleId).appendQueryParameter("uid", uid)
				.appendQueryParameter("gameid", ZalbeZoUtil.getInstance().GAME_ID).build();
		// ACTION_VIEW lets the system choose the app that opens the page; if no app can handle it,
		// startActivity throws ActivityNotFoundException.
		activity.startActivity(new Intent(Intent.ACTION_VIEW, uri));
	}
}
