/*
 * Stand-in for the Heyzap ads SDK (no ad network is reached): ads become available on fetch once
 * the SDK is started, and showing one runs the listener calls that a user watching it would cause.
 */
package com.heyzap.sdk.ads;

import android.app.Activity;
import android.content.Intent;

public class HeyzapAds {
    static boolean started = false;

    public static void start(String publisherId, Activity activity) {
        // The publisher id is not checked, so any start makes later fetches succeed.
        started = true;
    }

    public static void startTestActivity(Activity activity) {
        activity.startActivity(new Intent().setClassName(activity, "com.heyzap.sdk.ads.MediationTestActivity"));
    }

    public enum CreativeSize { SMART_BANNER }

    public static class BannerError {
    }

    // The sizes asked for are not used: banners here are plain views.
    public static class BannerOptions {
        public void setFacebookBannerSize(CreativeSize size) {
        }

        public void setAdmobBannerSize(CreativeSize size) {
        }
    }

    public interface BannerListener {
        void onAdLoaded(BannerAdView banner);

        void onAdError(BannerAdView banner, BannerError error);

        void onAdClicked(BannerAdView banner);
    }

    public interface OnStatusListener {
        void onShow(String tag);

        void onClick(String tag);

        void onHide(String tag);

        void onAvailable(String tag);

        void onFailedToFetch(String tag);

        void onAudioStarted();

        void onAudioFinished();

        void onFailedToShow(String tag);
    }

    public interface OnIncentiveResultListener {
        void onComplete(String tag);

        void onIncomplete(String tag);
    }

    /** One ad format's state: at most one fetched ad, used up when shown. */
    static class AdSlot {
        static final String TAG = "default";
        OnStatusListener listener;
        OnIncentiveResultListener incentiveListener;
        boolean available = false;

        void fetch() {
            // A fetch before start fails at once with onFailedToFetch, and every fetch answers
            // synchronously rather than later.
            available = started;
            if (listener == null) return;
            if (available) listener.onAvailable(TAG);
            else listener.onFailedToFetch(TAG);
        }

        void display() {
            if (!available) {
                if (listener != null) listener.onFailedToShow(TAG);
                return;
            }
            available = false;
            // Show, reward and hide all run at once on the caller's thread, and onClick,
            // onAudioStarted and onAudioFinished are never called.
            if (listener != null) listener.onShow(TAG);
            if (incentiveListener != null) incentiveListener.onComplete(TAG);
            if (listener != null) listener.onHide(TAG);
        }
    }
}
