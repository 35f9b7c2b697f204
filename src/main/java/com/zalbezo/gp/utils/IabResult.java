package com.zalbezo.gp.utils;

/**
 * The outcome of an in-app billing call: Play's response code (0 is OK) or one of IabHelper's own
 * negative codes, with a message.
 */
public class IabResult {
	private final int response;
	private final String message;

	public IabResult(int response, String message) {
		this.response = response;
		// The code is always appended to the message, so "Timeout" with 6 reads "Timeout
		// (response: 6)".
		this.message = message + " (response: " + response + ")";
	}

	public int getResponse() {
		return response;
	}

	public String getMessage() {
		return message;
	}

	public boolean isSuccess() {
		return response == IabHelper.BILLING_RESPONSE_RESULT_OK;
	}

	public boolean isFailure() {
		return !isSuccess();
	}
}
