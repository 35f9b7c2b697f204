/*
 * Reports a payment's outcome as success or failure, with no details passed.
 */
package com.zalbezo.gp.listener;

public interface OnGooglePayListener {
	public void onSuccess();

	public void onFaile();
}
