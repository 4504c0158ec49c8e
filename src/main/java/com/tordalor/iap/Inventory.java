/*
 * Filled by IabHelper's queries and handed to their listener. Both maps are keyed by SKU;
 * getAllSkus returns a copy of the details list, and hasPurchase only checks ownership.
 */
package com.tordalor.iap;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * What an inventory query found: the details of the queried products, in query order, and the
 * owned purchases.
 */
public class Inventory {
    Map<String, SkuDetails> mSkuMap = new LinkedHashMap<String, SkuDetails>();
    Map<String, Purchase> mPurchaseMap = new LinkedHashMap<String, Purchase>();

    public List<SkuDetails> getAllSkus() {
        return new ArrayList<SkuDetails>(mSkuMap.values());
    }

    public boolean hasPurchase(String sku) {
        return mPurchaseMap.containsKey(sku);
    }
}
