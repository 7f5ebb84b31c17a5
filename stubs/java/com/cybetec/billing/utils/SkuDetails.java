/* Stand-in for Google Play in-app billing helper's SkuDetails: a product's type and price. The billing stand-in has no store, so it never gets any. */
package com.cybetec.billing.utils;

public class SkuDetails {
	private final String type;
	private final String price;

	/**
	 * Built from a type and a price alone. The helper's SkuDetails parses a JSON detail record
	 * that also carries the SKU, title and description.
	 */
	SkuDetails(String type, String price) {
		this.type = type;
		this.price = price;
	}

	public String getType() {
		return type;
	}

	public String getPrice() {
		return price;
	}
}
