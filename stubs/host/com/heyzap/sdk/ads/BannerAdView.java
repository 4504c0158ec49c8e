/* Stand-in for the Heyzap SDK's banner view: a plain view whose banner loads at once. */
package com.heyzap.sdk.ads;

import android.content.Context;
import android.view.ViewGroup;
import android.widget.FrameLayout;

public class BannerAdView extends FrameLayout {
    private final HeyzapAds.BannerOptions bannerOptions = new HeyzapAds.BannerOptions();
    private HeyzapAds.BannerListener bannerListener;

    public BannerAdView(Context context) {
        super(context);
    }

    public HeyzapAds.BannerOptions getBannerOptions() {
        return bannerOptions;
    }

    public void setBannerListener(HeyzapAds.BannerListener listener) {
        bannerListener = listener;
    }

    /**
     * The listener hears of a loaded banner at once, on the caller's thread, with no network load.
     */
    public void load() {
        if (bannerListener != null) bannerListener.onAdLoaded(this);
    }

    // The banner leaves the screen.
    public void destroy() {
        if (getParent() != null) ((ViewGroup) getParent()).removeView(this);
    }
}
