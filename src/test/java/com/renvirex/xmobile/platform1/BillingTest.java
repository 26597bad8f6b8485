/*
 * Tests in-app billing from start-up inventory to consumption, plus the server's payment reply.
 * Each test starts the game, puts purchases into the billing store, and checks three things: the
 * helper's results, the store's remaining purchases and the confirmation requests the game server
 * got. Helper operations run one at a time, so calls made while another is running are retried or
 * expected to throw.
 */
package com.renvirex.xmobile.platform1;

import android.app.Activity;
import android.content.Intent;

import com.renvirex.xmobile.platform1.logic.SendPaymentInfoToBackend;
import com.renvirex.xmobile.platform1.payments.IabHelper;
import com.renvirex.xmobile.platform1.payments.IabResult;
import com.renvirex.xmobile.platform1.payments.Purchase;

import org.junit.Test;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/** In-app billing through the activity's helper and the stand-in store, and the payment reply. */
public class BillingTest extends AppTestBase {

    /**
     * The same product id serves as the owned purchase and as the SKU of the purchase flow.
     */
    private static final String SKU = "com.evilgrog.mafia.60premium";

    /**
     * Searches every log message Robolectric has captured so far in the test.
     */
    private static boolean logged(String text) {
        return ShadowLog.getLogs().stream().anyMatch(l -> l.msg.contains(text));
    }

    @Test
    public void ownedPurchasesStopAtTheSignatureCheck() {
        // The purchase is added before start-up so the first inventory query finds it.
        store.addOwnedPurchase(SKU);
        startGame();
        await(() -> logged("Failed to query inventory: IabResult: Signature verification failed"));
        assertEquals(1, store.getPurchases(3, "", "inapp", null).getStringArrayList("INAPP_PURCHASE_DATA_LIST").size());
        // A purchase that fails verification stays owned and is never confirmed to the server.
        assertEquals(0, count("&signature=&deviceId=" + ServerConnection.getInstallId()));
    }

    @Test
    public void consumedPurchaseIsConfirmedToTheServerAndItsReplyToasted() throws Exception {
        XmobileActivity game = startGame().get();
        store.addOwnedPurchase(SKU);
        Purchase owned = new Purchase(store.getPurchases(3, "", "inapp", null)
                .getStringArrayList("INAPP_PURCHASE_DATA_LIST").get(0), "");
        // consumeAsync throws while the helper is still setting up or busy, so await keeps
        // retrying until one call is accepted.
        await(() -> {
            try {
                game.inAppHelper.consumeAsync(owned, game.mConsumeFinishedListener);
                return true;
            } catch (IabHelper.IabAsyncInProgressException | IllegalStateException running) {
                return false;
            }
        });
        await(() -> "Payment confirmed".equals(ShadowToast.getTextOfLatestToast()));
        // The data parameter is the purchase JSON, URL-encoded, followed by the empty signature
        // and the device id.
        assertEquals(1, count("/payment/confirm?type=android&data=%7B%22orderId%22%3A%22order-token-1%22"
                + "%2C%22productId%22%3A%22com.evilgrog.mafia.60premium%22%2C%22purchaseToken%22%3A%22token-1%22%7D"
                + "&signature=&deviceId=" + ServerConnection.getInstallId()));
        assertEquals(0, store.getPurchases(3, "", "inapp", null).getStringArrayList("INAPP_PURCHASE_DATA_LIST").size());
        assertTrue(lastUrl(game).startsWith("http://127.0.0.1:8765/shop?deviceId=" + ServerConnection.getInstallId()));
    }

    @Test
    public void paymentReplyToastsEachMessageThenLoadsTheShopOnlyForAFilledArray() {
        XmobileActivity game = startGame().get();
        String before = lastUrl(game);
        SendPaymentInfoToBackend reply = new SendPaymentInfoToBackend(game, "http://127.0.0.1:8765/shop");
        // An empty reply, an empty array and a non-array must leave the page and the toasts
        // unchanged.
        reply.finish("");
        reply.finish("[]");
        reply.finish("{\"not\":\"an array\"}");
        assertEquals(before, lastUrl(game));
        assertEquals(0, ShadowToast.shownToastCount());
        // Two entries give two toasts, the latest showing the second entry's text, and only then
        // is the shop URL loaded.
        reply.finish("[[\"a\",1,\"First|200\"],[\"b\",2,\"Second\"]]");
        assertEquals(2, ShadowToast.shownToastCount());
        assertEquals("Second", ShadowToast.getTextOfLatestToast());
        assertEquals("http://127.0.0.1:8765/shop", lastUrl(game));
    }

    @Test
    public void helperReportsMissingServiceBusyHelperForeignResultsAndUnverifiedPurchases() throws Exception {
        IabResult[] result = new IabResult[1];
        XmobileActivity game = startGame().get();
        // A separate helper, so its busy state does not interfere with the activity's own helper.
        IabHelper helper = new IabHelper(game, "");
        helper.startSetup(r -> result[0] = r);
        await(() -> result[0] != null && result[0].isSuccess());
        Purchase[] bought = new Purchase[1];
        helper.launchPurchaseFlow(game, SKU, 7, (r, p) -> {
            result[0] = r;
            bought[0] = p;
        });
        try {
            // The purchase flow is still pending, so a second operation must throw.
            helper.queryInventoryAsync((r, inv) -> { });
            fail("a second operation must wait");
        } catch (IabHelper.IabAsyncInProgressException expected) {
        }
        // A result for request code 8 does not match the flow's code 7, so it is not handled.
        assertFalse(helper.handleActivityResult(8, Activity.RESULT_OK, new Intent()));
        String json = "{\"orderId\":\"o1\",\"productId\":\"" + SKU + "\",\"purchaseToken\":\"t1\"}";
        // The matching result is handled. The listener gets a failure result but still receives
        // the parsed Purchase.
        assertTrue(helper.handleActivityResult(7, Activity.RESULT_OK, new Intent().putExtra("RESPONSE_CODE", 0)
                .putExtra("INAPP_PURCHASE_DATA", json).putExtra("INAPP_DATA_SIGNATURE", "c2lnbmF0dXJl")));
        assertTrue(result[0].isFailure());
        assertNotNull(bought[0]);
        assertEquals(json, bought[0].getOriginalJson());

        shadowOf(app).declareActionUnbindable("com.android.vending.billing.InAppBillingService.BIND");
        new IabHelper(app, "").startSetup(r -> result[0] = r);
        // The result is checked without waiting, so a failed bind must reach the listener before
        // startSetup returns.
        assertEquals(3, result[0].getResponse());
    }
}
