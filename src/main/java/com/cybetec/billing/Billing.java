/*
 * Keeps one shared billing state for the app: a store helper, a cache of the store inventory, and
 * a PurchasedEditions record of unlocked editions. init() starts store setup, and only after setup
 * succeeds do the purchase, consume and refresh calls reach the store; before that they return
 * early or only log. Purchase and query results arrive through listener callbacks. Edition changes
 * are passed to PurchasedEditions, and the EditionListener is called only when that record
 * actually changed. Product purchases and consumes keep the cached inventory current, so an owned
 * SKU can be answered without a new store flow.
 */
package com.cybetec.billing;

import android.app.Activity;
import android.content.Intent;

import com.cybetec.LogSystem;
import com.cybetec.billing.utils.IabException;
import com.cybetec.billing.utils.IabHelper;
import com.cybetec.billing.utils.IabResult;
import com.cybetec.billing.utils.Inventory;
import com.cybetec.billing.utils.Purchase;
import com.cybetec.billing.utils.SkuDetails;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class Billing {

	/**
	 * Request code for every purchase flow; the result reaches the purchase listeners only when
	 * the activity forwards it through handleActivityResult.
	 */
	private static final int RC_REQUEST = 10001;
	String apiKey;
	private IabHelper mHelper;
	private static Billing sInstance;
	private Activity mContext;
	/**
	 * Set only when store setup succeeds; until then consumePurchase, refreshFromServer and
	 * refreshInventory do nothing.
	 */
	private boolean mIsSetup;
	private PurchasedEditions mEditions;
	/**
	 * Null until the first inventory query returns; after that, later queries, purchases and
	 * consumes update it in place.
	 */
	private Inventory mInventory;
	private Map<String, SkuDetails> mSkuDetails = new HashMap<>();
	/**
	 * Lets only one inventory query run at a time; a call made while one is pending is dropped,
	 * not queued.
	 */
	private boolean mIsInventoryRequesting;
	private EditionListener mEditionListener;
	
	/**
	 * Created lazily on first use; creation is not synchronized.
	 */
	public static Billing getInstance() {
		if(sInstance == null) {
			sInstance = new Billing();
		}
		return sInstance;
	}
	private Billing() {
	}

	public interface EditionListener {
		public void onEditionPurchaseChanged();
	}
	
	public interface PurchaseListener {
		public void onProductPurchased(Purchase purchase);
		public void onPurchaseFailed(String message);
	}
	
	public void setListener(EditionListener listener) {
		mEditionListener = listener;
	}

	/**
	 * Setup finishes asynchronously; on success it marks billing ready and starts a full inventory
	 * query with no extra SKUs.
	 */
	public void init(Activity context, String apiKey) {
		this.mContext = context;
		this.apiKey = apiKey;
		mEditions = new PurchasedEditions();
		mHelper = new IabHelper(context, apiKey);
		mHelper.enableDebugLogging(false);
		mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
			public void onIabSetupFinished(IabResult result) {
				if (result.isSuccess()) {
					mIsSetup = true;
					refreshInventory(null, true);
				}
			}
		});
	}

	/**
	 * False when init() never ran or destroy() has cleared the helper.
	 */
	public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
		return mHelper != null && mHelper.handleActivityResult(requestCode, resultCode, data);
	}

	public void destroy() {
		if (mHelper != null)
			mHelper.dispose();
		// With the helper cleared, purchaseProduct reports failure and the consume and refresh
		// calls return early.
		mHelper = null;
	}

	// edition logic start
	public boolean isEditionPurchased(String sku, String date) {
		// mEditions is created by init() or activateEditionCoupon(), so one of them has to run
		// first.
		return mEditions.isPurchased(sku, date);
	}

	public boolean hasEditionSubscription(String sku) {
		return mEditions.hasSubscription(sku);
	}
	
	public void purchaseEdition(String sku, boolean subscription) {
		// PurchasedEditions handles a purchase as a subscription only when its item type is
		// "subs".
		String type;
		if (subscription)
			type = "subs";
		else
			type = "inapp";

		IabHelper.OnIabPurchaseFinishedListener listener = new IabHelper.OnIabPurchaseFinishedListener() {
			public void onIabPurchaseFinished(IabResult result, Purchase purchase) {
				LogSystem.d("Purchase finished: " + result + ", purchase: " + purchase);
				if (result.isFailure())
					return;
				// The listener fires only when the edition record changed, so buying an item
				// already recorded stays silent.
				if (mEditions.onNewPurchase(purchase)) {
					if (mEditionListener!=null)
						mEditionListener.onEditionPurchaseChanged();
				}
			}
		};
		try {
			mHelper.launchPurchaseFlow(mContext, sku, type, RC_REQUEST, listener, "");
		} catch (IllegalStateException ex) {
			ex.printStackTrace();
		}
	}

	//in-app logic start
	public void purchaseProduct(final String sku, final PurchaseListener callback) {
		if (mHelper == null) {
			callback.onPurchaseFailed("In-app billing is not available");
			return;
		}
		String type = "inapp";

		// An owned SKU is reported as purchased at once, with no store flow; cached details also
		// give the real item type, and otherwise "inapp" is assumed.
		if (mInventory != null) {
			if (mInventory.hasPurchase(sku)) {
				Purchase purchase = mInventory.getPurchase(sku);
				callback.onProductPurchased(purchase);
				return;
			}
			if (mInventory.hasDetails(sku)) {
				SkuDetails details = mInventory.getSkuDetails(sku);
				type = details.getType();
			}
		}

		IabHelper.OnIabPurchaseFinishedListener listener = new IabHelper.OnIabPurchaseFinishedListener() {
			public void onIabPurchaseFinished(IabResult result, Purchase purchase) {
				LogSystem.d("Purchase finished: " + result + ", purchase: " + purchase);
			    // Failed results are dropped here, so onPurchaseFailed is only used when the
			    // helper is missing.
			    if(result.isSuccess()) {
			    	// Updating the cache lets a later call for the same SKU short-circuit; with no
			    	// cache yet, a full refresh is started instead.
			    	if (mInventory != null)
			    		mInventory.addPurchase(purchase);
			    	else
			    		refreshInventory(null, true);
			    	
			    	callback.onProductPurchased(purchase);
			    }
			}
		};
		try {
			// If this throws, the exception is only logged and neither callback method is called.
			mHelper.launchPurchaseFlow(mContext, sku, type, RC_REQUEST, listener, "");
		} catch (IllegalStateException ex) {
			ex.printStackTrace();
		}
	}

	public void consumePurchase(final Purchase purchase) {
		if (mHelper == null || !mIsSetup)
			return;
		try {
			mHelper.consumeAsync(purchase, new IabHelper.OnConsumeFinishedListener() {
				public void onConsumeFinished(Purchase purchase, IabResult result) {
					if (result.isSuccess()) {
						// Removing the SKU from the cache lets purchaseProduct start a new flow
						// for it instead of returning the consumed purchase.
						mInventory.erasePurchase(purchase.getSku());
					}
				}
			});
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	public void activateEditionCoupon(String sku) {
		// a coupon needs no store, so the editions exist without init() too
		if (mEditions == null)
			mEditions = new PurchasedEditions();
		// True only when the SKU was not unlocked yet, so using the same coupon again does not
		// notify.
		boolean result = mEditions.activateCoupon(sku);
		if (result && mEditionListener!=null)
			mEditionListener.onEditionPurchaseChanged();
	}
	
	public void refreshFromServer() {
		if (mHelper == null || !mIsSetup)
			return;

		IabHelper.QueryInventoryFinishedListener listener = new IabHelper.QueryInventoryFinishedListener() {
			@Override
			public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
				if (result.isFailure())
					return;

				boolean changed = false;
				List<Purchase> purchases = inventory.getAllPurchases();
				Iterator<Purchase> iterator = purchases.iterator();
				while (iterator.hasNext()) {
					Purchase purchase = iterator.next();
					// The call comes before || so every purchase is applied; the other way round,
					// short-circuiting would skip the remaining purchases once one had changed.
					changed = mEditions.onNewPurchase(purchase) || changed;
				}
				if (changed && mEditionListener!=null)
					mEditionListener.onEditionPurchaseChanged();
			}
		};

		try {
			mHelper.queryInventoryAsync(listener);
		} catch (IllegalStateException ex) {
			ex.printStackTrace();
		}
	}

	public void refreshInventory(List<String> skus, boolean async) {
		if (mHelper == null || !mIsSetup || mIsInventoryRequesting)
			return;

		List<String> additionalSkuList = skus;
		// For example, with skus [a, b] and details for a already cached, only [b] is queried; if
		// both are cached, no query runs. A null list skips this filter and is passed on
		// unchanged.
		if (skus != null) {
			additionalSkuList = new ArrayList<>();
			Iterator<String> iterator = skus.iterator();
			while (iterator.hasNext()) {
				String sku = iterator.next();
				if (mInventory != null && mInventory.hasDetails(sku))
					continue;
				additionalSkuList.add(sku);
			}
			if (additionalSkuList.size() == 0)
				return;
		}

		LogSystem.d("Billing: queryInventory for " + additionalSkuList);

		// The flag is cleared in the async callback whatever the result, and after the try/catch
		// in the sync path, so a failed query does not block later refreshes.
		mIsInventoryRequesting = true;
		if (async) {
			mHelper.queryInventoryAsync(true, additionalSkuList,
					new IabHelper.QueryInventoryFinishedListener() {
						public void onQueryInventoryFinished(IabResult result, Inventory inv) {
							Billing.this.onInventoryReceived(inv);
							mIsInventoryRequesting = false;
						}
					});
		} else {
			try {
				Inventory inv = mHelper.queryInventory(true, additionalSkuList);
				onInventoryReceived(inv);
			} catch (IabException ex) {
				ex.printStackTrace();
			}
			mIsInventoryRequesting = false;
		}
	}

	private void onInventoryReceived(Inventory inv) {
		if (inv != null) {
			LogSystem.d("Billing: purchases " + inv.getAllPurchases());
			LogSystem.d("Billing: details " + inv.getAllDetails());

			// The first inventory becomes the cache; later ones are merged into it with addAll.
			if (mInventory == null)
				mInventory = inv;
			else
				mInventory.addAll(inv);
		}
	}

	/**
	 * Returns null until an inventory holding this SKU's details has arrived.
	 */
	public String getPrice(String sku) {
		String price = null;
		if (mInventory != null) {
			SkuDetails details = mInventory.getSkuDetails(sku);
			if (details != null)
				price = details.getPrice();
		}
		return price;
	}

}
