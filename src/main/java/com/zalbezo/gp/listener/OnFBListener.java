/*
 * Receives the count that EyouSDK.getFacebookQuantity reads from the server.
 */
package com.zalbezo.gp.listener;

public interface OnFBListener {
	public void FbCountCallBack(int quantity);
}
