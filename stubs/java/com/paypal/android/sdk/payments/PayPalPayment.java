/* Stand-in for the PayPal SDK's PayPalPayment: only holds what is to be paid; nothing is ever paid. */
package com.paypal.android.sdk.payments;

import android.os.Parcel;
import android.os.Parcelable;

import java.math.BigDecimal;

public class PayPalPayment implements Parcelable {
	private final BigDecimal amount;
	private final String currencyCode;
	private final String shortDescription;

	public PayPalPayment(BigDecimal amount, String currencyCode, String shortDescription) {
		this.amount = amount;
		this.currencyCode = currencyCode;
		this.shortDescription = shortDescription;
	}

	/** It travels to PaymentActivity in the intent. */
	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(amount != null ? amount.toPlainString() : null);
		dest.writeString(currencyCode);
		dest.writeString(shortDescription);
	}

	public static final Creator<PayPalPayment> CREATOR = new Creator<PayPalPayment>() {
		@Override
		public PayPalPayment createFromParcel(Parcel source) {
			String amount = source.readString();
			return new PayPalPayment(amount != null ? new BigDecimal(amount) : null, source.readString(), source.readString());
		}

		@Override
		public PayPalPayment[] newArray(int size) {
			return new PayPalPayment[size];
		}
	};
}
