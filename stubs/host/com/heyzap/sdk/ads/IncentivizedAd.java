/* Stand-in for the Heyzap SDK's rewarded videos, always watched to the end: see HeyzapAds. */
package com.heyzap.sdk.ads;

import android.app.Activity;

public class IncentivizedAd {
    static final HeyzapAds.AdSlot slot = new HeyzapAds.AdSlot();

    public static void fetch() {
        slot.fetch();
    }

    public static boolean isAvailable() {
        return slot.available;
    }

    public static void display(Activity activity) {
        // The activity is not used and no ad screen opens.
        slot.display();
    }

    public static void setOnStatusListener(HeyzapAds.OnStatusListener listener) {
        slot.listener = listener;
    }

    public static void setOnIncentiveResultListener(HeyzapAds.OnIncentiveResultListener listener) {
        slot.incentiveListener = listener;
    }
}
