/*
 * Talks to the store's in-app billing service through a bound IInAppBillingService. startSetup
 * binds the service and checks support, setting mSetupDone. After that, queryInventoryAsync,
 * consumeAsync and launchPurchaseFlow each claim the single mAsyncOperation slot, and a second
 * start throws until the first ends. Query and consume call the service on a new thread and report
 * back on the main thread through mMainHandler. A purchase opens the store's screen and ends in
 * handleActivityResult. disposeWhenFinished unbinds at once, or leaves the unbinding to
 * flagEndAsync; after that, pending results no longer reach listeners.
 */
package com.renvirex.xmobile.platform1.payments;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.Base64;

import com.android.vending.billing.IInAppBillingService;

import java.security.KeyFactory;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;

import timber.log.Timber;

/**
 * In-app billing (API 3, in-app items) over the store's service. One async operation runs at a time.
 * Purchases count only when their signature verifies against the app's public key.
 */
public class IabHelper {
    private static final int API = 3;
    private static final String ITEM_TYPE = "inapp";
    /**
     * These codes are all negative, so IabResult.isSuccess, which needs 0, is false for every one
     * of them.
     */
    private static final int REMOTE_EXCEPTION = -1001;
    private static final int BAD_RESPONSE = -1002;
    private static final int VERIFICATION_FAILED = -1003;
    private static final int SEND_INTENT_FAILED = -1004;
    private static final int USER_CANCELLED = -1005;
    private static final int UNKNOWN_PURCHASE_RESPONSE = -1006;

    /**
     * Set in onServiceConnected and cleared on disconnect or dispose; it is null before binding
     * completes.
     */
    public IInAppBillingService mService;

    private final Context mContext;
    private final String mPackage;
    private final String mSignatureBase64;
    private final Handler mMainHandler = new Handler(Looper.getMainLooper());
    private ServiceConnection mServiceConn;
    private boolean mSetupDone;
    private boolean mDisposed;
    /**
     * Set by disposeWhenFinished while an operation runs; flagEndAsync then performs the dispose.
     */
    private boolean mDisposeAfterAsync;
    /**
     * Holds the name of the running operation, or null when none runs; it is the one lock shared
     * by query, consume and purchase.
     */
    private String mAsyncOperation;
    /**
     * Remembered so that handleActivityResult reacts only to the pending purchase's result.
     */
    private int mRequestCode;
    private OnIabPurchaseFinishedListener mPurchaseListener;

    public interface OnIabSetupFinishedListener {
        void onIabSetupFinished(IabResult result);
    }

    public interface QueryInventoryFinishedListener {
        void onQueryInventoryFinished(IabResult result, Inventory inv);
    }

    public interface OnConsumeFinishedListener {
        void onConsumeFinished(Purchase purchase, IabResult result);
    }

    public interface OnIabPurchaseFinishedListener {
        void onIabPurchaseFinished(IabResult result, Purchase info);
    }

    /** Thrown when an async operation starts while another one runs. */
    public static class IabAsyncInProgressException extends Exception {
        public IabAsyncInProgressException(String message) {
            super(message);
        }
    }

    public IabHelper(Context ctx, String base64PublicKey) {
        // The application context outlives any single activity, so the binding is not tied to one
        // screen.
        mContext = ctx.getApplicationContext();
        mPackage = ctx.getPackageName();
        mSignatureBase64 = base64PublicKey;
    }

    public void checkNotDisposed() {
        if (mDisposed) throw new IllegalStateException("IAB helper was disposed of");
    }

    public void checkSetupDone(String operation) {
        if (!mSetupDone) throw new IllegalStateException("IAB helper not set up: " + operation);
    }

    /**
     * Binds the billing service; the listener hears on the main thread once the service answers, or
     * at once when none can be bound. While bound or binding, a further call does nothing.
     */
    public void startSetup(final OnIabSetupFinishedListener listener) {
        checkNotDisposed();
        // A non-null connection means binding has started or finished; returning here keeps it to
        // one binding.
        if (mServiceConn != null) return;
        mServiceConn = new ServiceConnection() {
            public void onServiceConnected(ComponentName name, IBinder binder) {
                // Once disposed, a late connection is ignored and the listener is not called.
                if (mDisposed) return;
                mService = IInAppBillingService.Stub.asInterface(binder);
                IabResult result;
                try {
                    // A null interface is treated like code 3. Only code 0 from isBillingSupported
                    // sets mSetupDone.
                    int code = mService == null ? 3 : mService.isBillingSupported(API, mPackage, ITEM_TYPE);
                    mSetupDone = code == 0;
                    result = new IabResult(code, mSetupDone ? "Setup successful" : "Billing v3 not supported");
                } catch (RemoteException e) {
                    result = new IabResult(REMOTE_EXCEPTION, "Error checking billing support: " + e);
                }
                listener.onIabSetupFinished(result);
            }

            public void onServiceDisconnected(ComponentName name) {
                mService = null;
            }
        };
        Intent intent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
        // setPackage limits the bind intent to the store's package, so no other app can answer it.
        intent.setPackage("com.android.vending");
        if (!mContext.bindService(intent, mServiceConn, Context.BIND_AUTO_CREATE)) {
            // Binding failed; clearing the connection lets a later startSetup try again.
            mServiceConn = null;
            listener.onIabSetupFinished(new IabResult(3, "Billing service unavailable on device"));
        }
    }

    /** Unbinds the service now, or when the running async operation ends. */
    public void disposeWhenFinished() {
        // Disposing during an operation would unbind the service it still uses, so the unbinding
        // is left to flagEndAsync.
        if (mAsyncOperation != null) mDisposeAfterAsync = true;
        else dispose();
    }

    private void dispose() {
        // unbindService is skipped when binding never started or failed, since the connection is
        // null then.
        if (mServiceConn != null) mContext.unbindService(mServiceConn);
        // After this, public calls throw in checkNotDisposed, and queued callbacks skip their
        // listeners.
        mDisposed = true;
        mSetupDone = false;
        mService = null;
        mServiceConn = null;
        mPurchaseListener = null;
    }

    /**
     * The thrown message names both the operation being started and the one already running.
     */
    private void flagStartAsync(String operation) throws IabAsyncInProgressException {
        if (mAsyncOperation != null) {
            throw new IabAsyncInProgressException("Can't start " + operation + ": " + mAsyncOperation + " is in progress.");
        }
        mAsyncOperation = operation;
    }

    private void flagEndAsync() {
        mAsyncOperation = null;
        if (mDisposeAfterAsync) dispose();
    }

    private interface AsyncJob {
        IabResult work(IInAppBillingService service) throws Exception;

        void done(IabResult result);
    }

    /** Runs job.work on a new thread; on the main thread the operation ends, then job.done runs unless disposed. */
    private void runAsync(final String operation, final AsyncJob job) throws IabAsyncInProgressException {
        checkNotDisposed();
        checkSetupDone(operation);
        flagStartAsync(operation);
        // The worker thread uses this captured reference, so later changes to mService do not
        // reach it.
        final IInAppBillingService service = mService;
        new Thread(new Runnable() {
            public void run() {
                IabResult result;
                try {
                    result = job.work(service);
                } catch (Exception e) {
                    // Every exception from work, of any type, becomes a REMOTE_EXCEPTION result.
                    // The post below then always runs and frees the slot.
                    result = new IabResult(REMOTE_EXCEPTION, "Error in " + operation + ": " + e);
                }
                final IabResult r = result;
                mMainHandler.post(new Runnable() {
                    public void run() {
                        // The slot is freed before done runs, so a listener can start the next
                        // operation, e.g. a consume right after a query.
                        flagEndAsync();
                        // flagEndAsync may have just performed a deferred dispose; in that case
                        // done is skipped.
                        if (!mDisposed) job.done(r);
                    }
                });
            }
        }).start();
    }

    /** Queries the owned items; only verified purchases make up the inventory. */
    public void queryInventoryAsync(final QueryInventoryFinishedListener listener) throws IabAsyncInProgressException {
        // Created on the calling thread and filled by the worker. The listener receives it even on
        // failure, when it may hold only some purchases.
        final Inventory inv = new Inventory();
        runAsync("queryInventory", new AsyncJob() {
            public IabResult work(IInAppBillingService service) throws Exception {
                return queryPurchases(service, inv);
            }

            public void done(IabResult result) {
                listener.onQueryInventoryFinished(result, inv);
            }
        });
    }

    private IabResult queryPurchases(IInAppBillingService service, Inventory inv) throws Exception {
        boolean verified = true;
        String token = null;
        // The query goes page by page: each reply's continuation token requests the next page, and
        // an absent or empty token ends the loop. The first request passes null.
        do {
            Bundle owned = service.getPurchases(API, mPackage, ITEM_TYPE, token);
            int code = responseCode(owned);
            // An error on any page ends the query; purchases already added from earlier pages stay
            // in inv.
            if (code != 0) return new IabResult(code, "Error querying owned items");
            ArrayList<String> data = owned.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
            ArrayList<String> signatures = owned.getStringArrayList("INAPP_DATA_SIGNATURE_LIST");
            for (int i = 0; i < data.size(); i++) {
                // The data list and the signature list pair up by index.
                if (verify(data.get(i), signatures.get(i))) {
                    inv.addPurchase(new Purchase(data.get(i), signatures.get(i)));
                } else {
                    Timber.w("Purchase signature verification failed, not added: %s", data.get(i));
                    // An unverified purchase is left out but the loop goes on. The final result is
                    // then VERIFICATION_FAILED, even though the verified purchases are kept.
                    verified = false;
                }
            }
            token = owned.getString("INAPP_CONTINUATION_TOKEN");
        } while (!TextUtils.isEmpty(token));
        return verified ? new IabResult(0, "Inventory refresh successful")
                : new IabResult(VERIFICATION_FAILED, "Signature verification failed for owned items");
    }

    public void consumeAsync(final Purchase purchase, final OnConsumeFinishedListener listener) throws IabAsyncInProgressException {
        runAsync("consume", new AsyncJob() {
            public IabResult work(IInAppBillingService service) throws Exception {
                // The purchase token names what to consume, and the service returns the response
                // code directly rather than in a Bundle.
                int code = service.consumePurchase(API, mPackage, purchase.getToken());
                return new IabResult(code, (code == 0 ? "Consumed sku " : "Error consuming sku ") + purchase.getSku());
            }

            public void done(IabResult result) {
                listener.onConsumeFinished(purchase, result);
            }
        });
    }

    /** Starts the store's buy screen, answered in handleActivityResult; errors go to the listener at once. */
    public void launchPurchaseFlow(Activity act, String sku, int requestCode, OnIabPurchaseFinishedListener listener)
            throws IabAsyncInProgressException {
        checkNotDisposed();
        checkSetupDone("launchPurchaseFlow");
        // The slot stays held until handleActivityResult or the failure path below releases it.
        flagStartAsync("launchPurchaseFlow");
        IabResult failure;
        try {
            // The empty last argument sends no developer payload.
            Bundle buyIntent = mService.getBuyIntent(API, mPackage, sku, ITEM_TYPE, "");
            int code = responseCode(buyIntent);
            if (code == 0) {
                PendingIntent pendingIntent = buyIntent.getParcelable("BUY_INTENT");
                mRequestCode = requestCode;
                mPurchaseListener = listener;
                // Returns with the slot still held; the screen's result comes back through the
                // activity and is expected in handleActivityResult.
                act.startIntentSenderForResult(pendingIntent.getIntentSender(), requestCode, new Intent(), 0, 0, 0);
                return;
            }
            failure = new IabResult(code, "Unable to buy " + sku);
        } catch (Exception e) {
            failure = new IabResult(SEND_INTENT_FAILED, "Failed to start purchase of " + sku + ": " + e);
        }
        // On failure, the slot is released and the listener is told at once, with a null purchase.
        mPurchaseListener = null;
        flagEndAsync();
        listener.onIabPurchaseFinished(failure, null);
    }

    /** Handles the buy screen's result; false when it is not for the pending purchase. */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        // With no pending purchase or another request code, state stays as it is and false lets
        // the caller handle the result itself.
        if (mPurchaseListener == null || requestCode != mRequestCode) return false;
        OnIabPurchaseFinishedListener listener = mPurchaseListener;
        mPurchaseListener = null;
        // The slot is freed before the reply is examined, so even a bad reply ends the operation.
        flagEndAsync();

        // Missing data or extras count as code 0, through responseCode.
        int code = responseCode(data == null ? null : data.getExtras());
        Purchase purchase = null;
        IabResult result;
        // The purchase is read only for RESULT_OK with code 0. RESULT_OK with a non-zero code is
        // reported with that code.
        if (resultCode == Activity.RESULT_OK && code == 0) {
            try {
                purchase = new Purchase(data.getStringExtra("INAPP_PURCHASE_DATA"), data.getStringExtra("INAPP_DATA_SIGNATURE"));
                // The purchase goes to the listener even when verification fails, so success is
                // shown by the result, not by a non-null purchase.
                result = verify(purchase.getOriginalJson(), purchase.getSignature())
                        ? new IabResult(0, "Purchase of " + purchase.getSku() + " successful")
                        : new IabResult(VERIFICATION_FAILED, "Signature verification failed for sku " + purchase.getSku());
            } catch (Exception e) {
                // Any exception while the purchase is built or read gives BAD_RESPONSE.
                result = new IabResult(BAD_RESPONSE, "Failed to read purchase data: " + e);
            }
        } else if (resultCode == Activity.RESULT_OK) {
            result = new IabResult(code, "Problem purchasing item");
        } else if (resultCode == Activity.RESULT_CANCELED) {
            result = new IabResult(USER_CANCELLED, "User cancelled");
        } else {
            result = new IabResult(UNKNOWN_PURCHASE_RESPONSE, "Unknown purchase result code " + resultCode);
        }
        // true is returned even after dispose, because the result belonged to this helper; only
        // the listener call is skipped.
        if (!mDisposed) listener.onIabPurchaseFinished(result, purchase);
        return true;
    }

    /** RESPONSE_CODE as int or long; absent means OK. */
    private static int responseCode(Bundle b) {
        // A null Bundle, e.g. an intent without extras, counts as carrying no code.
        Object o = b == null ? null : b.get("RESPONSE_CODE");
        if (o == null) return 0;
        // Number covers both Integer and Long values. Any other type, e.g. a String, becomes
        // BAD_RESPONSE.
        return o instanceof Number ? ((Number) o).intValue() : BAD_RESPONSE;
    }

    /** SHA1withRSA check of the purchase JSON against the app's key; false on any problem. */
    private boolean verify(String signedData, String signature) {
        // An empty key or an empty signature fails at once, so verification never passes by
        // default.
        if (TextUtils.isEmpty(mSignatureBase64) || TextUtils.isEmpty(signature)) return false;
        try {
            Signature sig = Signature.getInstance("SHA1withRSA");
            // The key is Base64-encoded X.509 DER and is decoded again on every call.
            sig.initVerify(KeyFactory.getInstance("RSA").generatePublic(
                    new X509EncodedKeySpec(Base64.decode(mSignatureBase64, Base64.DEFAULT))));
            sig.update(signedData.getBytes());
            return sig.verify(Base64.decode(signature, Base64.DEFAULT));
        } catch (Exception e) {
            // A bad key, bad Base64 or any crypto error is logged and treated as unverified.
            Timber.e("Signature verification failed: %s", e.toString());
            return false;
        }
    }
}
