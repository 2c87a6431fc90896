/*
 * Pairs a response code with a message; success means exactly code 0. The code is added to the
 * message, so (3, "x") prints "IabResult: x (response: 3)".
 */
package com.renbetra.rainbowtail.util;

/** The outcome of an in-app billing call: a response code of the billing service or of IabHelper. */
public class IabResult {
	private final int response;
	private final String message;

	public IabResult(int response, String message) {
		this.response = response;
		this.message = message + " (response: " + response + ")";
	}

	public boolean isSuccess() {
		return response == IabHelper.BILLING_RESPONSE_RESULT_OK;
	}

	public boolean isFailure() {
		return !isSuccess();
	}

	public String toString() {
		return "IabResult: " + message;
	}
}
