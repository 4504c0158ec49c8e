/*
 * Only productId is read; getString throws JSONException when it is missing, which IabHelper
 * reports as a failed purchase.
 */
package com.tordalor.iap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * An owned product, read from the billing service's purchase JSON.
 */
public class Purchase {
    String mSku;

    public Purchase(String jsonPurchaseInfo) throws JSONException {
        mSku = new JSONObject(jsonPurchaseInfo).getString("productId");
    }

    public String getSku() { return mSku; }
}
