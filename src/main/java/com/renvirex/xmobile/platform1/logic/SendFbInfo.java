/*
 * Posts data to a backend URL over HTTPS on a background task and may show the reply as a toast.
 * sendIdToBackend records the URL and starts SendFbInfoAsyncHttpRequest with this object.
 * doHttpRequest does the blocking POST and returns an empty string on IOException. finish reads
 * the recorded URL, so sendIdToBackend must run first.
 */
package com.renvirex.xmobile.platform1.logic;

import android.widget.Toast;

import com.renvirex.xmobile.platform1.HttpRequestHelper;
import com.renvirex.xmobile.platform1.SendFbInfoAsyncHttpRequest;
import com.renvirex.xmobile.platform1.XmobileActivity;

import java.io.IOException;

import timber.log.Timber;

public class SendFbInfo {

    private XmobileActivity context;
    private String url;

    public SendFbInfo(XmobileActivity context) {
        this.context = context;
    }

    public void sendIdToBackend(String url, String postData) {
        this.url = url;
        new SendFbInfoAsyncHttpRequest(this).execute(url, postData);
    }

    public String doHttpRequest(String url, String postData) {
        Timber.tag("facebook").d(url);
        Timber.tag("facebook").d(postData);
        try {
            return HttpRequestHelper.httpsPostRequest(url, postData);
        } catch (IOException e) {
            Timber.e(e);
        }
        return "";
    }

    public void finish(String resultString) {
        // A toast appears only for a non-empty reply and a URL that contains settings/fblogin
        // after its first character.
        if (resultString.length() != 0 && this.url.indexOf("settings/fblogin") > 0) {
            Toast.makeText(context, resultString, Toast.LENGTH_LONG).show();
        }
    }

}
