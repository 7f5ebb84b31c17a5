/* Stand-in for the Facebook SDK's GraphResponse: carries only the error of a request (the stand-in never has data). */
package com.facebook;

public class GraphResponse {
	private final String error;

	GraphResponse(String error) {
		this.error = error;
	}

	/**
	 * A String here, while the SDK's getError returns a FacebookRequestError.
	 */
	public String getError() {
		return error;
	}
}
