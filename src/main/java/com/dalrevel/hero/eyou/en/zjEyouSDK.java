/*
 * Bridges the game's native code and the EyouSDK login, payment and Facebook features. Public
 * entry points wrap each request in a Message and send it to mainThreadHandler, whose switch makes
 * the SDK call; results come back through runOnGLThread into the native completion methods. init
 * must run before any entry point, because it sets the activity and creates the handler. A
 * successful login stores Sdkuid, which the Facebook, more-pay, purchase and roleLoaded calls then
 * pass to the SDK.
 */
package com.dalrevel.hero.eyou.en;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Base64;

import com.zalbezo.gp.EyouGmPay;
import com.zalbezo.gp.EyouSDK;
import com.zalbezo.gp.listener.OnFBListener;
import com.zalbezo.gp.listener.OnLoginListener;
import com.zalbezo.gp.service.EYOUService;
import com.zalbezo.gp.utils.LogUtil;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.UUID;

import org.cocos2dx.lib.Cocos2dxActivity;

public class zjEyouSDK {
	// 未初始化, 登陆失败
	public static final int LOGIN_ERROR_CODE_INITIALIZE_FAILED = -1;
	// 需要做session校验的登陆protocol
	public static final int LOGIN_ERROR_CODE_NEED_VERIFY_SESSION_UID = 1;
	// 登陆错误code
	public static final int LOGIN_ERROR_CODE_FAILED = -2;
	// 没有错误
	public static final int LOGIN_ERROR_CODE_NO_ERROR = 0;
	// 未登陆，购买失败
	public static final int PURCHASE_ERROR_CODE_NOT_LOGIN = -1;
	public static final int PURCHASE_ERROR_CODE_ORDER_EXCEPTION = -2;
	// 购买失败
	public static final int PURCHASE_ERROR_CODE_PURCHASE_FAILED = -3;
	// 没有错误
	public static final int PURCHASE_ERROR_CODE_NO_ERROR = 0;
	/**
	 * Message ids that pair each public entry point with its case in the handler's switch; the
	 * values must stay distinct.
	 */
	private static final int MESSAGE_ID_GAME_OPEN_LOGIN_CENTER = 1;
	private static final int MESSAGE_ID_GAME_PURCHASE = 2;
	private static final int MESSAGE_ID_GAME_LOGOUT = 3;
	private static final int MESSAGE_ID_GAME_GET_FACEBOOK_Q = 4;
	private static final int MESSAGE_ID_GAME_FACEBOOK_START = 5;
	private static final int MESSAGE_ID_GAME_GET_MOREPAY_STATION_Q = 6;
	private static final int MESSAGE_ID_GAME_MOREPAY_START = 7;
	private static final String channel = "eyou";
	private static final String TAG = "EyouSDK";

	private static EyouGmPay pay = null;
	private static Handler mainThreadHandler;
	private static Cocos2dxActivity activity;
	/**
	 * Empty until the login listener succeeds; calls made before that pass an empty user id to the
	 * SDK.
	 */
	private static String Sdkuid = ""; // sdk 用户id
	private static String sProductID = "";
	private static int iPrice = 0; // 购买金额
	private static int fbQuantity = 0; // facebook 点赞

	/**
	 * While false, init tells the native side that the resource package is not prepared, before
	 * initializing the SDK.
	 */
	private static boolean mUseExtZipFile = false;
	private static OnLoginListener eyouLoginListener;

	public static void init(Cocos2dxActivity o) {
		activity = o;
		if (!mUseExtZipFile) {
			onResourcePackageNotPrepare();
		}
		EyouSDK.sdkInitialize(activity);
		eyouLoginListener = new OnLoginListener() {

			@Override
			public void onLoginSuccessful(String sdkUid) {
				LogUtil.d("sdkUid======" + sdkUid);
				Sdkuid = sdkUid;
				loginCenterComplete(LOGIN_ERROR_CODE_NO_ERROR, Sdkuid, "");
			}

			@Override
			public void onLoginFailed(String error) {
				loginCenterComplete(LOGIN_ERROR_CODE_FAILED, "", "");
			}
		};

		// Created without a Looper argument, so it handles messages on the thread that called
		// init.
		mainThreadHandler = new Handler() {
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				switch (msg.what) {

				case MESSAGE_ID_GAME_OPEN_LOGIN_CENTER:
					EyouSDK.getInstance().login(activity, eyouLoginListener);
					break;
				case MESSAGE_ID_GAME_LOGOUT:
					logutComplete();
					EyouSDK.getInstance().setAutoLoginStauts(activity, false);
					break;
				// Reports "0" when the like button is hidden, "1" when it is shown, and "2" when
				// it is shown with its effect; the effect flag is ignored while the button is
				// hidden.
				case MESSAGE_ID_GAME_GET_FACEBOOK_Q:
					boolean isShow = EyouSDK.getInstance().isShowFbButton(activity);
					boolean isEffect = EyouSDK.getInstance().isShowFbEffect(activity);
					String data = "0";
					if (isShow) {
						data = "1"; // 显示点赞按钮
						if (isEffect) {
							data = "2"; // 显示点赞特效
						}
					}
					facebookComplete(data);
					break;
				case MESSAGE_ID_GAME_FACEBOOK_START:
					EyouSDK.getInstance().startForGift(activity, msg.getData().getString("server_id"),
							msg.getData().getString("role_id"), Sdkuid);
					break;
				case MESSAGE_ID_GAME_GET_MOREPAY_STATION_Q:
					boolean isTWD = EyouSDK.getInstance().isTWDCurrency(activity);
					// Both flags are sent as 0 or 1.
					int currency = isTWD ? 1 : 0;
					boolean isOpen = EyouSDK.getInstance().isShowMorePay(activity);
					int iStation = isOpen ? 1 : 0;
					morepayComplete(iStation, currency);
					break;
				case MESSAGE_ID_GAME_MOREPAY_START:

					EyouSDK.getInstance().morePay(activity, msg.getData().getString("server_id"),
							msg.getData().getString("role_id"), Sdkuid, "");

					break;
				// The raw parameter string is parsed here, on the handler thread, rather than by
				// purchase.
				case MESSAGE_ID_GAME_PURCHASE: {
					String pId = msg.getData().getString("product_id");
					String parameters = msg.getData().getString("parameters");
					Bundle parameterBundle = parseParameters(parameters, "&", "=");

					StringBuilder ext = new StringBuilder();
					// Builds text such as "server_id:7;role_id:42;product_id:gem1;account_id:9"
					// and Base64-encodes it. A missing key appends the text null, and
					// Base64.DEFAULT wraps lines and ends with a newline.
					ext.append("server_id:").append(parameterBundle.getString("server_id"));
					ext.append(";role_id:").append(parameterBundle.getString("role_id"));
					ext.append(";product_id:").append(pId);
					ext.append(";account_id:").append(parameterBundle.getString("account_id"));
					String extInfo = ext.toString();
					extInfo = Base64.encodeToString(extInfo.getBytes(), Base64.DEFAULT);
					// A fresh random order id is made for every purchase request.
					String cpOrderId = UUID.randomUUID().toString();
					String productName = "";
					try {
						// If encoding fails, productName stays empty.
						productName = URLEncoder.encode(parameterBundle.getString("product_name"), "UTF-8");
						URLEncoder.encode(parameterBundle.getString("product_desc"), "UTF-8");
					} catch (UnsupportedEncodingException e1) {
						e1.printStackTrace();
					}
					String platform_names = parameterBundle.getString("platform_names");
					String platform_ids = parameterBundle.getString("platform_ids");
					String[] platformNames = parseStringArray(platform_names, ";");
					String[] platformIDs = parseStringArray(platform_ids, ";");
					// Uses the shorter array length so index i stays valid in both arrays: names
					// "eyou;other" with ids "3" scan only index 0.
					int iLen = platformNames.length;
					if (iLen > platformIDs.length)
						iLen = platformIDs.length;
					for (int i = 0; i < iLen; i++) {
						if (platformNames[i].equals("eyou")) {
							Integer.parseInt(platformIDs[i]);
							break;
						}
					}
					LogUtil.d("-----------zhifu");
					// The price string is passed through unparsed.
					EyouSDK.getInstance().googlePay(activity, parameterBundle.getString("server_id"),
							parameterBundle.getString("role_id"), Sdkuid, productName,
							parameterBundle.getString("price"), cpOrderId, pId, extInfo);

				}
					break;
				default:
					break;
				}
			}
		};
	}

	/**
	 * Null or empty input yields an empty array, so loops over it run zero times; otherwise "a;b"
	 * gives ["a","b"] under split's regex rules.
	 */
	private static String[] parseStringArray(String value, String split) {
		if (value == null || value.length() == 0)
			return new String[] {};

		return value.split(split);
	}

	/**
	 * Runs on the GL thread. On success, data is rebuilt as "openid=<uid>&accessToken=<data>", so
	 * uid 123 with an empty token becomes "openid=123&accessToken="; on failure, uid and data are
	 * passed as given.
	 */
	private static void loginCenterComplete(final int errorCode, final String uid, final String data) {
		activity.runOnGLThread(new Runnable() {
			@Override
			public void run() {
				if (errorCode == LOGIN_ERROR_CODE_NO_ERROR) {
					StringBuilder dataBuilder = new StringBuilder();
					dataBuilder.append("openid=").append(uid);
					dataBuilder.append("&accessToken=").append(data);

					onLoginCenterComplete(channel, errorCode, uid, dataBuilder.toString());
				} else {
					onLoginCenterComplete(channel, errorCode, uid, data);
				}

			}
		});
	}

	/**
	 * Each completion helper hops to the GL thread before calling its native method.
	 */
	public static void logutComplete() {
		activity.runOnGLThread(new Runnable() {
			public void run() {
				onLogoutComplete(channel);
			}
		});
	}

	public static void facebookComplete(final String data) {
		activity.runOnGLThread(new Runnable() {
			public void run() {
				onFacebookComplete(data);
			}
		});
	}

	public static void morepayComplete(final int station, final int currency) {
		activity.runOnGLThread(new Runnable() {
			public void run() {
				onMorePayComplete(station, currency);
			}
		});
	}

	private static void purchaseComplete(final int resultCode, final String productId, final String data) {
		activity.runOnGLThread(new Runnable() {
			@Override
			public void run() {
				onPurchaseComplete(resultCode, productId, data);
			}
		});
	}

	/**
	 * Splits like a query string: "server_id=7&role_id=42" gives those two keys. A key with no
	 * value stores "", a lone "=" pair is skipped, and getString on an absent key returns null.
	 * param must be non-null.
	 */
	public static Bundle parseParameters(String param, String split, String subSplit) {
		Bundle ret = new Bundle();

		String[] pairs = param.split(split);
		for (String pair : pairs) {
			String[] keyValue = pair.split(subSplit);
			if (keyValue.length < 1)
				continue;

			if (keyValue.length == 1) {
				ret.putString(keyValue[0], "");
			} else {
				ret.putString(keyValue[0], keyValue[1]);
			}
		}

		return ret;
	}

	/**
	 * Stops the SDK's background service each time the activity stops.
	 */
	public static void onStop() {
		activity.stopService(new Intent(activity, EYOUService.class));
	}

	public static void onDestroy() {
		if (pay != null) {
			pay.onDestroy();
		}
		EyouSDK.getInstance().onDestroy();
	}

	public static void onActivityResult(int requestCode, int resultCode, Intent data) {
		EyouSDK.getInstance().onActivityResult(requestCode, resultCode, data);
	}

	public static boolean isLogin() {
		return false;
	}

	/**
	 * 打开登录中心
	 */
	public static void loginCenter() {
		// Returns at once; the login screen opens when the handler runs, and the result arrives
		// later through onLoginCenterComplete.
		Message retMsg = new Message();
		retMsg.what = MESSAGE_ID_GAME_OPEN_LOGIN_CENTER;
		mainThreadHandler.sendMessage(retMsg);
	}

	/**
	 * 注销
	 */
	public static void logout() {
		Message retMsg = new Message();
		retMsg.what = MESSAGE_ID_GAME_LOGOUT;
		mainThreadHandler.sendMessage(retMsg);
	}

	/**
	 * 获取facebook点赞状态
	 */
	public static void getFacebookQuantity() {
		Message retMsg = new Message();
		retMsg.what = MESSAGE_ID_GAME_GET_FACEBOOK_Q;
		mainThreadHandler.sendMessage(retMsg);
	}

	/**
	 * facebook点赞开始
	 */
	public static void facebookStart(String parameters) {
		Message retMsg = new Message();
		retMsg.what = MESSAGE_ID_GAME_FACEBOOK_START;
		// Parsed here, so the handler reads server_id and role_id straight from the message data.
		Bundle bundle = parseParameters(parameters, "&", "=");
		retMsg.setData(bundle);
		mainThreadHandler.sendMessage(retMsg);
	}

	/**
	 * 获取morepay支付状态
	 */
	public static void getMorePayStation() {
		Message retMsg = new Message();
		retMsg.what = MESSAGE_ID_GAME_GET_MOREPAY_STATION_Q;
		mainThreadHandler.sendMessage(retMsg);
	}

	/**
	 * morepay支付开始
	 */
	public static void morepayStart(String parameters) {
		Message retMsg = new Message();
		retMsg.what = MESSAGE_ID_GAME_MOREPAY_START;
		Bundle bundle = parseParameters(parameters, "&", "=");
		retMsg.setData(bundle);
		mainThreadHandler.sendMessage(retMsg);
	}

	/**
	 * 角色加载完成
	 */
	public static void roleLoaded(String parameters) {
		// Unlike the other entry points, this calls the SDK directly on the calling thread instead
		// of through the handler.
		Bundle bundle = parseParameters(parameters, "&", "=");

		EyouSDK.getInstance().initEyouServiceInfo(activity, bundle.getString("server_id"), bundle.getString("role_id"),
				Sdkuid);
		EyouSDK.getInstance().getFacebookQuantity(activity, bundle.getString("server_id"), bundle.getString("role_id"),
				Sdkuid, new OnFBListener() {

					@Override
					public void FbCountCallBack(int quantity) {
						// Called by the SDK when the count is ready; the value is only stored.
						fbQuantity = quantity;
					}
				});
	}

	/**
	 * parameters: server_id=&role_id=&platform_names=&platform_ids=&product_name=&product_desc=&price=&account_id=
	 */
	public static void purchase(String channel, String productId, String parameters) {
		Message retMsg = new Message();

		// Stores the unparsed parameters; the handler parses them when it builds the order.
		retMsg.what = MESSAGE_ID_GAME_PURCHASE;
		Bundle bundle = new Bundle();

		bundle.putString("channel", channel);
		bundle.putString("product_id", productId);
		bundle.putString("parameters", parameters);

		retMsg.setData(bundle);

		mainThreadHandler.sendMessage(retMsg);
	}

	/**
	 * 退出时回调
	 */
	public interface onExitGameCallback {
		public void callBack();
	}

	private static onExitGameCallback excall = null;

	/**
	 * Implemented in native code; the completion helpers in this class reach these methods through
	 * runOnGLThread.
	 */
	public static native void onFacebookComplete(String data);

	public static native void onLoginCenterComplete(String platform, int errorCode, String uid, String data);

	public static native void onLogoutComplete(String platform);

	public static native void onMorePayComplete(int station, int currency); // 站点

	public static native void onPurchaseComplete(int resultCode, String productId, String data);

	public static native void onRegisterComplete(String platform, int errorCode, String uid, String data);

	public static native void onResourcePackageNotPrepare();

	public static native void onResourcePackagePrepare();
}
