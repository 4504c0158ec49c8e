/*
 * Drives IAPGooglePlay against a fake store installed by NativeGame and checks the calls the
 * native side receives. The static billing state is reset before each test. Each test also gets a
 * new RSA key pair whose public half is the game's key, so only answers signed with its private
 * half pass verification.
 */
package com.tordalor.iap;

import static cpp.NativeGame.calls;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;

import com.android.vending.billing.PlayStore;
import com.tordalor.GameTest;

import cpp.NativeGame;

import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.util.Base64;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.util.ReflectionHelpers;

public class IAPGooglePlayTest extends GameTest {
    /**
     * Products as posted to the native side: fields are split by <;>, products by <;;>. The tests
     * append the last field, which reads 1 instead of 0 for noads once it is owned.
     */
    static final String PRODUCTS = "coins<;>Coins<;>A bag of coins<;>$0.99<;>0<;;>noads<;>No ads<;>Removes the ads<;>$1.99<;>";
    KeyPair keys;
    PlayStore store;

    @Before
    public void freshBilling() throws Exception {
        ReflectionHelpers.setStaticField(IAPGooglePlay.class, "mHelper", null);
        ReflectionHelpers.setStaticField(IAPGooglePlay.class, "mBillingSupported", false);
        ReflectionHelpers.setStaticField(IAPGooglePlay.class, "is_purchasing", false);
        keys = KeyPairGenerator.getInstance("RSA").generateKeyPair();
    }

    void initWithStore() throws Exception {
        store = NativeGame.installPlayStore(activity.getApplication());
        store.addProduct("coins", "Coins", "A bag of coins", "$0.99");
        store.addProduct("noads", "No ads", "Removes the ads", "$1.99");
        IAPGooglePlay.init("coins;noads", Base64.getEncoder().encodeToString(keys.getPublic().getEncoded()));
        // The inventory is queried on a worker thread, so setup waits for the restore callback.
        NativeGame.await("onPurchasesRestored");
    }

    /** The user answers the purchase screen that the game started; the game hears of it. */
    String answerPurchaseScreen() {
        IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        // The screen is built from the intent the game sent, and its result code and data go back
        // to the game as if the user had answered.
        Activity screen = Robolectric.buildActivity(PlayStore.PurchaseScreen.class, request.intent).setup().get();
        shadowOf(activity).receiveResult(request.intent, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
        return calls.get(calls.size() - 1);
    }

    @Test
    public void initPostsTheProductsThenDisposeUnbinds() throws Exception {
        initWithStore();
        assertEquals(List.of("onPostProductInformation(" + PRODUCTS + "0)", "onPurchasesRestored()"), calls);
        assertTrue(IAPGooglePlay.canMakePurchases());

        IAPGooglePlay.dispose();
        assertEquals(1, shadowOf(activity.getApplication()).getUnboundServiceConnections().size());
    }

    @Test
    public void purchaseIsUnpaidUntilPaidThenRestoredAsOwned() throws Exception {
        initWithStore();
        IAPGooglePlay.purchaseNonConsumableProduct("noads");
        assertEquals("onPurchaseEvent(noads, 2)", answerPurchaseScreen());

        // Once the store signs with the private half of the game's key, the next purchase verifies
        // and reports 0; before that it reports 2.
        store.setPaid(keys.getPrivate());
        IAPGooglePlay.purchaseNonConsumableProduct("noads");
        assertEquals("onPurchaseEvent(noads, 0)", answerPurchaseScreen());

        calls.clear();
        IAPGooglePlay.restorePurchases();
        NativeGame.await("onPurchasesRestored");
        assertEquals(List.of("onPostProductInformation(" + PRODUCTS + "1)", "onPurchasesRestored()"), calls);
    }

    @Test
    public void failuresReportAtOnce() throws Exception {
        // With no instance, restore and purchase both report back at once.
        ReflectionHelpers.setStaticField(IAPGooglePlay.class, "instance", null);
        IAPGooglePlay.restorePurchases();
        IAPGooglePlay.purchaseNonConsumableProduct("coins");
        assertEquals(List.of("onPurchasesRestored()", "onPurchaseEvent(coins, 2)"), calls);

        // No store is installed at this point, so setup finds no billing service and purchases
        // stay unavailable.
        IAPGooglePlay.init("coins", "no store installed");
        idle();
        assertFalse(IAPGooglePlay.canMakePurchases());

        ReflectionHelpers.setStaticField(IAPGooglePlay.class, "mHelper", null);
        initWithStore();
        // The store now signs with a key that does not match, so the purchase answer fails
        // verification and reports 2.
        store.setPaid(KeyPairGenerator.getInstance("RSA").generateKeyPair().getPrivate());
        IAPGooglePlay.purchaseNonConsumableProduct("coins");
        // Asked while the coins purchase is still pending, so noads is refused at once.
        IAPGooglePlay.purchaseNonConsumableProduct("noads");
        assertEquals("onPurchaseEvent(noads, 2)", calls.get(calls.size() - 1));
        assertEquals("onPurchaseEvent(coins, 2)", answerPurchaseScreen());
    }

    @Test
    public void resultMessagesFollowTheResponse() {
        // A blank message leaves only the response description.
        assertEquals("IabResult: 3:Billing unavailable", new IabResult(3, " ").toString());
        IabResult failed = new IabResult(IabHelper.IABHELPER_VERIFICATION_FAILED, "Bad");
        assertEquals("Bad (response: -1003:Signature verification failed)", failed.getMessage());
        assertTrue(failed.isFailure());
        assertTrue(new IabResult(0, null).isSuccess());
        assertEquals("42:Unknown response code", IabHelper.getResponseDesc(42));
    }
}
