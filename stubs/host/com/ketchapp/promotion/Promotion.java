/* Stand-in for the Ketchapp promotion SDK (no promotion is fetched): it starts the promotion screen. */
package com.ketchapp.promotion;

import android.app.Activity;
import android.content.Intent;

public class Promotion {
    public static void loadAndShow(Activity activity) {
        activity.startActivity(new Intent().setClassName(activity, "com.ketchapp.promotion.PromotionActivity"));
    }
}
