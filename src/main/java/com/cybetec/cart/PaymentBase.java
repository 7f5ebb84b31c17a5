/*
 * Base for each way of paying for the cart: a subclass lists the required fields still empty, runs
 * the payment and reports its end through onError or onSuccess.
 */
package com.cybetec.cart;

import java.util.List;

/**
 * A way to pay for the cart: names the required fields still empty and runs the payment, whose
 * end is reported to the listener.
 */
public abstract class PaymentBase
{
	protected PaymentListener mListener;

	/**
	 * The active coupon as refreshed for this payment, or null.
	 */
	protected Coupon mCoupon;

	public void setListener(PaymentListener listener)
	{
		mListener = listener;
	}

	/**
	 * @return the descriptions of required fields that have no value
	 */
	public abstract List<String> getEmptyFields();

	public abstract void doPayment();

	void onError(String message)
	{
		// With no listener set, the result is dropped.
		if (mListener != null)
			mListener.error(message);
	}

	void onSuccess(String orderId)
	{
		if (mListener != null)
			mListener.success(orderId);
	}
}
