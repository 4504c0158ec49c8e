/*
 * Wraps the Play Store billing service for a game's in-app products. startSetup must run first: it
 * binds the service and, once connected, stores the interface in mService, which every later call
 * uses. Purchases and inventory queries share one in-progress flag, set by flagStartAsync and
 * cleared by flagEndAsync, so starting a second one before the first ends throws. A purchase's
 * answer arrives as an activity result and must be passed to handleActivityResult, which matches
 * it to the stored request code and listener. Every purchase read from the service must pass
 * verifyPurchase against the key given at creation before it becomes a Purchase.
 */
package com.tordalor.iap;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender.SendIntentException;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;
import android.util.Log;

import com.android.vending.billing.IInAppBillingService;

import java.security.KeyFactory;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

import org.json.JSONException;

/**
 * Talks to the Play Store's billing service (API version 3) for in-app products: setup, inventory
 * query and the purchase flow, whose result comes back through handleActivityResult. One async
 * operation (a query or a purchase) runs at a time.
 */
public class IabHelper {
    static final String TAG = "IabHelper";

    // The helper's own result codes, beside the service's 0..8
    public static final int IABHELPER_REMOTE_EXCEPTION = -1001;
    public static final int IABHELPER_BAD_RESPONSE = -1002;
    public static final int IABHELPER_VERIFICATION_FAILED = -1003;
    public static final int IABHELPER_SEND_INTENT_FAILED = -1004;
    public static final int IABHELPER_USER_CANCELLED = -1005;

    /**
     * Indexed directly by the service's response code, so the order must stay 0 to 8.
     */
    static final String[] RESPONSE_DESCS = ("OK/User canceled/Unknown/Billing unavailable/Item unavailable/"
            + "Developer error/Error/Item already owned/Item not owned").split("/");
    /**
     * Indexed by IABHELPER_REMOTE_EXCEPTION minus the code, so -1001 maps to 0 and -1005 to 4; the
     * order must follow the constants above.
     */
    static final String[] HELPER_RESPONSE_DESCS = ("Remote exception/Bad response/Signature verification failed/"
            + "Send intent failed/User cancelled").split("/");

    public interface OnIabSetupFinishedListener {
        void onIabSetupFinished(IabResult result);
    }

    public interface QueryInventoryFinishedListener {
        void onQueryInventoryFinished(IabResult result, Inventory inv);
    }

    public interface OnIabPurchaseFinishedListener {
        void onIabPurchaseFinished(IabResult result, Purchase info);
    }

    /**
     * Set from ctx.getApplicationContext(), so the helper does not hold on to the activity that
     * created it.
     */
    Context mContext;
    String mSignatureBase64;
    boolean mDebugLog = false;
    /**
     * True only after the connected service answered 0 to the in-app support check; dispose clears
     * it.
     */
    boolean mSetupDone = false;
    /**
     * Shared by purchases and inventory queries; a query clears it from its worker thread.
     */
    boolean mAsyncInProgress = false;
    IInAppBillingService mService;
    ServiceConnection mServiceConn;
    /**
     * The pending purchase. handleActivityResult accepts a result only with this request code
     * while the listener is set, and clears the listener so each result is handled once.
     */
    int mRequestCode;
    OnIabPurchaseFinishedListener mPurchaseListener;

    public IabHelper(Context ctx, String base64PublicKey) {
        mContext = ctx.getApplicationContext();
        mSignatureBase64 = base64PublicKey;
    }

    public void enableDebugLogging(boolean enable) {
        mDebugLog = enable;
    }

    void logDebug(String msg) {
        if (mDebugLog) Log.d(TAG, msg);
    }

    public static String getResponseDesc(int code) {
        if (code >= 0 && code < RESPONSE_DESCS.length) return code + ":" + RESPONSE_DESCS[code];
        // Helper codes count down from -1001. For -1003, helperIndex is -1001 - (-1003) = 2, which
        // gives Signature verification failed; 42 fits neither table and falls through to Unknown.
        int helperIndex = IABHELPER_REMOTE_EXCEPTION - code;
        if (helperIndex >= 0 && helperIndex < HELPER_RESPONSE_DESCS.length) return code + ":" + HELPER_RESPONSE_DESCS[helperIndex];
        return code + ":Unknown response code";
    }

    /**
     * Binds the billing service. The listener hears of failure 3 when no service is installed,
     * else of the service's answer on in-app billing support.
     */
    public void startSetup(final OnIabSetupFinishedListener listener) {
        Intent serviceIntent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
        serviceIntent.setPackage("com.android.vending");
        // When no service answers the bind intent, the listener hears 3 at once on the caller's
        // thread and nothing is bound, so a later dispose has no connection to unbind.
        if (mContext.getPackageManager().queryIntentServices(serviceIntent, 0).isEmpty()) {
            listener.onIabSetupFinished(new IabResult(3, "Billing service unavailable on device."));
            return;
        }
        mServiceConn = new ServiceConnection() {
            @Override
            public void onServiceDisconnected(ComponentName name) {
                mService = null;
            }

            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                logDebug("Billing service connected.");
                mService = IInAppBillingService.Stub.asInterface(service);
                int response;
                try {
                    // Asks for version 3 support of in-app products; a RemoteException counts as
                    // -1001, so setup then reports failure with that code.
                    response = mService.isBillingSupported(3, mContext.getPackageName(), "inapp");
                } catch (RemoteException e) {
                    response = IABHELPER_REMOTE_EXCEPTION;
                }
                mSetupDone = response == 0;
                listener.onIabSetupFinished(new IabResult(response, mSetupDone ? "Setup successful." : "Error checking for billing v3 support."));
            }
        };
        // On this path the listener is called only from onServiceConnected, after the bind has
        // connected.
        mContext.bindService(serviceIntent, mServiceConn, Context.BIND_AUTO_CREATE);
    }

    public void dispose() {
        logDebug("Disposing.");
        // Unbinds only when startSetup got as far as binding. Clearing mPurchaseListener makes a
        // late purchase result return false from handleActivityResult.
        if (mServiceConn != null) mContext.unbindService(mServiceConn);
        mSetupDone = false;
        mServiceConn = null;
        mService = null;
        mPurchaseListener = null;
    }

    void flagStartAsync(String operation) {
        // Throws instead of waiting, so callers must not start a purchase or query while another
        // is pending.
        if (mAsyncInProgress) throw new IllegalStateException("Can't start async operation (" + operation + ") because another is in progress.");
        mAsyncInProgress = true;
    }

    public void flagEndAsync() {
        mAsyncInProgress = false;
    }

    /**
     * Throws IllegalStateException while another async operation is under way. A refused buy
     * intent is reported at once; else the purchase screen is started for result.
     */
    public void launchPurchaseFlow(Activity act, String sku, int requestCode, OnIabPurchaseFinishedListener listener, String extraData) {
        // The flag is set before any failure path, and each failure path below clears it again.
        flagStartAsync("launchPurchaseFlow");
        try {
            Bundle buyIntentBundle = mService.getBuyIntent(3, mContext.getPackageName(), sku, "inapp", extraData);
            int response = buyIntentBundle.getInt("RESPONSE_CODE");
            // A refused buy intent, such as an item already owned (7), ends the operation at once
            // with a null purchase and no screen.
            if (response != 0) {
                flagEndAsync();
                listener.onIabPurchaseFinished(new IabResult(response, "Unable to buy item"), null);
                return;
            }
            PendingIntent pendingIntent = buyIntentBundle.getParcelable("BUY_INTENT");
            mRequestCode = requestCode;
            mPurchaseListener = listener;
            act.startIntentSenderForResult(pendingIntent.getIntentSender(), requestCode, new Intent(), 0, 0, 0);
        } catch (SendIntentException | RemoteException e) {
            flagEndAsync();
            listener.onIabPurchaseFinished(new IabResult(IABHELPER_SEND_INTENT_FAILED, "Failed to send intent."), null);
        }
    }

    /**
     * False for a result that is not the purchase's. Else the purchase listener hears of it: a paid
     * answer whose signature checks out is success, anything else failure.
     */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        // A result that is not this helper's pending purchase returns false and leaves the
        // in-progress flag unchanged.
        if (requestCode != mRequestCode || mPurchaseListener == null) return false;
        OnIabPurchaseFinishedListener listener = mPurchaseListener;
        // Cleared before the listener is called, so a second delivery of the same result returns
        // false.
        mPurchaseListener = null;
        flagEndAsync();

        // With no data the answer is -1002; a missing RESPONSE_CODE extra reads as 0.
        int response = data == null ? IABHELPER_BAD_RESPONSE : data.getIntExtra("RESPONSE_CODE", 0);
        if (resultCode != Activity.RESULT_OK || response != 0) {
            logDebug("Purchase failed. Result code: " + resultCode + ", response: " + getResponseDesc(response));
            // A cancelled screen with response 0 becomes -1005; any non-zero response is passed on
            // as it is, so RESULT_OK with 7 reports 7.
            listener.onIabPurchaseFinished(new IabResult(response != 0 ? response : IABHELPER_USER_CANCELLED, "Problem purchasing item."), null);
            return true;
        }
        String purchaseData = data.getStringExtra("INAPP_PURCHASE_DATA");
        Purchase purchase = null;
        try {
            // A missing INAPP_PURCHASE_DATA makes verifyPurchase fail inside its catch, and JSON
            // without productId throws here; either way purchase stays null and -1003 is reported.
            if (verifyPurchase(purchaseData, data.getStringExtra("INAPP_DATA_SIGNATURE"))) purchase = new Purchase(purchaseData);
        } catch (JSONException e) {
            Log.e(TAG, "Bad purchase data: " + purchaseData);
        }
        listener.onIabPurchaseFinished(purchase != null ? new IabResult(0, "Success")
                : new IabResult(IABHELPER_VERIFICATION_FAILED, "Purchase signature verification failed."), purchase);
        return true;
    }

    /**
     * Runs on a worker thread and posts its result to the main thread: the owned purchases, then,
     * when asked, the details of the given products.
     */
    public void queryInventoryAsync(final boolean querySkuDetails, final List<String> moreSkus, final QueryInventoryFinishedListener listener) {
        final Handler handler = new Handler(Looper.getMainLooper());
        // Set on the caller's thread before the worker starts, so a second call fails at once
        // instead of racing this one.
        flagStartAsync("refresh inventory");
        new Thread(new Runnable() {
            @Override
            public void run() {
                final Inventory inv = new Inventory();
                int response;
                try {
                    response = queryPurchases(inv);
                    // Product details are asked for only after the owned purchases were read
                    // successfully.
                    if (response == 0 && querySkuDetails) response = querySkuDetails(inv, moreSkus);
                } catch (RemoteException e) {
                    response = IABHELPER_REMOTE_EXCEPTION;
                } catch (JSONException e) {
                    response = IABHELPER_BAD_RESPONSE;
                }
                final IabResult result = new IabResult(response, response == 0 ? "Inventory refresh successful." : "Error refreshing inventory.");
                // Cleared on the worker before posting, so the listener may start the next
                // operation.
                flagEndAsync();
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        // The inventory is passed on even on failure, and may then be partly
                        // filled.
                        listener.onQueryInventoryFinished(result, inv);
                    }
                });
            }
        }).start();
    }

    int queryPurchases(Inventory inv) throws RemoteException, JSONException {
        Bundle ownedItems = mService.getPurchases(3, mContext.getPackageName(), "inapp", null);
        int response = ownedItems.getInt("RESPONSE_CODE");
        if (response != 0) return response;
        ArrayList<String> purchaseDataList = ownedItems.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
        ArrayList<String> signatureList = ownedItems.getStringArrayList("INAPP_DATA_SIGNATURE_LIST");
        for (int i = 0; i < purchaseDataList.size(); ++i) {
            // The two lists are parallel. One bad signature aborts the whole query with -1003 and
            // keeps the purchases already added; a repeated SKU overwrites the earlier entry.
            if (!verifyPurchase(purchaseDataList.get(i), signatureList.get(i))) return IABHELPER_VERIFICATION_FAILED;
            Purchase purchase = new Purchase(purchaseDataList.get(i));
            inv.mPurchaseMap.put(purchase.getSku(), purchase);
        }
        return 0;
    }

    int querySkuDetails(Inventory inv, List<String> skus) throws RemoteException, JSONException {
        Bundle querySkus = new Bundle();
        // skus must not be null, since the ArrayList copy needs a collection.
        querySkus.putStringArrayList("ITEM_ID_LIST", new ArrayList<String>(skus));
        Bundle skuDetails = mService.getSkuDetails(3, mContext.getPackageName(), "inapp", querySkus);
        int response = skuDetails.getInt("RESPONSE_CODE");
        if (response != 0) return response;
        for (String json : skuDetails.getStringArrayList("DETAILS_LIST")) {
            SkuDetails details = new SkuDetails(json);
            inv.mSkuMap.put(details.getSku(), details);
        }
        return 0;
    }

    /**
     * SHA1withRSA over the purchase JSON, with the base64 X.509 public key given at creation.
     */
    boolean verifyPurchase(String signedData, String signature) {
        try {
            Signature sig = Signature.getInstance("SHA1withRSA");
            // The key is decoded on every call; a bad key, a null signature or null data all end
            // in the catch and count as not verified.
            sig.initVerify(KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(Base64.getDecoder().decode(mSignatureBase64))));
            sig.update(signedData.getBytes("UTF-8"));
            return sig.verify(Base64.getDecoder().decode(signature));
        } catch (Exception e) {
            Log.e(TAG, "Signature verification failed: " + e);
            return false;
        }
    }
}
