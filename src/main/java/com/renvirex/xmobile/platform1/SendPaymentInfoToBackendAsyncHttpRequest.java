package com.renvirex.xmobile.platform1;

import android.os.AsyncTask;

import com.renvirex.xmobile.platform1.logic.SendPaymentInfoToBackend;

/**
 * Runs SendPaymentInfoToBackend.doHttpRequest in the background and hands the result to finish on the main thread.
 */
public class SendPaymentInfoToBackendAsyncHttpRequest extends AsyncTask<String, Void, String> {

    private final SendPaymentInfoToBackend owner;

    public SendPaymentInfoToBackendAsyncHttpRequest(SendPaymentInfoToBackend owner) {
        this.owner = owner;
    }

    @Override
    protected String doInBackground(String... params) {
        // Only the first parameter is passed on.
        return owner.doHttpRequest(params[0]);
    }

    @Override
    protected void onPostExecute(String result) {
        // Runs on the main thread. It is skipped when the task was cancelled.
        owner.finish(result);
    }
}
