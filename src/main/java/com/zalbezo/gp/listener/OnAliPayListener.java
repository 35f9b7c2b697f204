/*
 * Callbacks that report whether a payment started through EyouAliPay succeeded or failed.
 */
package com.zalbezo.gp.listener;

public interface OnAliPayListener {
	public void onSuccess();
	
	public void onFaile();
}
