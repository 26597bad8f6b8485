/*
 * Sends device registration data to a backend only when it differs from what was last accepted,
 * comparing MD5 hashes stored in shared preferences under credentialStringHash. processUpdate
 * checks credentialsHaveChanged and, if it returns true, starts a background task with this
 * object. doHttpRequest returns the HTTP status, or 0 on IOException. finishUpdate stores the new
 * hash only after a 200, so a failed request is sent again on the next call.
 */
package com.renvirex.xmobile.platform1.logic;

import android.content.SharedPreferences;

import com.renvirex.xmobile.platform1.HashUtil;
import com.renvirex.xmobile.platform1.HttpRequestHelper;
import com.renvirex.xmobile.platform1.UpdateDeviceInformationAsyncHttpRequest;

import java.io.IOException;

import timber.log.Timber;

public class UpdateDeviceInformation {
    protected SharedPreferences prefs;
    protected String registrationData;

    public UpdateDeviceInformation(String registrationData, SharedPreferences prefs) {
        this.registrationData = registrationData;
        this.prefs = prefs;
    }

    public boolean credentialsHaveChanged() {
        // With no preferences the data always counts as changed, so every call sends it.
        if (prefs != null) {
            String hash = prefs.getString("credentialStringHash", "");
            if (!hash.equals(HashUtil.md5(registrationData))) {
                return true;
            }else {
                return false;
            }
        }
        return true;
    }

    public void processUpdate(String url) {
        if (credentialsHaveChanged()) {
            Timber.d("credentials have changed");
            new UpdateDeviceInformationAsyncHttpRequest(this).execute(url);
        }
    }

    public int doHttpRequest(String url) {
        int statusCode = 0;
        try {
            statusCode = HttpRequestHelper.getHttpStatusCodefromURL(url);
        } catch (IOException e) {
            Timber.e(e);
        }
        return statusCode;
    }

    public void finishUpdate(Integer statusCode) {
        if (statusCode != null && statusCode == 200 && prefs != null) {
            // commit writes synchronously, unlike the apply used when storing the push id.
            prefs.edit().putString("credentialStringHash", HashUtil.md5(registrationData)).commit();
            Timber.d("credentialStringHash: %s", HashUtil.md5(registrationData));

        }
    }
}
