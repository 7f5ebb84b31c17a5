/*
 * Starts the PayPal payment screen from the owning activity and passes its result back to one
 * listener. The activity creates the manager, which makes itself reachable as sInstanse. The
 * activity then supplies the client id and recipient with updateClientParams and must forward its
 * onActivityResult calls here. destroy releases both the listener and the static reference.
 */
package com.cybetec.cart;

import android.app.Activity;
import android.content.Intent;

import com.paypal.android.sdk.payments.PayPalPayment;
import com.paypal.android.sdk.payments.PaymentActivity;
import com.paypal.android.sdk.payments.PaymentConfirmation;

/**
 * Runs PayPal payments through the PayPal SDK's payment screen. Created by the activity (when the
 * build has PayPal) and reached through sInstanse; the template gives the client id and the
 * receiver (PayPalAndroidID, PayPalRecipient).
 */
public class PayPalManager
{
	public static PayPalManager sInstanse;

	/**
	 * A request code of its own, so onActivityResult can tell the payment screen's result from
	 * others.
	 */
	private static final int REQUEST_PAYMENT = 601;

	private final Activity mActivity;
	private String mClientId;
	private String mRecipient;
	private PaymentListener mListener;

	public PayPalManager(Activity activity)
	{
		mActivity = activity;
		sInstanse = this;
	}

	public void updateClientParams(String clientId, String recipient)
	{
		mClientId = clientId;
		mRecipient = recipient;
	}

	/**
	 * Opens the payment screen; the result comes to onActivityResult and then to the listener.
	 */
	public void doPayment(PayPalPayment payment, PaymentListener listener)
	{
		// Without both values no screen is opened; the listener hears the error at once and is not
		// kept.
		if (mClientId == null || mRecipient == null)
		{
			listener.error("PayPal is not set up");
			return;
		}
		mListener = listener;
		Intent intent = new Intent(mActivity, PaymentActivity.class);
		intent.putExtra(PaymentActivity.EXTRA_CLIENT_ID, mClientId);
		intent.putExtra(PaymentActivity.EXTRA_RECEIVER_EMAIL, mRecipient);
		intent.putExtra(PaymentActivity.EXTRA_PAYMENT, payment);
		mActivity.startActivityForResult(intent, REQUEST_PAYMENT);
	}

	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		if (requestCode == REQUEST_PAYMENT && mListener != null)
		{
			// The listener is cleared before it is called, so each payment reports once and a
			// listener may start the next payment from inside its callback.
			PaymentListener listener = mListener;
			mListener = null;
			PaymentConfirmation confirmation = null;
			if (resultCode == Activity.RESULT_OK && data != null)
				confirmation = data.getParcelableExtra(PaymentActivity.EXTRA_RESULT_CONFIRMATION);
			if (confirmation != null)
				listener.success(confirmation.toJSONObject().toString());
			else
				listener.error(resultCode == Activity.RESULT_CANCELED ? "Payment canceled" : "Payment failed");
		}
	}

	public void destroy()
	{
		mListener = null;
		// The static reference is cleared only while it still points at this manager, so a newer
		// manager created by another activity is left in place.
		if (sInstanse == this)
			sInstanse = null;
	}
}
