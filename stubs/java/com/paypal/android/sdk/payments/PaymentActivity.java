/* Stand-in for the PayPal SDK's PaymentActivity: there is no PayPal to pay with, so the screen closes at once, canceled (nothing is ever paid). */
package com.paypal.android.sdk.payments;

import android.app.Activity;
import android.os.Bundle;

public class PaymentActivity extends Activity {
	public static final String EXTRA_CLIENT_ID = "com.paypal.android.sdk.payments.clientId";
	public static final String EXTRA_RECEIVER_EMAIL = "com.paypal.android.sdk.payments.receiverEmail";
	public static final String EXTRA_PAYMENT = "com.paypal.android.sdk.payments.payment";
	public static final String EXTRA_RESULT_CONFIRMATION = "com.paypal.android.sdk.payments.confirmation";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Canceled even when the payment extra is missing; the real activity reports invalid
		// extras with a result code of its own.
		setResult(RESULT_CANCELED);
		finish();
	}
}
