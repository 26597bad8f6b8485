/*
 * Avoids resending a push id by keeping the last id the backend accepted in shared preferences
 * under pushIdSent. sendIdToBackend skips the request when the stored id equals the current one;
 * otherwise it starts a background task with this object. doHttpRequest returns the HTTP status,
 * or 0 on IOException, and finish stores the id only after a 200.
 */
package com.renvirex.xmobile.platform1.logic;

import android.content.SharedPreferences;

import com.renvirex.xmobile.platform1.HttpRequestHelper;
import com.renvirex.xmobile.platform1.SendPushIdAsyncHttpRequest;

import java.io.IOException;

import timber.log.Timber;

public class SendPushId {
    protected SharedPreferences prefs;
    protected String pushId;

    public SendPushId(String pushId, SharedPreferences prefs) {
        this.pushId = pushId;
        this.prefs = prefs;
    }

    public boolean isIdAlreadySent() {
        // Without preferences the id counts as unsent, so every call sends it again and finish
        // never records it.
        if (prefs != null) {
            String pushIdSent = prefs.getString("pushIdSent", "");
            return pushIdSent.equals(pushId);
        }
        return false;
    }

    public void sendIdToBackend(String url) {
        if (!isIdAlreadySent()) {
            new SendPushIdAsyncHttpRequest(this).execute(url);
        }
    }

    public int doHttpRequest(String url) {
        int statusCode = 0;
        Timber.v("Sending push id to backend: starting request");
        try {
            statusCode = HttpRequestHelper.getHttpStatusCodefromURL(url);
        } catch (IOException e) {
            Timber.e(e);
        }
        return statusCode;
    }

    public void finish(Integer statusCode) {
        if (statusCode != null && statusCode == 200 && prefs != null) {
            Timber.v("Sending GCM push id to backend: finished request");
            prefs.edit().putString("pushIdSent", pushId).apply();
        }
    }
}
