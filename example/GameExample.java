/*
 * The README's start: it plays the game's native side and the user against the Java side, and
 * prints what comes back ("native ..." lines are the callbacks that the native side receives).
 */
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.android.vending.billing.PlayStore;
import com.google.android.gms.games.Games;
import com.tordalor.heyzap.HeyzapHelper;
import com.tordalor.iap.IAPGooglePlay;
import com.tordalor.ketchapp.KetchappAdHelper;
import com.tordalor.social.GooglePlayServices;
import com.tordalor.social.ShareAndroid;

import cpp.NativeGame;

import java.io.File;
import java.io.FileOutputStream;
import java.security.KeyPairGenerator;
import java.util.Base64;

import org.cocos2dx.cpp.AppActivity;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

@RunWith(RobolectricTestRunner.class)
public class GameExample {
    /**
     * Set from the controller in play and read by the helpers below, which look at what this
     * activity started.
     */
    AppActivity activity;

    static void say(String line) {
        System.out.println(line);
    }

    /**
     * Consumes the next activity the game started. A screen named by class gives its class name; a
     * page opened by address, such as the social pages, gives its data string.
     */
    String started() {
        Intent intent = shadowOf(activity).getNextStartedActivity();
        return intent.getComponent() != null ? intent.getComponent().getClassName() : intent.getDataString();
    }

    /**
     * Consumes the next screen started for result and prints its request code, so a later step can
     * answer it or just clear it off the queue.
     */
    IntentForResult startedForResult() {
        IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        say("   screen started for result, request " + started.requestCode + ": " + started.intent);
        return started;
    }

    /**
     * Runs the tasks posted to the main looper; the banner and the sign-in picker appear only
     * after this.
     */
    void idle() {
        shadowOf(activity.getMainLooper()).idle();
    }

    @Test
    public void play() throws Exception {
        // setup takes the activity through create, start and resume, so AppActivity.getInstance is
        // already set before any helper runs.
        ActivityController<AppActivity> game = Robolectric.buildActivity(AppActivity.class).setup();
        activity = game.get();
        ViewGroup content = activity.findViewById(android.R.id.content);
        say("1 start: AppActivity.getInstance() is the running activity: " + (AppActivity.getInstance() == activity)
                + "; main frame is the content view: " + (content.getChildAt(0) == activity.getMainFrameLayout()));

        say("2 ads: interstitial");
        HeyzapHelper.init("example-publisher");
        HeyzapHelper.fetchInterstitial();
        say("   available: " + HeyzapHelper.isInterstitialAvailable());
        HeyzapHelper.showInterstitial();

        say("3 ads: rewarded video");
        HeyzapHelper.fetchRewardedVideo();
        say("   available: " + HeyzapHelper.isRewardedVideoAvailable());
        HeyzapHelper.showRewardedVideo();

        say("4 ads: banner");
        HeyzapHelper.showBanner();
        // The banner view is attached by a posted task, so the looper must run before the main
        // frame is inspected.
        idle();
        LinearLayout container = (LinearLayout) activity.getMainFrameLayout().getChildAt(0);
        say("   visible: " + HeyzapHelper.isBannerVisible() + "; " + container.getChildAt(0).getClass().getSimpleName()
                + " in the main frame, gravity BOTTOM|CENTER_HORIZONTAL: " + (container.getGravity() == (android.view.Gravity.BOTTOM | android.view.Gravity.CENTER_HORIZONTAL)));
        HeyzapHelper.destroyBanner();
        say("   after destroyBanner visible: " + HeyzapHelper.isBannerVisible() + ", banner views left in the main frame: " + activity.getMainFrameLayout().getChildCount());

        say("5 ads: test screen");
        HeyzapHelper.showTestView();
        say("   started: " + started());

        say("6 IAP: init with coins;noads");
        PlayStore store = NativeGame.installPlayStore(activity.getApplication());
        store.addProduct("coins", "Coins", "A bag of coins", "$0.99");
        store.addProduct("noads", "No ads", "Removes the ads", "$1.99");
        // A fresh RSA key each run. The store here never gets setPaid, so the purchase in step 8
        // comes back unpaid, which the tests record as onPurchaseEvent(noads, 2).
        String gamePublicKey = Base64.getEncoder().encodeToString(KeyPairGenerator.getInstance("RSA").generateKeyPair().getPublic().getEncoded());
        IAPGooglePlay.init("coins;noads", gamePublicKey);
        // The inventory query runs on a worker thread, so the example waits until the native side
        // hears onPurchasesRestored.
        NativeGame.await("onPurchasesRestored");
        say("   canMakePurchases: " + IAPGooglePlay.canMakePurchases());

        say("7 IAP: restore");
        // The record is emptied first, so what is awaited afterwards can only come from this
        // restore.
        NativeGame.calls.clear();
        IAPGooglePlay.restorePurchases();
        NativeGame.await("onPurchasesRestored");

        say("8 IAP: buy noads; the user answers the purchase screen");
        IAPGooglePlay.purchaseNonConsumableProduct("noads");
        IntentForResult request = startedForResult();
        // The purchase screen is built from the very intent the game sent, and its result is then
        // handed back to the game as the store's answer.
        Activity screen = Robolectric.buildActivity(PlayStore.PurchaseScreen.class, request.intent).setup().get();
        say("   purchase screen answers result " + shadowOf(screen).getResultCode() + ", RESPONSE_CODE " + shadowOf(screen).getResultIntent().getIntExtra("RESPONSE_CODE", 0));
        shadowOf(activity).receiveResult(request.intent, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());

        say("9 IAP: dispose");
        IAPGooglePlay.dispose();
        say("   billing connections unbound: " + shadowOf(activity.getApplication()).getUnboundServiceConnections().size());

        say("10 promo");
        KetchappAdHelper.ShowInterstitial("example-key");
        say("   started: " + started());

        say("11 Play Games sign-in; the user picks an account");
        GooglePlayServices.signIn();
        idle();
        // The account picker is answered RESULT_OK with no data, which the tests show is enough to
        // be signed in.
        IntentForResult picker = startedForResult();
        shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK, null);
        idle();
        say("   signed in: " + GooglePlayServices.isSignedIn());

        say("12 leaderboards");
        GooglePlayServices.showLeaderboard("best");
        // Only consumes the leaderboard screen, so that later calls to started see the screen
        // after it.
        startedForResult();
        GooglePlayServices.submitScore("best", 1200);
        say("   best scores kept by the service: " + Games.Leaderboards.bestScores);

        say("13 achievements");
        GooglePlayServices.showAchievements();
        startedForResult();
        GooglePlayServices.unlockAchievement("first-win");
        GooglePlayServices.incrementAchievement("ten-games", 3);
        say("   unlocked: " + Games.Achievements.unlocked + ", steps: " + Games.Achievements.steps);
        GooglePlayServices.signOut();
        say("   after signOut signed in: " + GooglePlayServices.isSignedIn());

        say("14 social pages");
        GooglePlayServices.openFacebookPage("tordalor", "123");
        say("   opened: " + started());
        GooglePlayServices.openTwitterPage("tordalor");
        say("   opened: " + started());

        say("15 share");
        // A small 8x8 PNG in the cache dir serves as the image to share.
        File image = new File(activity.getCacheDir(), "score.png");
        try (FileOutputStream out = new FileOutputStream(image)) {
            Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        ShareAndroid.showShareViewAndroid(image.getPath(), "My score: 1200", "https://play.example/tordalor");
        // The first broadcast is the media scan, and its data is the copy of the image made for
        // sharing.
        say("   media scan: " + shadowOf(activity.getApplication()).getBroadcastIntents().get(0).getData().getPath());
        // The started activity is a chooser; the share intent itself travels in its EXTRA_INTENT
        // extra.
        Intent share = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        say("   chooser text: " + share.getStringExtra(Intent.EXTRA_TEXT) + "; image: " + share.getParcelableExtra(Intent.EXTRA_STREAM));

        say("1 end: a banner, then the activity is destroyed");
        HeyzapHelper.showBanner();
        idle();
        // Destroying the activity runs AppActivity.onDestroy, which tells the ads helper, so the
        // banner no longer reports visible.
        game.pause().stop().destroy();
        say("   banner visible after destroy: " + HeyzapHelper.isBannerVisible());
    }
}
