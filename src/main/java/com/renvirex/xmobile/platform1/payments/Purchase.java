/*
 * Parses the purchase JSON once in the constructor and keeps the raw text and signature unchanged
 * beside the product id and token read from it. All four fields are final and are only read
 * afterwards.
 */
package com.renvirex.xmobile.platform1.payments;

import org.json.JSONException;
import org.json.JSONObject;

/** An in-app purchase: the store's signed JSON and its signature. */
public class Purchase {
    private final String mOriginalJson;
    private final String mSignature;
    private final String mSku;
    private final String mToken;

    public Purchase(String jsonPurchaseInfo, String signature) throws JSONException {
        JSONObject o = new JSONObject(jsonPurchaseInfo);
        mOriginalJson = jsonPurchaseInfo;
        mSignature = signature;
        mSku = o.optString("productId");
        // Uses purchaseToken first and falls back to token; optString gives an empty string when a
        // key is missing, so neither field is ever null.
        mToken = o.optString("purchaseToken", o.optString("token"));
    }

    public String getOriginalJson() {
        return mOriginalJson;
    }

    public String getSignature() {
        return mSignature;
    }

    public String getSku() {
        return mSku;
    }

    public String getToken() {
        return mToken;
    }

    @Override
    public String toString() {
        return mOriginalJson;
    }
}
