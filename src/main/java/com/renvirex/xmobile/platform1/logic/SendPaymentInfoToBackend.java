/*
 * Fetches payment status from a backend URL on a background task and shows each returned message
 * as a toast. It then loads the follow-up URL given to the constructor in the activity's browser.
 * doHttpRequest returns the response body, or an empty string on IOException, and finish parses
 * it.
 */
package com.renvirex.xmobile.platform1.logic;

import android.widget.Toast;

import com.renvirex.xmobile.platform1.HttpRequestHelper;
import com.renvirex.xmobile.platform1.SendPaymentInfoToBackendAsyncHttpRequest;
import com.renvirex.xmobile.platform1.XmobileActivity;

import java.io.IOException;

import org.json.JSONArray;
import org.json.JSONException;

import timber.log.Timber;

public class SendPaymentInfoToBackend {

    private XmobileActivity context;
    private String finalURL;

    public SendPaymentInfoToBackend(XmobileActivity context, String finalURL) {
        this.context = context;
        this.finalURL = finalURL;
    }

    public void sendPaymentStuffToBackend(String url) {
        new SendPaymentInfoToBackendAsyncHttpRequest(this).execute(url);
    }

    public String doHttpRequest(String url) {
        String resultString = "";
        try {
            resultString = HttpRequestHelper.getStringfromURL(url);
        } catch (IOException e) {
            Timber.e(e);
        }
        return resultString;
    }

    public void finish(String resultString) {
        if (resultString.length() != 0) {
            JSONArray result = null;
            try {
                // The reply must be a JSON array of arrays whose element at index 2 is the
                // message. A non-array entry or a shorter inner array throws JSONException, which
                // skips the remaining toasts and the page load.
                result = new JSONArray(resultString);
                if (result.length() > 0) {
                    String[] statusMsgs = new String[result.length()];
                    for (int i = 0; i < result.length(); i++) {
                        JSONArray statuArray = result.getJSONArray(i);
                        statusMsgs[i] = statuArray.getString(2);
                        // There is a statuscode added to the status message with | as
                        // separator.
                        // Extract the message itself first.
                        String message = statusMsgs[i].split("\\|")[0];

                        Toast.makeText(context, message, Toast.LENGTH_LONG).show();
                    }
                    // This is reached only when the array has at least one entry, so an empty
                    // array leaves the current page loaded.
                    context.browser.loadUrl(finalURL);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }
}
