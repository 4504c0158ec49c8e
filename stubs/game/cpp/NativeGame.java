/*
 * Stand-in for the game's native (C++) side, which is not rebuilt: Robolectric shadows give the
 * helpers' native methods a body. Each call is printed and kept in order; installPlayStore puts
 * the billing stand-in on the device as the Play Store would be.
 */
package cpp;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.os.Looper;

import com.android.vending.billing.PlayStore;
import com.tordalor.heyzap.HeyzapHelper;
import com.tordalor.iap.IAPGooglePlay;
import com.tordalor.social.ShareAndroid;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Every shadow method passes its name and arguments to call, which renders them with
 * String.valueOf, so onPurchaseEvent("x", 2) becomes "onPurchaseEvent(x, 2)", prints it and
 * appends it to the static calls list that await polls. installPlayStore makes the billing bind
 * intent resolve and hands the new PlayStore to any bindService with that intent.
 */
public class NativeGame {
    public static final List<String> calls = new ArrayList<>();

    static void call(String method, Object... args) {
        String call = method + "(" + String.join(", ", Arrays.stream(args).map(String::valueOf).toArray(String[]::new)) + ")";
        System.out.println("native " + call);
        calls.add(call);
    }

    /** Idles the main looper until a call that starts so has come (work on other threads posts there), at most 5 s. */
    public static void await(String callStart) {
        shadowOf(Looper.getMainLooper()).idle();
        for (int i = 0; i < 500 && calls.stream().noneMatch(c -> c.startsWith(callStart)); i++) {
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                return;
            }
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    public static PlayStore installPlayStore(Application app) {
        Intent bind = new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending");
        ResolveInfo info = new ResolveInfo();
        info.serviceInfo = new ServiceInfo();
        info.serviceInfo.packageName = "com.android.vending";
        info.serviceInfo.name = "com.android.vending.billing.InAppBillingService";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(bind, info);
        PlayStore store = new PlayStore(app);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind, new ComponentName(info.serviceInfo.packageName, info.serviceInfo.name), store);
        return store;
    }

    @Implements(HeyzapHelper.class)
    public static class Heyzap {
        @Implementation
        public static void onHeyzapShowInterstitial(boolean shown) {
            call("onHeyzapShowInterstitial", shown);
        }

        @Implementation
        public static void onHeyzapHideInterstitial() {
            call("onHeyzapHideInterstitial");
        }

        @Implementation
        public static void onHeyzapRewardedVideoCallback(boolean completed) {
            call("onHeyzapRewardedVideoCallback", completed);
        }
    }

    @Implements(IAPGooglePlay.class)
    public static class Iap {
        @Implementation
        public static void onPurchasesRestored() {
            call("onPurchasesRestored");
        }

        @Implementation
        public static void onPostProductInformation(String productInfo) {
            call("onPostProductInformation", productInfo);
        }

        @Implementation
        public static void onPurchaseEvent(String productID, int eventType) {
            call("onPurchaseEvent", productID, eventType);
        }
    }

    @Implements(ShareAndroid.class)
    public static class Share {
        @Implementation
        public static void onShareDialogClosedAndroid(boolean dismissed) {
            call("onShareDialogClosedAndroid", dismissed);
        }
    }
}
