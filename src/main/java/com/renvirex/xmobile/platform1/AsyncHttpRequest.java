package com.renvirex.xmobile.platform1;

import android.os.AsyncTask;

import java.io.IOException;

import timber.log.Timber;

/**
 * Requests the given URL in the background and ignores the reply (the logout on pause).
 */
public class AsyncHttpRequest extends AsyncTask<String, Void, Void> {

    @Override
    protected Void doInBackground(String... urls) {
        try {
            // Only the first URL is requested. The status code is dropped, and failures are only
            // logged.
            HttpRequestHelper.getHttpStatusCodefromURL(urls[0]);
        } catch (IOException e) {
            Timber.e(e);
        }
        return null;
    }
}
