/*
 * Sends the order fields to the game server's sign endpoint and, when the answer has Status "1",
 * hands the returned orderinfo to Alipay. Every path ends in finish, which records payment
 * tracking only on success and then notifies the listener if one was set. The listener may be
 * called from the HTTP callback, which runs on the main thread, or from the UI-thread runnable
 * posted after PayTask returns.
 */
package com.zalbezo.gp;

import android.app.Activity;

import com.alipay.sdk.app.PayTask;
import com.zalbezo.gp.listener.OnAliPayListener;
import com.zalbezo.gp.utils.EyouCallBack;
import com.zalbezo.gp.utils.EyouHttpUtil;
import com.zalbezo.gp.utils.LanucherMonitor;
import com.zalbezo.gp.utils.LogUtil;
import com.zalbezo.gp.utils.ZalbeZoUtil;

import java.util.HashMap;
import java.util.Map;

import okhttp3.Call;

import org.json.JSONObject;

/**
 * Alipay payment: the game server signs the order, then Alipay's PayTask pays it off the main
 * thread.
 */
public class EyouAliPay {
	private final Activity activity;
	private final HashMap<String, String> param = new HashMap<String, String>();
	private final String account;
	private final String amount;
	private OnAliPayListener onAliPayListener;

	public EyouAliPay(Activity activity, String serverId, String roleId, String sdkUid, String product, String amount,
			String coOrderId, String sku, String ctext) {
		this.activity = activity;
		this.amount = amount;
		// The tracked account joins role, server and SDK uid with underscores; for example role 7,
		// server 3 and uid u9 give 7_3_u9.
		this.account = roleId + "_" + serverId + "_" + sdkUid;
		param.put("gameid", ZalbeZoUtil.getInstance().GAME_ID);
		param.put("serverid", serverId);
		param.put("roleid", roleId);
		param.put("uid", sdkUid);
		param.put("cp_orderid", coOrderId);
		param.put("amount", amount);
		param.put("Ctext", ctext);
		param.put("subject", product);
		param.put("sku", sku);
		// Mode and ctype are always sent, as empty strings.
		param.put("Mode", "");
		param.put("ctype", "");
	}

	public void setOnAliPayListener(OnAliPayListener onAliPayListener) {
		this.onAliPayListener = onAliPayListener;
	}

	public void payV2() {
		EyouHttpUtil.post(ZalbeZoUtil.getInstance().ALIPAY_SIGN, param, new EyouCallBack() {
			@Override
			public void onResponse(String response, int id) {
				LogUtil.d("aliPay :" + response);
				JSONObject jo = null;
				try {
					jo = new JSONObject(response);
				} catch (Exception e) {
					LogUtil.e("aliPay: " + e);
				}
				// A body that is not JSON leaves jo null, so it fails the same way as any Status
				// other than "1".
				if (jo != null && "1".equals(jo.optString("Status"))) {
					pay(jo.optString("orderinfo"));
				} else {
					finish(false);
				}
			}

			@Override
			public void onError(Call call, Exception e, int id) {
				finish(false);
			}
		});
	}

	private void pay(final String orderInfo) {
		new Thread() {
			public void run() {
				// PayTask.payV2 blocks until the Alipay flow ends, which is why it runs on its own
				// thread; the result is posted back so finish runs on the UI thread.
				final Map<String, String> result = new PayTask(activity).payV2(orderInfo, true);
				activity.runOnUiThread(new Runnable() {
					public void run() {
						// Only resultStatus 9000 counts as paid; any other status, or a missing
						// one, is reported as a failure.
						finish("9000".equals(result.get("resultStatus")));
					}
				});
			}
		}.start();
	}

	private void finish(boolean paid) {
		if (paid) {
			LanucherMonitor.getInstance().payTrack(activity, account, amount, "aliPay");
		}
		// Payment tracking above has already run even when no listener is set.
		if (onAliPayListener == null) {
			return;
		}
		if (paid) {
			onAliPayListener.onSuccess();
		} else {
			onAliPayListener.onFaile();
		}
	}
}
