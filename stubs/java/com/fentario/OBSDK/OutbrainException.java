/* Stand-in for the recommendations SDK's OutbrainException: the error every failed call reports. */
package com.fentario.OBSDK;

public class OutbrainException extends Exception {

	private static final long serialVersionUID = 1L;

	public OutbrainException(String message) {
		super(message);
	}

	public OutbrainException(Exception cause) {
		super(cause);
	}
}
