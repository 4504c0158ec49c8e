/*
 * Drives Google Play in-app billing for a Cocos2d-x game through IabHelper, exposing static entry
 * points to native code and reporting back through three native callbacks. init builds the single
 * instance, which registers for activity results, stores the product ids and starts helper setup
 * on the UI thread; a successful setup marks billing supported and queries the inventory. The
 * inventory listener serializes every product into one string for native code and finishes each of
 * its paths with onPurchasesRestored. Purchases run one at a time, tracked by the shared
 * is_purchasing and sku_in_purchase fields, and are answered with onPurchaseEvent.
 */
package com.tordalor.iap;

import android.content.Intent;
import android.preference.PreferenceManager;
import android.util.Log;

import java.util.Arrays;
import java.util.List;

import org.cocos2dx.lib.Cocos2dxHelper;

public class IAPGooglePlay implements PreferenceManager.OnActivityResultListener {
	static final String TAG = "cocos2d-x android iap";
	
	static IAPGooglePlay instance = null;
	/**
	 * Shared by every static entry point. It is created on the first setup and kept across later
	 * init calls, so a second init with a different key reuses the first helper.
	 */
	static IabHelper mHelper = null;

    // Set once billing setup has succeeded
    static boolean mBillingSupported = false;
    
    public static boolean canMakePurchases() {
        return mBillingSupported;
    }       
    
    static List<String> productSkus = null;
    
    public static void init(String _productSkus, String base64publicKey) {         	
    	if (instance == null) {
    		instance = new IAPGooglePlay();
    	}

    	// The ids are split on semicolons, so "coins;noads" gives ["coins", "noads"]. This list
    	// replaces any earlier one and is what fetchProducts queries.
    	productSkus = Arrays.asList(_productSkus.split(";"));
    	Log.d(TAG, base64publicKey);
    	instance.setup(base64publicKey);
    }
    
    IabHelper.QueryInventoryFinishedListener mGotInventoryListener = new IabHelper.QueryInventoryFinishedListener() {
        @Override
        public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
            Log.d(TAG, "Query inventory finished.");
            // A null helper or a failed query still calls onPurchasesRestored, so native code
            // waiting on the restore gets an answer, just without product data.
            if (mHelper == null) { 
            	onPurchasesRestored();
            	return;
            }

            if (result.isFailure()) {
                Log.e(TAG, "Failed to query inventory: " + result);
                onPurchasesRestored();
                return;
            }         
            
            Log.d(TAG, "Query inventory was successful.");
              
            // Each product becomes five fields joined by "<;>": id, title, description, price, and
            // a purchased flag of "1" or "0". Products are joined by "<;;>", so two products give
            // "a<;>Gem<;>Desc<;>$1<;>1<;;>b<;>...". j only serves to skip the separator before the
            // first product.
            String productInfoToCpp = "";
            int j = 0;

            List<SkuDetails> all_products = inventory.getAllSkus();
            for (SkuDetails productInfo : all_products) {

            	
            	productInfoToCpp = productInfoToCpp + (j == 0 ? "" : "<;;>") + /*0.Product ID*/ productInfo.getSku() + /*1.Title*/ "<;>" + productInfo.getTitle() + /*2.Description*/ "<;>" +  productInfo.getDescription() + "<;>"
            					+ /*3.Price*/ productInfo.getPrice() + /*4.Purchased*/ "<;>" + (inventory.hasPurchase(productInfo.getSku()) ? "1" : "0");

            	++j;
            }

            Log.d(TAG, "Products serialized: " + productInfoToCpp);
            onPostProductInformation(productInfoToCpp);
            onPurchasesRestored();

        }
    };   
    
    public static void restorePurchases() {
    	if (instance == null) {
            Log.d(TAG, "IAP not yet inited! You need to init iap before trying to fetch/restore the products.");
            onPurchasesRestored();
            return;
    	}
    	
         // Fetching is posted to the UI thread, matching how setup runs. With no instance, native
         // code is answered at once with onPurchasesRestored.
         Cocos2dxHelper.getActivity().runOnUiThread(new Runnable() {                  
                 
                 @Override                 
                 public void run() {

                 	instance.fetchProducts();

                 }
           });  

    }
    
    public static void dispose() {
        if (mHelper != null) {
    	    Log.d(TAG, "Unbinding Google Play IAP service connection");
            mHelper.dispose();
    	}
    }
    
    public static void purchaseNonConsumableProduct(String sku) {
    	// Any not-ready state, or a purchase already in flight, is rejected at once with event
    	// type 2, the same code used for failed purchases.
    	if (instance == null || mHelper == null || mHelper.mSetupDone == false || !canMakePurchases() || is_purchasing == true) {
            onPurchaseEvent(sku, 2);
    		return;
    	}
    	instance.purchaseNonConsumable(sku);
    }

    public static native void onPurchasesRestored();
    
    public static native void onPostProductInformation(String productInfo);

    public static native void onPurchaseEvent(String productID, int eventType);
    
    public IAPGooglePlay() {
    	// Registering here lets Cocos2dxHelper forward activity results to onActivityResult, where
    	// they are handed to the helper.
    	Cocos2dxHelper.addOnActivityResultListener(this);
    }
    
    public void setup(String base64publicKey) {

        // Create the helper, passing it our context and the public key to verify signatures with
        if (mHelper == null) mHelper = new IabHelper(Cocos2dxHelper.getActivity(), base64publicKey);

        // When setup is already done, only a fresh product query is started, and mBillingSupported
        // keeps its value from the earlier setup.
        if (mHelper.mSetupDone == true) {
            // The helper is already set up. Let's just fetch the purchases.
            Cocos2dxHelper.getActivity().runOnUiThread(new Runnable() {                  
        		
        		@Override                 
                public void run() {
                	
        			fetchProducts();
                
        		}	
    		}); 
            return;
        }  

        // enable debug logging (for a production application, you should set this to false).
        mHelper.enableDebugLogging(true);
            
    	// Start setup. This is asynchronous and the specified listener
        // will be called once setup completes.            	
        Cocos2dxHelper.getActivity().runOnUiThread(new Runnable() {                  
                
                @Override                 
                public void run() {
                	 Log.d(TAG, "Starting setup.");
                     mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {

                         @Override
                    	 public void onIabSetupFinished(IabResult result) {
                             Log.d(TAG, "Setup finished.");            

                             // On failure mBillingSupported is not set, no products are fetched,
                             // and onPurchasesRestored is not called from here.
                             if (!result.isSuccess()) {
                                 // If setup fails, billing stays unsupported; print error message.
                                 Log.e(TAG, "Problem setting up in-app billing: " + result);                               
                                 return;
                             }
                             
                             
                             mBillingSupported = true;
                             Log.d(TAG, "Setup successful.");               
                             // Fetch products since the billing is supported and setup is now ready.                      
                             fetchProducts();
                         }

                     });
                }
            }); 
    }

	
	public void fetchProducts() {
	    // Query the inventory of the configured products once setup is done.
	    if (mHelper != null && mHelper.mSetupDone == true) {
	        mHelper.queryInventoryAsync(true, productSkus, mGotInventoryListener); 
	    } else {
            Log.d(TAG, "IAP not yet inited! You need to init iap before trying to fetch/restore the products."); 
    		onPurchasesRestored();
	    }
	}
	
	/**
	 * Event type 0 means success and 2 means failure. The sku is read from sku_in_purchase, which
	 * was set when the flow was launched, not from the purchase argument. Both fields are then
	 * reset so another purchase can start.
	 */
	IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener() {
	    @Override
	    public void onIabPurchaseFinished(IabResult result, Purchase purchase) {
	        if (result.isFailure()) {
                Log.d(TAG, "Error purchasing: " + result);               
                onPurchaseEvent(sku_in_purchase, 2);
            }
            else {
                Log.d(TAG, "Success!");
                onPurchaseEvent(sku_in_purchase, 0);
            }    
            is_purchasing = false;
            sku_in_purchase = "";
	    }
	};
	
    /**
     * One purchase at a time: is_purchasing is set just before the flow launches and cleared by
     * the finished listener or by the exception path.
     */
    static String sku_in_purchase = "";
    static boolean is_purchasing = false;

    public void purchaseNonConsumable(String sku) {
    	
    	Log.d(TAG, "purchaseNonConsumable invoked " + sku); 

    	Cocos2dxHelper.getActivity().runOnUiThread(new Runnable() {                  
                 
                 @Override                 
                 public void run() {

                	// An empty developer payload is passed. 10001 is the request code handed to
                	// launchPurchaseFlow, and results come back through onActivityResult.
                	String payload = "";                	
                     try {
                    	 is_purchasing = true;
                    	 sku_in_purchase = sku;
                    	 mHelper.launchPurchaseFlow(Cocos2dxHelper.getActivity(), sku, 10001, mPurchaseFinishedListener, payload);
                 
                     } catch (IllegalStateException e) {
                         Log.d(TAG, "Please retry in a few seconds."); 
                         
                         // The helper's async flag is cleared with flagEndAsync, is_purchasing is
                         // reset, and native code gets failure type 2, so a later call can try
                         // again.
                         mHelper.flagEndAsync();
                         is_purchasing = false; 
                         onPurchaseEvent(sku, 2);
                         
                     }
                 }
           });  

    }

	@Override
	public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
	        Log.d(TAG, "onActivityResult(" + requestCode + ", " + resultCode + ", data)");
	        // Returns whatever the helper reports, which tells Cocos2dxHelper whether this result
	        // was handled by billing.
	        return mHelper.handleActivityResult(requestCode, resultCode, data);

	}	
}
