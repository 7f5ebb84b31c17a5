/*
 * Pays for the cart through PayPalManager: doPayment builds a PayPalPayment for the grand total
 * and forwards the listener's success or error to this class's onSuccess or onError, with no
 * required fields to check.
 */
package com.cybetec.cart;

import com.cybetec.field.FieldManager;
import com.cybetec.field.FieldName;
import com.paypal.android.sdk.payments.PayPalPayment;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.List;

public class PaymentPayPal extends PaymentBase
{
	private static String sOrderId;
	
	private static final FieldName[] REQUIRED_FIELDS = new FieldName[0];
	
	
	@Override
	public List<String> getEmptyFields()
	{
		return FieldManager.getInstance().getEmptyFields(REQUIRED_FIELDS);
	}

	
	@Override
	public void doPayment()
	{
		Cart cart = Cart.getInstance();
		// The total is rounded to two decimals half up, for example 7.5 becomes 7.50.
		PayPalPayment payment = new PayPalPayment(new BigDecimal(cart.getGrandTotal()).setScale(2, RoundingMode.HALF_UP), cart.currency, cart.merchantName);
		// With no PayPalManager instance (a build without PayPal) the payment fails.
		if(PayPalManager.sInstanse != null)
		{
			PayPalManager.sInstanse.doPayment(payment, new PaymentListener()
			{
				@Override
				public void success(String orderId)
				{
					// The order id from the listener is not passed on; success is reported with an
					// empty string.
					PaymentPayPal.this.onSuccess("");
				}
				
				@Override
				public void showWaitingDialog()
				{
				}
				
				@Override
				public void hideWaitingDialog()
				{
				}
				
				@Override
				public void error(String message)
				{
					PaymentPayPal.this.onError(message);
				}
			});
		}
		else
			onError("PayPal is not available");
	}
}
