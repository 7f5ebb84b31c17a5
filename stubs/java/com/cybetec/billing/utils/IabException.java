/* Stand-in for Google Play in-app billing helper's IabException: a failed billing call with its result. */
package com.cybetec.billing.utils;

public class IabException extends Exception {
	private final IabResult result;

	public IabException(IabResult result) {
		// There is no getResult here, unlike the helper's IabException, so the result kept in this
		// object cannot be read back.
		super(result.toString());
		this.result = result;
	}
}
