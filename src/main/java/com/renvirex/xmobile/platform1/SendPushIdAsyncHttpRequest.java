package com.renvirex.xmobile.platform1;

import android.os.AsyncTask;

import com.renvirex.xmobile.platform1.logic.SendPushId;

/**
 * Runs SendPushId.doHttpRequest in the background and hands the result to finish on the main thread.
 */
public class SendPushIdAsyncHttpRequest extends AsyncTask<String, Void, Integer> {

    private final SendPushId owner;

    public SendPushIdAsyncHttpRequest(SendPushId owner) {
        this.owner = owner;
    }

    @Override
    protected Integer doInBackground(String... params) {
        // Only the first parameter is passed on.
        return owner.doHttpRequest(params[0]);
    }

    @Override
    protected void onPostExecute(Integer result) {
        // Runs on the main thread; skipped after cancel.
        owner.finish(result);
    }
}
