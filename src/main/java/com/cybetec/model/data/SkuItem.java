/*
 * Pairs a SKU code with its option values, one per SKU argument tag.
 */
package com.cybetec.model.data;

public class SkuItem {
    private String mSku;
    public String[] values;

    public SkuItem(String sku) {
        mSku = sku;
    }

    public String getSku() {
        return mSku;
    }
}
