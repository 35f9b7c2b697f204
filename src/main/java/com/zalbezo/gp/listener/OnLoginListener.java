/*
 * Reports EyouSDK.login's outcome: the SDK uid on success, an error text otherwise.
 */
package com.zalbezo.gp.listener;

public interface OnLoginListener {
	public void onLoginSuccessful(String sdkUid);

	public void onLoginFailed(String error);
}
