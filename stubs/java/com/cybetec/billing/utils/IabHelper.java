/*
 * Stand-in for Google Play in-app billing helper's IabHelper: there is no Play store to pay in.
 * Setup succeeds, every purchase flow fails unpaid, and the inventory holds no product details and
 * only the purchases a test has added with addTestPurchase.
 */
package com.cybetec.billing.utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class IabHelper {
	public static final int BILLING_RESPONSE_RESULT_OK = 0;
	public static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;
	public static final int BILLING_RESPONSE_RESULT_ITEM_NOT_OWNED = 8;

	/** The purchases a test has made, by SKU; nothing else adds any. */
	private static final Map<String, Purchase> sTestPurchases = new LinkedHashMap<>();

	private final Context context;
	private final String signatureBase64;
	private boolean debugLog;
	private boolean setupDone;
	private boolean disposed;

	public interface OnIabSetupFinishedListener {
		void onIabSetupFinished(IabResult result);
	}

	public interface OnIabPurchaseFinishedListener {
		void onIabPurchaseFinished(IabResult result, Purchase purchase);
	}

	public interface QueryInventoryFinishedListener {
		void onQueryInventoryFinished(IabResult result, Inventory inventory);
	}

	public interface OnConsumeFinishedListener {
		void onConsumeFinished(Purchase purchase, IabResult result);
	}

	public IabHelper(Context context, String base64PublicKey) {
		this.context = context.getApplicationContext();
		this.signatureBase64 = base64PublicKey;
	}

	/** For tests only: the store then reports this purchase as owned. */
	public static void addTestPurchase(Purchase purchase) {
		synchronized (sTestPurchases) {
			sTestPurchases.put(purchase.getSku(), purchase);
		}
	}

	public void enableDebugLogging(boolean enable) {
		debugLog = enable;
	}

	/**
	 * Reports success at once, on the calling thread, and allows a second call. The helper's
	 * startSetup binds to the billing service, reports later, and throws if it is already set up.
	 */
	public void startSetup(OnIabSetupFinishedListener listener) {
		if (disposed) {
			throw new IllegalStateException("IabHelper was disposed of.");
		}
		setupDone = true;
		if (listener != null) {
			listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Setup successful."));
		}
	}

	public void dispose() {
		setupDone = false;
		disposed = true;
	}

	/** No purchase flow is ever started, so no activity result belongs to this helper. */
	public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
		return false;
	}

	public void launchPurchaseFlow(Activity activity, String sku, String itemType, int requestCode,
			OnIabPurchaseFinishedListener listener, String extraData) {
		checkSetupDone("launchPurchaseFlow");
		if (listener != null) {
			listener.onIabPurchaseFinished(new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE,
					"No store: " + sku + " was not bought"), null);
		}
	}

	/**
	 * Both arguments are ignored, so no product details are ever added. The helper's query would
	 * fetch details for the owned SKUs and the listed ones.
	 */
	public Inventory queryInventory(boolean querySkuDetails, List<String> moreSkus) throws IabException {
		checkSetupDone("queryInventory");
		Inventory inventory = new Inventory();
		synchronized (sTestPurchases) {
			for (Purchase purchase : sTestPurchases.values()) {
				inventory.addPurchase(purchase);
			}
		}
		return inventory;
	}

	/**
	 * Calls the listener before returning and always reports success. The helper's version runs
	 * the query on a background thread and posts the result back to the UI thread.
	 */
	public void queryInventoryAsync(boolean querySkuDetails, List<String> moreSkus,
			QueryInventoryFinishedListener listener) {
		Inventory inventory;
		try {
			inventory = queryInventory(querySkuDetails, moreSkus);
		} catch (IabException e) {
			inventory = null;
		}
		if (listener != null) {
			listener.onQueryInventoryFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Inventory refresh successful."),
					inventory);
		}
	}

	public void queryInventoryAsync(QueryInventoryFinishedListener listener) {
		queryInventoryAsync(true, null, listener);
	}

	/** Consuming uses up a purchase a test added; anything else is not owned. */
	public void consumeAsync(Purchase purchase, OnConsumeFinishedListener listener) {
		checkSetupDone("consume");
		Purchase owned;
		synchronized (sTestPurchases) {
			owned = sTestPurchases.remove(purchase.getSku());
		}
		IabResult result = owned != null
				? new IabResult(BILLING_RESPONSE_RESULT_OK, "Successful consume of sku " + purchase.getSku())
				: new IabResult(BILLING_RESPONSE_RESULT_ITEM_NOT_OWNED, "Item not owned: " + purchase.getSku());
		if (listener != null) {
			listener.onConsumeFinished(purchase, result);
		}
	}

	private void checkSetupDone(String operation) {
		if (!setupDone) {
			throw new IllegalStateException("IAB helper is not set up. Can't perform operation: " + operation);
		}
	}
}
