/*
 * Records which editions are unlocked and stores them in Preferences, so the record survives
 * restarts without asking the store. One-time SKUs sit in a set and subscriptions in a map keyed
 * by SKU. Both are restored in the constructor and rewritten in full after every change.
 * onNewPurchase and activateCoupon return whether anything changed, and Billing uses that to
 * decide whether to notify its listener.
 */
package com.cybetec.billing;

import com.cybetec.Preferences;
import com.cybetec.billing.utils.Purchase;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

public class PurchasedEditions {

    private Set<String> mOneTimeProducts = new HashSet<>();
    private final Map<String,Subscription> mSubscriptions = new HashMap<>();

    /**
     * Restore order does not matter; each call fills only its own collection.
     */
    public PurchasedEditions() {
        restoreProducts();
        restoreSubscriptions();
    }

    /**
     * A one-time SKU is unlocked for any date, even one that does not parse. For any other SKU,
     * the "yyyy-MM-dd" date is parsed to the start of that day, and the SKU counts as purchased if
     * any valid subscription covers that moment, whatever that subscription's SKU is.
     */
    public boolean isPurchased(String sku, String stringDate) {
        boolean result = true;
        if (!mOneTimeProducts.contains(sku)) {
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
            search:
            {
                Date date = null;
                try {
                    date = sdf.parse(stringDate);
                    long time = date.getTime();
                    for (Subscription subs : mSubscriptions.values()) {
                        // Both bounds are strict, so a subscription that started later on the
                        // queried day does not cover that day.
                        if (subs.isValid && time > subs.startTime && time < subs.expiryTime)
                            break search;
                    }
                    // Reached only when no subscription matched; a match breaks out of the
                    // labelled block and skips this line.
                    result = false;
                } catch (ParseException ex) {
                    ex.printStackTrace();
                    result = false;
                }
            }
        }
        return result;
    }

    public boolean hasSubscription(String sku) {
        return mSubscriptions.containsKey(sku);
    }
    
    public boolean activateCoupon(String sku) {
        boolean result;
        if (!mOneTimeProducts.contains(sku)) {
            mOneTimeProducts.add(sku);
            saveProducts();
            result = true;
        }
        else {
            result = false;
        }
        return result;
    }

    public boolean onNewPurchase(Purchase purchase) {
        boolean result = true;
        String sku = purchase.getSku();
        // State 0 counts as purchased; any other state marks the item as not owned.
        boolean purchased = purchase.getPurchaseState() == 0;
        if ("subs".equals(purchase.getItemType())) {
            Subscription newItem = new Subscription();
            newItem.isValid = purchased;
            newItem.startTime = purchase.getPurchaseTime();
            // Expiry is always Long.MAX_VALUE, so a valid subscription covers every later date
            // until the store reports a different state.
            newItem.expiryTime = Long.MAX_VALUE;
            Subscription oldItem = mSubscriptions.get(sku);
            // Replaced and saved only when a field differs, so the same purchase reported on every
            // refresh returns false.
            if (oldItem == null || !newItem.equals(oldItem)) {
                mSubscriptions.put(sku, newItem);
                saveSubscriptions();
            } else
                result = false;
        } else {
            boolean contain = mOneTimeProducts.contains(sku);
            // Only the two real changes count: a purchased SKU not yet held is added, and a held
            // SKU no longer purchased is removed.
            if (purchased && !contain) {
                mOneTimeProducts.add(sku);
                saveProducts();
            } else if (!purchased && contain) {
                mOneTimeProducts.remove(sku);
                saveProducts();
            } else {
                result = false;
            }
        }
        return result;
    }

    /**
     * Joins the SKUs with "%", so {a, b} is stored as "a%b"; restoreProducts splits on the same
     * character.
     */
    private void saveProducts() {
        StringBuilder builder = new StringBuilder();
        Iterator<String> it = mOneTimeProducts.iterator();
        while (it.hasNext()) {
            builder.append(it.next());
            if (it.hasNext())
                builder.append("%");
        }
        Preferences.getInstance().setBillingProducts(builder.toString());
    }

    private void restoreProducts() {
        String stored = Preferences.getInstance().getBillingProducts();
        if (stored != null) {
            for (String item : stored.split("%")) {
                mOneTimeProducts.add(item);
            }
        }
    }

    /**
     * Each entry is written as sku~start~expiry~valid, and entries are joined with "%", for
     * example "x~100~9223372036854775807~true".
     */
    private void saveSubscriptions() {
        StringBuilder builder = new StringBuilder();
        Iterator<Map.Entry<String, Subscription>> it = mSubscriptions.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<String, Subscription> entry = it.next();
            builder.append(entry.getKey());
            builder.append("~");
            builder.append(entry.getValue().startTime);
            builder.append("~");
            builder.append(entry.getValue().expiryTime);
            builder.append("~");
            builder.append(entry.getValue().isValid);
            if (it.hasNext())
                builder.append("%");
        }
        Preferences.getInstance().setBillingSubs(builder.toString());
    }

    private void restoreSubscriptions() {
        String stored = Preferences.getInstance().getBillingSubs();
        if (stored != null) {
            for (String item : stored.split("%")) {
                // The field order matches saveSubscriptions: index 0 is the SKU, then start time,
                // expiry time and valid flag.
                String pair[] = item.split("~");
                Subscription subs = new Subscription();
                subs.startTime= Long.valueOf(pair[1]);
                subs.expiryTime= Long.valueOf(pair[2]);
                subs.isValid = Boolean.valueOf(pair[3]);
                mSubscriptions.put(pair[0], subs);
            }
        }
    }

    private static class Subscription {
        long startTime;
        long expiryTime;
        boolean isValid;

        @Override
        public boolean equals(Object o) {
            // All three fields must match; onNewPurchase relies on this to detect a changed
            // subscription.
            if(o instanceof Subscription) {
                Subscription obj = (Subscription)o;
                return obj.isValid == isValid && obj.expiryTime==expiryTime && obj.startTime==startTime;
            }
            return false;
        }
    }
}
