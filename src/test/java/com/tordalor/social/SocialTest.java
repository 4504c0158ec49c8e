/*
 * Tests GooglePlayServices and ShareAndroid on the running game: sign-in through the account
 * picker, scores and achievements kept by the fake Games service, social pages chosen by which
 * apps can view them, and sharing an image. Each test starts signed out with the static client
 * reset.
 */
package com.tordalor.social;

import static cpp.NativeGame.calls;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.net.Uri;

import com.google.android.gms.games.Games;
import com.tordalor.GameTest;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.util.ReflectionHelpers;

public class SocialTest extends GameTest {
    @Before
    public void signedOut() {
        ReflectionHelpers.setStaticField(GooglePlayServices.class, "instance", null);
        ReflectionHelpers.setStaticField(GooglePlayServices.class, "mGoogleApiClient", null);
    }

    /** signIn, then the user answers the account picker that it starts. */
    void signIn(int answer) {
        GooglePlayServices.signIn();
        idle();
        IntentForResult picker = shadowOf(activity).getNextStartedActivityForResult();
        // 9001 is the request code the picker is expected to carry.
        assertEquals(9001, picker.requestCode);
        // Asked while the picker is still open; the test below shows the leaderboard opens only
        // after a successful sign-in.
        GooglePlayServices.showLeaderboard("best");
        shadowOf(activity).receiveResult(picker.intent, answer, null);
        // Lets the work posted after the answer run before the caller checks the sign-in state.
        idle();
    }

    @Test
    public void signInOpensTheLeaderboardAskedForMeanwhile() {
        signIn(Activity.RESULT_CANCELED);
        assertFalse(GooglePlayServices.isSignedIn());
        // A cancelled picker drops the leaderboard asked for meanwhile, so nothing else was
        // started.
        assertNull(shadowOf(activity).getNextStartedActivityForResult());

        // Reset by hand so the second sign-in starts from scratch.
        signedOut();
        signIn(Activity.RESULT_OK);
        assertTrue(GooglePlayServices.isSignedIn());
        // 789789 is the request code the leaderboard screen is expected to carry.
        assertEquals(789789, shadowOf(activity).getNextStartedActivityForResult().requestCode);
        GooglePlayServices.signOut();
        assertFalse(GooglePlayServices.isSignedIn());
    }

    @Test
    public void scoresAndAchievementsReachTheServiceWhenSignedIn() {
        // While signed out, the score does not reach the service.
        GooglePlayServices.submitScore("board", 10);
        assertFalse(Games.Leaderboards.bestScores.containsKey("board"));

        signIn(Activity.RESULT_OK);
        GooglePlayServices.submitScore("board", 30);
        GooglePlayServices.submitScore("board", 20);
        // Only the best score is kept: 30 stays after 20 is submitted.
        assertEquals(30L, (long) Games.Leaderboards.bestScores.get("board"));
        GooglePlayServices.showAchievements();
        assertEquals(789790, shadowOf(activity).getNextStartedActivityForResult().requestCode);
        GooglePlayServices.unlockAchievement("first");
        GooglePlayServices.incrementAchievement("steps", 2);
        GooglePlayServices.incrementAchievement("steps", 3);
        assertTrue(Games.Achievements.unlocked.contains("first"));
        // Increments add up: 2 + 3 = 5.
        assertEquals(5, (int) Games.Achievements.steps.get("steps"));
    }

    Uri openedPage() {
        return shadowOf(activity).getNextStartedActivity().getData();
    }

    @Test
    public void socialPagesOpenInTheirAppsElseTheBrowser() throws Exception {
        // Only intents that some installed activity can resolve will start, so the page that opens
        // depends on installApp.
        shadowOf(activity.getApplication()).checkActivities(true);
        // With only a browser for https, both pages open by web address.
        installApp("com.browser", "https");
        GooglePlayServices.openFacebookPage("tordalor", "123");
        assertEquals("https://www.facebook.com/tordalor", openedPage().toString());
        GooglePlayServices.openTwitterPage("tordalor");
        assertEquals("https://www.twitter.com/tordalor", openedPage().toString());

        // An app for the fb and twitter schemes is chosen over the browser.
        installApp("com.social", "fb", "twitter");
        GooglePlayServices.openFacebookPage("tordalor", "123");
        assertEquals("fb://page/123", openedPage().toString());
        GooglePlayServices.openTwitterPage("tordalor");
        assertEquals("twitter://user?screen_name=tordalor", openedPage().toString());
    }

    void installApp(String pkg, String... schemes) throws Exception {
        // Registers a viewer activity for ACTION_VIEW in the default category with the given
        // schemes, which is what the page intents need in order to resolve.
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        for (String scheme : schemes) filter.addDataScheme(scheme);
        ComponentName viewer = new ComponentName(pkg, pkg + ".Viewer");
        shadowOf(activity.getPackageManager()).addActivityIfNotPresent(viewer);
        shadowOf(activity.getPackageManager()).addIntentFilterForActivity(viewer, filter);
    }

    @Test
    public void shareCopiesTheImageAndOpensTheChooser() throws Exception {
        File image = new File(activity.getCacheDir(), "shot.png");
        try (FileOutputStream out = new FileOutputStream(image)) {
            Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        ShareAndroid.showShareViewAndroid(image.getPath(), "My score", "http://t.co/x");
        Uri copy = shadowOf(activity.getApplication()).getBroadcastIntents().get(0).getData();
        // The image is shared from a copy in the Pictures folder, announced by a media-scan
        // broadcast.
        assertTrue(copy.getPath().contains("/Pictures/Tordalor/"));
        byte[] head = new byte[4];
        try (FileInputStream in = new FileInputStream(copy.getPath())) {
            in.read(head);
        }
        // The copy starts with the PNG signature, so the bytes were copied and not just the name.
        assertArrayEquals(new byte[] {(byte) 0x89, 'P', 'N', 'G'}, head);
        Intent share = shadowOf(activity.getApplication()).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        // The text and the link are joined with one space.
        assertEquals("My score http://t.co/x", share.getStringExtra(Intent.EXTRA_TEXT));
        assertEquals(copy, share.getParcelableExtra(Intent.EXTRA_STREAM));
        assertEquals(List.of("onShareDialogClosedAndroid(true)"), calls);

        // A missing image still opens the chooser, with text only and no stream.
        ShareAndroid.showShareViewAndroid(new File(activity.getCacheDir(), "none.png").getPath(), "Text", "only");
        share = shadowOf(activity.getApplication()).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("Text only", share.getStringExtra(Intent.EXTRA_TEXT));
        assertFalse(share.hasExtra(Intent.EXTRA_STREAM));
    }
}
