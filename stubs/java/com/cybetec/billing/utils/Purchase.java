/* Stand-in for Google Play in-app billing helper's Purchase: one purchase read from its JSON receipt. Only a test makes one (the billing stand-in never sells). */
package com.cybetec.billing.utils;

import org.json.JSONException;
import org.json.JSONObject;

public class Purchase {
	private final String itemType;
	private final String originalJson;
	private final String signature;
	private final String sku;
	private final long purchaseTime;
	private final int purchaseState;

	/** itemType is "inapp" or "subs"; the receipt gives productId, purchaseTime and purchaseState. */
	public Purchase(String itemType, String jsonPurchaseInfo, String signature) throws JSONException {
		this.itemType = itemType;
		this.originalJson = jsonPurchaseInfo;
		this.signature = signature;
		// Only three receipt fields are read. The helper's Purchase also reads orderId,
		// packageName, developerPayload and the purchase token.
		JSONObject json = new JSONObject(jsonPurchaseInfo);
		sku = json.optString("productId");
		purchaseTime = json.optLong("purchaseTime");
		purchaseState = json.optInt("purchaseState");
	}

	public String getItemType() {
		return itemType;
	}

	public String getSku() {
		return sku;
	}

	public long getPurchaseTime() {
		return purchaseTime;
	}

	public int getPurchaseState() {
		return purchaseState;
	}

	public String getOriginalJson() {
		return originalJson;
	}

	public String getSignature() {
		return signature;
	}

	@Override
	public String toString() {
		return "PurchaseInfo(type:" + itemType + "):" + originalJson;
	}
}
