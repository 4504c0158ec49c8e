/*
 * Stand-in for the Play Store's billing service (no store is reached): a catalogue that the host
 * fills, the products owned, and a purchase screen. The screen answers unpaid; only a test's own
 * call to setPaid makes it answer paid, signed with the key that the test hands it.
 */
package com.android.vending.billing;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import java.security.PrivateKey;
import java.security.Signature;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONObject;

public class PlayStore extends IInAppBillingService.Stub {
    static PlayStore installed;
    private final Context context;
    private final Map<String, String> catalogue = new LinkedHashMap<>(); // id -> details JSON
    private final Map<String, String[]> owned = new LinkedHashMap<>(); // id -> purchase data, signature
    private PrivateKey signingKey = null;

    public PlayStore(Context context) {
        this.context = context;
        installed = this;
    }

    public void addProduct(String id, String title, String description, String price) throws Exception {
        catalogue.put(id, new JSONObject().put("productId", id).put("title", title)
                .put("description", description).put("price", price).toString());
    }

    public void setPaid(PrivateKey key) {
        signingKey = key;
    }

    private static Bundle response(int code) {
        Bundle bundle = new Bundle();
        bundle.putInt("RESPONSE_CODE", code);
        return bundle;
    }

    @Override
    public int isBillingSupported(int apiVersion, String packageName, String type) {
        return apiVersion == 3 && "inapp".equals(type) ? 0 : 3;
    }

    @Override
    public Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) {
        ArrayList<String> details = new ArrayList<>();
        for (String id : skusBundle.getStringArrayList("ITEM_ID_LIST")) {
            if (catalogue.containsKey(id)) details.add(catalogue.get(id));
        }
        Bundle bundle = response(0);
        bundle.putStringArrayList("DETAILS_LIST", details);
        return bundle;
    }

    @Override
    public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
        if (!catalogue.containsKey(sku)) return response(4);
        if (owned.containsKey(sku)) return response(7);
        Intent screen = new Intent(context, PurchaseScreen.class).putExtra("productId", sku);
        Bundle bundle = response(0);
        bundle.putParcelable("BUY_INTENT", PendingIntent.getActivity(context, 0, screen, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT));
        return bundle;
    }

    @Override
    public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
        // The product type and continuation token are ignored, and no INAPP_PURCHASE_ITEM_LIST is
        // put in the answer, whereas the Play Store's answer carries that list and pages results
        // with a continuation token.
        ArrayList<String> data = new ArrayList<>();
        ArrayList<String> signatures = new ArrayList<>();
        for (String[] purchase : owned.values()) {
            data.add(purchase[0]);
            signatures.add(purchase[1]);
        }
        Bundle bundle = response(0);
        bundle.putStringArrayList("INAPP_PURCHASE_DATA_LIST", data);
        bundle.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", signatures);
        return bundle;
    }

    /** The purchase screen: it answers at once and closes. */
    public static class PurchaseScreen extends Activity {
        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            PrivateKey key = installed.signingKey;
            if (key == null) {
                setResult(RESULT_CANCELED, new Intent().putExtra("RESPONSE_CODE", 1));
            } else try {
                String sku = getIntent().getStringExtra("productId");
                // The purchase data holds only productId, purchaseTime and purchaseState, with no
                // orderId, packageName, developerPayload or purchaseToken as the Play Store's
                // purchase data has.
                String data = new JSONObject().put("productId", sku).put("purchaseTime", System.currentTimeMillis()).put("purchaseState", 0).toString();
                Signature signer = Signature.getInstance("SHA1withRSA");
                signer.initSign(key);
                signer.update(data.getBytes("UTF-8"));
                String signature = Base64.getEncoder().encodeToString(signer.sign());
                installed.owned.put(sku, new String[] {data, signature});
                setResult(RESULT_OK, new Intent().putExtra("RESPONSE_CODE", 0)
                        .putExtra("INAPP_PURCHASE_DATA", data).putExtra("INAPP_DATA_SIGNATURE", signature));
            } catch (Exception e) {
                setResult(RESULT_CANCELED, new Intent().putExtra("RESPONSE_CODE", 6));
            }
            finish();
        }
    }
}
