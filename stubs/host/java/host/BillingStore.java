/*
 * Stand-in for the app store's in-app billing service: billing supported, prices from a small
 * table, buy intents for known items, and unpaid: nothing is owned unless a test's own call adds a
 * purchase; consuming removes an owned one. It signs nothing (no key is made).
 */
package host;

import android.app.Application;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;

import com.android.vending.billing.IInAppBillingService;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

import static org.robolectric.Shadows.shadowOf;

public class BillingStore extends IInAppBillingService.Stub {

    private static final Map<String, String> PRICES = Map.of(
            "com.evilgrog.mafia.60premium", "0.99 EUR",
            "com.evilgrog.mafia.140premium", "1.99 EUR",
            "com.evilgrog.mafia.300premium", "3.99 EUR");

    private final Application app;
    /** Owned purchases: token to purchase JSON. */
    private final Map<String, String> owned = new LinkedHashMap<>();

    private BillingStore(Application app) {
        this.app = app;
    }

    /** Answers the app's bind intent for the billing service with a new store. */
    public static BillingStore register(Application app) {
        BillingStore store = new BillingStore(app);
        Intent bind = new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending");
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind,
                new ComponentName("com.android.vending", BillingStore.class.getName()), store);
        return store;
    }

    /** For a test's own call only: the account owns this item from now on (unsigned). */
    public synchronized void addOwnedPurchase(String sku) {
        String token = "token-" + (owned.size() + 1);
        owned.put(token, "{\"orderId\":\"order-" + token + "\",\"productId\":\"" + sku + "\",\"purchaseToken\":\"" + token + "\"}");
    }

    @Override
    public int isBillingSupported(int apiVersion, String packageName, String type) {
        return "inapp".equals(type) ? 0 : 3;
    }

    @Override
    public Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) {
        ArrayList<String> details = new ArrayList<>();
        for (String sku : skusBundle.getStringArrayList("ITEM_ID_LIST")) {
            if (PRICES.containsKey(sku)) {
                details.add("{\"productId\":\"" + sku + "\",\"type\":\"inapp\",\"price\":\"" + PRICES.get(sku) + "\"}");
            }
        }
        Bundle reply = response(0);
        reply.putStringArrayList("DETAILS_LIST", details);
        return reply;
    }

    @Override
    public synchronized Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
        if (!PRICES.containsKey(sku)) return response(4);
        for (String json : owned.values()) {
            if (json.contains("\"" + sku + "\"")) return response(7);
        }
        Bundle reply = response(0);
        Intent buyScreen = new Intent("host.BillingStore.BUY").putExtra("sku", sku);
        reply.putParcelable("BUY_INTENT", PendingIntent.getActivity(app, 0, buyScreen, PendingIntent.FLAG_IMMUTABLE));
        return reply;
    }

    /** What the buy screen answers here: unpaid, so the user cancelled. */
    public static Intent unpaidAnswer() {
        return new Intent().putExtra("RESPONSE_CODE", 1);
    }

    @Override
    public synchronized Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
        Bundle reply = response(0);
        ArrayList<String> data = new ArrayList<>(owned.values());
        ArrayList<String> skus = new ArrayList<>();
        ArrayList<String> signatures = new ArrayList<>();
        for (String json : data) {
            skus.add(json.replaceAll(".*\"productId\":\"([^\"]*)\".*", "$1"));
            // Every signature is an empty string; the Play store returns a signature over each
            // purchase JSON.
            signatures.add("");
        }
        reply.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", skus);
        reply.putStringArrayList("INAPP_PURCHASE_DATA_LIST", data);
        reply.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", signatures);
        return reply;
    }

    @Override
    public synchronized int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
        return owned.remove(purchaseToken) != null ? 0 : 8;
    }

    private static Bundle response(int code) {
        Bundle bundle = new Bundle();
        bundle.putInt("RESPONSE_CODE", code);
        return bundle;
    }
}
