/*
 * Holds the product list sent by the portal as two lookups: portal product id to a Product, and
 * GooglePlayId back to portal product id. Whenever the list changes, Billing is asked to refresh
 * its inventory for the listed store ids.
 */
package com.cybetec.services.portal;

import android.text.TextUtils;

import com.cybetec.billing.Billing;
import com.cybetec.util.Utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PortalProducts {

	/**
	 * Holds a product's GooglePlayId and whether its ProductType marks it as consumable.
	 */
	class Product {
		String googleId;
		boolean consumable;
		public Product(String googleProduct, boolean isConsumable) {
			googleId = googleProduct;
			consumable = isConsumable;
		}
	}
	
	private JSONArray mJson;
	private Map<String, Product> mProducts = new HashMap<String, Product>();
	private Map<String, String> mSkuList = new HashMap<String, String>();
	
	public boolean setProducts(JSONArray json) {
		// Returns false only when Utils.equalJsons reports the array equal to the stored one; a
		// changed or null array returns true.
		boolean result = true;
		// is this the same list?
		if (!Utils.equalJsons(mJson, json)) {
			mJson = json;
			mProducts.clear();
			if (mJson != null) {
				try {
					List<String> googleIds = new ArrayList<String>();
					for (int i=0; i<mJson.length(); i++) {
						JSONObject prodJson = mJson.getJSONObject(i);
						String productId = prodJson.getString("ProductId");
						String googleProduct = prodJson.getString("GooglePlayId");
						int type = prodJson.optInt("ProductType", 0);
						// Types 2, 3, 4 and 7 are consumable; a missing ProductType counts as 0,
						// which is not consumable.
						boolean isConsumable = type == 2 || type == 3 || type == 4 || type == 7;
						mProducts.put(productId, new PortalProducts.Product(googleProduct, isConsumable));
						// Keyed by the id exactly as given, while the inventory refresh uses the
						// lowercased id.
						mSkuList.put(googleProduct, productId);
						if (!TextUtils.isEmpty(googleProduct)) {
							googleIds.add(googleProduct.toLowerCase());
						}
					}
					// Empty store ids are left out, so a list with no store ids triggers no
					// refresh.
					if (googleIds.size() > 0) {
						Billing.getInstance().refreshInventory(googleIds, true);
					}
				} catch (JSONException ex) {
					ex.printStackTrace();
				}
			}
		} else {
			result = false;
		}
		return result;
	}
	
	public Product getProduct(String productId) {
		return mProducts.get(productId);
	}

	public String getSku(String googleId) {
		return mSkuList.get(googleId);
	}
}
