/*
 * Connects a Cocos2d-x game to the Heyzap ads SDK through static methods that native code calls,
 * and reports back through the native callbacks at the end. init registers the SDK status
 * listeners once and then starts the SDK. The interstitial and rewarded-video methods check
 * availability before they display anything, and the listeners pass shows, hides and rewarded
 * outcomes back to native code. The banner is built lazily on the UI thread and tracked by two
 * static fields; a non-null bannerAdView is the only sign that a banner exists, and destroyBanner
 * clears both so that showBanner can build a new one.
 */
package com.tordalor.heyzap;

import android.app.Activity;
import android.graphics.Point;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.heyzap.sdk.ads.BannerAdView;
import com.heyzap.sdk.ads.HeyzapAds;
import com.heyzap.sdk.ads.IncentivizedAd;
import com.heyzap.sdk.ads.InterstitialAd;

import org.cocos2dx.cpp.AppActivity;
import org.cocos2dx.lib.Cocos2dxHelper;

public class HeyzapHelper {

        private static final String TAG = "HeyzapHelper";

        private static LinearLayout bannerContainer = null;
        /**
         * Non-null from the moment showBanner's UI-thread task creates it until destroyBanner
         * runs. isBannerVisible reads only this field, so "visible" means created, not loaded.
         */
        private static BannerAdView bannerAdView = null;

        /**
         * Reset to false before each rewarded display and set by the incentive-result listener;
         * the same outcome also goes to native code through onHeyzapRewardedVideoCallback.
         */
        private static boolean isRewardedVideoCompleted = false;

        
        /**
         * Guards SetupListeners so that repeated init calls do not register the status listeners
         * again.
         */
        private static boolean isListenersSetup = false;
        


        public static void init(String publisherId) {

        	Log.d(TAG, "Initializing heyzap with id: " + publisherId);
                // Listeners are registered before HeyzapAds.start, and only on the first call.
                // Each later call starts the SDK again with the given id without registering
                // anything.
                if (isListenersSetup == false) {
                    SetupListeners();
                    isListenersSetup = true;
                }
            HeyzapAds.start(publisherId, Cocos2dxHelper.getActivity());
        }

        // show test view-controller for debugging
        public static void showTestView() {
            HeyzapAds.startTestActivity(Cocos2dxHelper.getActivity());
        }

        public static boolean isInterstitialAvailable() {
            return InterstitialAd.isAvailable();
        }

        /**
         * When nothing is cached, only a log line is written and no native callback fires, so
         * native code hears nothing back from this call.
         */
        public static void showInterstitial() {
            if (isInterstitialAvailable()) {
            	Log.d(TAG, "Showing interstitial ad.");
                InterstitialAd.display(Cocos2dxHelper.getActivity());
            } else {
            	Log.d(TAG, "Can't show interstitial ad because it is not loaded.");
            }
        }

        public static void fetchInterstitial() {
        	Log.d(TAG, "Fetch interstitial ad.");
            InterstitialAd.fetch();
        }


        public static boolean isRewardedVideoAvailable() {
            return IncentivizedAd.isAvailable();
        }

        /**
         * The completion flag is cleared before display so a true left over from an earlier video
         * cannot carry over. If no video is available, only a log line is written and no native
         * callback fires.
         */
        public static void showRewardedVideo() {
            if (isRewardedVideoAvailable()) {
            	Log.d(TAG, "Showing rewarded video ad.");
                isRewardedVideoCompleted = false;
                IncentivizedAd.display(Cocos2dxHelper.getActivity());
            } else {
            	Log.d(TAG, "Can't show rewarded video ad because it is not loaded.");
            }
        }

        public static void fetchRewardedVideo() {
        	Log.d(TAG, "Fetching rewarded video ad.");
            IncentivizedAd.fetch();
        }

        public static boolean isBannerVisible() {
            return bannerAdView != null;
        }

        /**
         * View objects are created and attached inside the posted Runnable because Android views
         * may only be touched on the UI thread. This early return only avoids posting when a
         * banner already exists.
         */
        public static void showBanner() {

            if (isBannerVisible()) {
            	Log.d(TAG, "Banner ad already showing.");
                return;
            }

            Cocos2dxHelper.getActivity().runOnUiThread(new Runnable() {

                @Override
                public void run() {
                	// A second call posted before this one ran finds the banner already built.
                	if (isBannerVisible()) return;
                	Log.d(TAG, "Loading banner ad onto view. 1");    
                		
                	Activity activity = Cocos2dxHelper.getActivity();

                	final Display display = activity.getWindowManager().getDefaultDisplay();
                	final Point size = new Point();
                	display.getSize(size);
                	final int width = size.x;
                	final int height = size.y;


                	// A vertical container with bottom and horizontal-center gravity places the
                	// banner at the bottom middle of the area the container gets. With the
                	// MATCH_PARENT params below, that area is the whole main frame.
                	bannerContainer = new LinearLayout(activity);
                	bannerContainer.setOrientation(LinearLayout.VERTICAL);
                	bannerContainer.setGravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);

                	bannerAdView = new BannerAdView(activity);

                	Log.d(TAG, "Loading banner ad onto view. 2");

                	// Both network-specific banner sizes are set to SMART_BANNER on this view's
                	// options before load is called at the end of the task.
                	HeyzapAds.BannerOptions bannerOptions = bannerAdView.getBannerOptions();
                	bannerOptions.setFacebookBannerSize(HeyzapAds.CreativeSize.SMART_BANNER);
                    bannerOptions.setAdmobBannerSize(HeyzapAds.CreativeSize.SMART_BANNER);

                    Log.d(TAG, "Loading banner ad onto view. 3");


                	// The container is added to the activity's main frame layout, reached through
                	// AppActivity's singleton. This layout is the parent that destroyBanner later
                	// removes the container from.
                	FrameLayout bannerWrapper = AppActivity.getInstance().getMainFrameLayout();
                	Log.d(TAG, "Loading banner ad onto view. 3.5 (Banner warpper null: " + (bannerWrapper == null) + ")");


                    RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams (RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
                       	 params.addRule(RelativeLayout.CENTER_HORIZONTAL);
                       	 params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);

                	bannerContainer.addView(bannerAdView);
                	bannerWrapper.addView(bannerContainer, params);

                	Log.d(TAG, "Loading banner ad onto view. 4");

	                // set up a listener (optional):
	                bannerAdView.setBannerListener(new HeyzapAds.BannerListener() {
	                        @Override
	                        public void onAdLoaded(BannerAdView banner) {
	                        	Log.d(TAG, "Banner ad loaded.");
	                        }

	                        @Override
	                        public void onAdError(BannerAdView banner, HeyzapAds.BannerError error) {
	                        	Log.d(TAG, "Banner ad failed to load.");
	                        }

	                        @Override
	                        public void onAdClicked(BannerAdView banner) {	
	                        	
	                        }
	                    });					

                    Log.d(TAG, "Loading banner ad onto view. 5 (final)");

	               	// The listener is attached before load, so this request's loaded and error
	               	// callbacks reach it; they only log.
	               	bannerAdView.load();
            	}					

        	});

        }

        /**
         * Clearing the reference lets isBannerVisible report false, so a later showBanner builds a
         * new banner. The container leaves the main layout on the UI thread.
         */
        public static void destroyBanner() {
        	Log.d(TAG, "Destroying banner ad.");
        	if (bannerAdView != null) bannerAdView.destroy();
        	bannerAdView = null;
        	final LinearLayout container = bannerContainer;
        	bannerContainer = null;
        	if (container != null) Cocos2dxHelper.getActivity().runOnUiThread(new Runnable() {
        		@Override
        		public void run() {
        			((ViewGroup) container.getParent()).removeView(container);
        		}
        	});
        }

        /**
         * Activity teardown releases the banner the same way destroyBanner does; the ad status
         * listeners and the SDK are left as they are.
         */
        public static void OnActivityDestroy() {
        	destroyBanner();
        }


        // Listeners
        private static void SetupListeners() {
    	    // Interstitial outcomes go to native code: onShow reports true, onFailedToShow reports
    	    // false, and onHide reports the close. Clicks, availability, fetch failures and audio
    	    // events are ignored.
    	    InterstitialAd.setOnStatusListener(new HeyzapAds.OnStatusListener() {
    	        @Override
    	        public void onShow(final String tag) {
					onHeyzapShowInterstitial(true);
					Log.d(TAG, "Interstitial ad shown.");
    	        }
    	        @Override
    	        public void onClick(final String tag) {
    	        }
    	        @Override
    	        public void onHide(final String tag) {
					onHeyzapHideInterstitial();
					Log.d(TAG, "Interstitial closed.");
    	        }
    	        @Override
    	        public void onAvailable(final String tag) {

    	        }
    	        @Override
    	        public void onFailedToFetch(final String tag) {

    	        }
    	        @Override
    	        public void onAudioStarted() { }
    	        @Override
    	        public void onAudioFinished() { }
                @Override
                public void onFailedToShow(final String tag) {
                	onHeyzapShowInterstitial(false);
                	Log.d(TAG, "Interstitial ad failed to show.");
                }

    	    });

    	    // The rewarded status listener only logs closes. The reward outcome comes from the
    	    // incentive-result listener below, not from onHide.
    	    IncentivizedAd.setOnStatusListener(new HeyzapAds.OnStatusListener() {
    	        @Override
    	        public void onShow(final String tag) {
    	        }
    	        @Override
    	        public void onClick(final String tag) {
    	        }
    	        @Override
    	        public void onHide(final String tag) {
    	        	Log.d(TAG, "Closing rewarded video ad");
    	        }
    	        @Override
    	        public void onAvailable(final String tag) {
                   

    	        }
    	        @Override
    	        public void onFailedToFetch(final String tag) {

    	        }
    	        @Override
    	        public void onAudioStarted() { }
    	        @Override
    	        public void onAudioFinished() { }
                @Override
                public void onFailedToShow(final String tag) {
                	
                }

    	    });


            // onComplete and onIncomplete each set the completion flag and then pass the same
            // value to native code.
            IncentivizedAd.setOnIncentiveResultListener(new HeyzapAds.OnIncentiveResultListener() {

                @Override
                public void onComplete(String tag) {
					isRewardedVideoCompleted = true;
					Log.d(TAG, "Rewarded video ad completed.");
                    onHeyzapRewardedVideoCallback(true);

                }

                @Override
                public void onIncomplete(String tag) {
                    isRewardedVideoCompleted = false;
                    Log.d(TAG, "Rewarded video ad failed.");
                    onHeyzapRewardedVideoCallback(false);

                }
            });

    	}



        /**
         * Implemented in native code through JNI. The listeners above call these directly from the
         * SDK callbacks, with no hop to another thread.
         */
        public static native void onHeyzapShowInterstitial(boolean shown);

        public static native void onHeyzapHideInterstitial();

        public static native void onHeyzapRewardedVideoCallback(boolean completed);
    }
