package com.renvirex.xmobile.platform1;

import android.os.AsyncTask;

import com.renvirex.xmobile.platform1.logic.SendFbInfo;

/**
 * Runs SendFbInfo.doHttpRequest in the background and hands the result to finish on the main thread.
 */
public class SendFbInfoAsyncHttpRequest extends AsyncTask<String, Void, String> {

    private final SendFbInfo owner;

    public SendFbInfoAsyncHttpRequest(SendFbInfo owner) {
        this.owner = owner;
    }

    @Override
    protected String doInBackground(String... params) {
        // Needs two parameters, in the order doHttpRequest takes them. With fewer,
        // ArrayIndexOutOfBoundsException is thrown.
        return owner.doHttpRequest(params[0], params[1]);
    }

    @Override
    protected void onPostExecute(String result) {
        // Not called when the task was cancelled.
        owner.finish(result);
    }
}
