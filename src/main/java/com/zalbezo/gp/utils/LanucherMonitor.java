/*
 * Posts one payment record per call to the PAY_TRACK URL. Game id and currency come from the
 * ZalbeZoUtil singleton, and account, amount and pay type come from the caller. The server's
 * answer or the failure is only logged, so callers get no result back and a failed post is not
 * tried again.
 */
package com.zalbezo.gp.utils;

import android.content.Context;

import java.util.HashMap;

import okhttp3.Call;

/**
 * Reports finished payments to the SDK server.
 */
public class LanucherMonitor {
	private static LanucherMonitor instance;

	public static synchronized LanucherMonitor getInstance() {
		if (instance == null) {
			instance = new LanucherMonitor();
		}
		return instance;
	}

	public void payTrack(Context context, String account, String amount, String payType) {
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("gameid", ZalbeZoUtil.getInstance().GAME_ID);
		params.put("account", account);
		params.put("amount", amount);
		params.put("currency", ZalbeZoUtil.getInstance().CURRENCY_CODE);
		params.put("paytype", payType);
		EyouHttpUtil.post(ZalbeZoUtil.getInstance().PAY_TRACK, params, new EyouCallBack() {
			@Override
			public void onResponse(String response, int id) {
				LogUtil.d("payTrack: " + response);
			}

			@Override
			public void onError(Call call, Exception e, int id) {
				LogUtil.d("payTrack failed: " + e);
			}
		});
	}
}
