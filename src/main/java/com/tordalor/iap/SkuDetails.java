/*
 * Parsed once in the constructor from the service's JSON. optString turns a missing field into an
 * empty string, so only malformed JSON throws; the getters return the stored values.
 */
package com.tordalor.iap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One product's details, as the billing service's JSON gives them.
 */
public class SkuDetails {
    String mSku;
    String mTitle;
    String mDescription;
    String mPrice;

    public SkuDetails(String jsonSkuDetails) throws JSONException {
        JSONObject o = new JSONObject(jsonSkuDetails);
        mSku = o.optString("productId");
        mTitle = o.optString("title");
        mDescription = o.optString("description");
        mPrice = o.optString("price");
    }

    public String getSku() { return mSku; }
    public String getTitle() { return mTitle; }
    public String getDescription() { return mDescription; }
    public String getPrice() { return mPrice; }
}
