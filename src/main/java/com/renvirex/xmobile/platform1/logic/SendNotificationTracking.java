/*
 * Sends a tracking request to a URL on a background task started by sendTrackingDataToBackend, and
 * keeps only the HTTP status. doHttpRequest returns the status code, or 0 if the request throws
 * IOException. finish logs only for a status of 200, and nothing is retried or stored.
 */
package com.renvirex.xmobile.platform1.logic;

import com.renvirex.xmobile.platform1.HttpRequestHelper;
import com.renvirex.xmobile.platform1.SendNotificationTrackingAsyncHttpRequest;

import java.io.IOException;

import timber.log.Timber;

public class SendNotificationTracking {

    public void sendTrackingDataToBackend(String url) {
        new SendNotificationTrackingAsyncHttpRequest(this).execute(url);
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
        if (statusCode != null && statusCode == 200) {
            Timber.v("Sending notification tracking to backend: finished request");
        }
    }
}
