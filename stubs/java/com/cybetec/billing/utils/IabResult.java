/* Stand-in for Google Play in-app billing helper's IabResult: a response code (0 is success) and its message. */
package com.cybetec.billing.utils;

public class IabResult {
	private final int response;
	private final String message;

	/**
	 * The message is kept as given. The helper's IabResult also adds the response's description,
	 * and it has getResponse and getMessage.
	 */
	public IabResult(int response, String message) {
		this.response = response;
		this.message = message;
	}

	public boolean isSuccess() {
		return response == IabHelper.BILLING_RESPONSE_RESULT_OK;
	}

	public boolean isFailure() {
		return !isSuccess();
	}

	@Override
	public String toString() {
		return "IabResult: " + message + " (response: " + response + ")";
	}
}
