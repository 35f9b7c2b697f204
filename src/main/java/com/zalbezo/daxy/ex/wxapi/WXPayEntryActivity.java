/*
 * Only the failure hook shows data from the WeChat result, its error code; success and cancel show
 * fixed strings.
 */
package com.zalbezo.daxy.ex.wxapi;

import android.widget.Toast;

import com.zalbezo.daxy.ex.R;
import com.zalbezo.gp.wxpay.WXBasePayActivity;

/**
 * Where WeChat delivers the pay result: each outcome is shown as a toast.
 */
public class WXPayEntryActivity extends WXBasePayActivity {
	@Override
	protected void onWXSuccess(String response) {
		Toast.makeText(this, R.string.successful_recharge, Toast.LENGTH_SHORT).show();
	}

	@Override
	protected void onWXFail(String response, String errorCode) {
		// The error code is appended right after the pay_error text with no separator, so any
		// spacing must come from the string resource.
		Toast.makeText(this, getString(R.string.pay_error) + errorCode, Toast.LENGTH_SHORT).show();
	}

	@Override
	protected void onWXCancel(String response) {
		Toast.makeText(this, R.string.pay_cancel, Toast.LENGTH_SHORT).show();
	}
}
