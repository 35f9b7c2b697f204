/*
 * Stand-in for Alipay's PayTask (the Alipay app and its payment service are not rebuilt here). It
 * answers unpaid ("6001", cancelled by the user) unless a test's own call to setPaid says otherwise.
 */
package com.alipay.sdk.app;

import android.app.Activity;

import java.util.HashMap;
import java.util.Map;

public class PayTask {
	private static boolean paid = false;

	public PayTask(Activity activity) {
	}

	/** For tests only: makes the next payV2 calls answer paid or unpaid. */
	public static void setPaid(boolean isPaid) {
		paid = isPaid;
	}

	/**
	 * showLoading is ignored here; Alipay's PayTask shows a loading view.
	 */
	public Map<String, String> payV2(String orderInfo, boolean showLoading) {
		Map<String, String> result = new HashMap<String, String>();
		result.put("resultStatus", paid ? "9000" : "6001");
		result.put("result", paid ? orderInfo : "");
		result.put("memo", paid ? "" : "cancelled");
		return result;
	}
}
