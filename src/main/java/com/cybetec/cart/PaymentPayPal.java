package com.cybetec.cart;

import com.cybetec.field.FieldManager;
import com.cybetec.field.FieldName;
import com.paypal.android.sdk.payments.PayPalPayment;

import java.math.BigDecimal;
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
		// The amount, currency and description are fixed and do not come from the cart.
		PayPalPayment payment = new PayPalPayment(new BigDecimal("1.75"), "USD", "hipster jeans");
		// With no PayPalManager instance nothing happens and neither callback fires.
		if(PayPalManager.sInstanse != null)
		{
			PayPalManager.sInstanse.doPayment(payment, new PaymentListener()
			{
				@Override
				public void success(String orderId)
				{
					// The orderId from PayPal is not passed on; success always reports "".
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
	}
}
