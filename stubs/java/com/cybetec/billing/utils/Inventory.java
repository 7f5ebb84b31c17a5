/* Stand-in for Google Play in-app billing helper's Inventory: the purchases and product details a query returned. */
package com.cybetec.billing.utils;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class Inventory {
	private final Map<String, SkuDetails> skuMap = new LinkedHashMap<>();
	private final Map<String, Purchase> purchaseMap = new LinkedHashMap<>();

	Inventory() {
	}

	/**
	 * Nothing here can add details, so this always gives null. The helper's inventory holds the
	 * details its query fetched.
	 */
	public SkuDetails getSkuDetails(String sku) {
		return skuMap.get(sku);
	}

	public Purchase getPurchase(String sku) {
		return purchaseMap.get(sku);
	}

	public boolean hasPurchase(String sku) {
		return purchaseMap.containsKey(sku);
	}

	public boolean hasDetails(String sku) {
		return skuMap.containsKey(sku);
	}

	public void erasePurchase(String sku) {
		purchaseMap.remove(sku);
	}

	public List<Purchase> getAllPurchases() {
		return new ArrayList<>(purchaseMap.values());
	}

	public List<SkuDetails> getAllDetails() {
		return new ArrayList<>(skuMap.values());
	}

	public void addPurchase(Purchase purchase) {
		purchaseMap.put(purchase.getSku(), purchase);
	}

	public void addAll(Inventory inventory) {
		skuMap.putAll(inventory.skuMap);
		purchaseMap.putAll(inventory.purchaseMap);
	}
}
