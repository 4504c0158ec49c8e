/*
 * Checks the ads helpers against the running game. It reads the native callbacks from
 * NativeGame.calls and the banner from the main frame.
 */
package com.tordalor.heyzap;

import static cpp.NativeGame.calls;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.heyzap.sdk.ads.BannerAdView;
import com.tordalor.GameTest;
import com.tordalor.ketchapp.KetchappAdHelper;

import java.util.List;

import org.junit.Test;
import org.robolectric.util.ReflectionHelpers;

public class AdsTest extends GameTest {
    @Test
    public void interstitialShowsOnceLoadedWithOneSetOfListeners() {
        // Initialised twice; the exact call list further down shows that the second init adds no
        // extra listeners.
        HeyzapHelper.init("pub-1");
        HeyzapHelper.init("pub-1");
        // Nothing is loaded yet, so showing must report nothing to the native side.
        HeyzapHelper.showInterstitial();
        assertEquals(List.of(), calls);

        HeyzapHelper.fetchInterstitial();
        assertTrue(HeyzapHelper.isInterstitialAvailable());
        HeyzapHelper.showInterstitial();
        assertEquals(List.of("onHeyzapShowInterstitial(true)", "onHeyzapHideInterstitial()"), calls);
        // Showing uses up the loaded interstitial.
        assertFalse(HeyzapHelper.isInterstitialAvailable());
    }

    @Test
    public void rewardedVideoRewardsTheWatcher() {
        HeyzapHelper.init("pub-1");
        HeyzapHelper.fetchRewardedVideo();
        assertTrue(HeyzapHelper.isRewardedVideoAvailable());
        HeyzapHelper.showRewardedVideo();
        assertEquals(List.of("onHeyzapRewardedVideoCallback(true)"), calls);
    }

    @Test
    public void bannerSitsAtTheBottomCentreUntilDestroyed() {
        // The banner view is a static that outlives a test, so it is reset first.
        ReflectionHelpers.setStaticField(HeyzapHelper.class, "bannerAdView", null);
        HeyzapHelper.showBanner();
        idle();
        // A second showBanner while the banner is shown must not add a second container, hence the
        // single child checked below.
        HeyzapHelper.showBanner();
        idle();
        FrameLayout frame = activity.getMainFrameLayout();
        assertEquals(1, frame.getChildCount());
        LinearLayout container = (LinearLayout) frame.getChildAt(0);
        assertEquals(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, container.getGravity());
        assertTrue(container.getChildAt(0) instanceof BannerAdView);

        HeyzapHelper.destroyBanner();
        assertFalse(HeyzapHelper.isBannerVisible());
        // destroyBanner empties the container but leaves the container itself in the frame.
        assertEquals(0, container.getChildCount());

        HeyzapHelper.showBanner();
        idle();
        assertTrue(HeyzapHelper.isBannerVisible());
        // Destroying the activity hides the banner through AppActivity.onDestroy.
        game.pause().stop().destroy();
        assertFalse(HeyzapHelper.isBannerVisible());
    }

    @Test
    public void screensStartFromTheGame() {
        HeyzapHelper.showTestView();
        assertEquals("com.heyzap.sdk.ads.MediationTestActivity", shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        KetchappAdHelper.ShowInterstitial("key");
        assertEquals("com.ketchapp.promotion.PromotionActivity", shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }
}
