/*
 * Receives each new Firebase messaging token and reports it to the server's updatePushId endpoint
 * with login parameters appended, through SendPushId with the default preferences.
 */
package com.renvirex.xmobile.platform1;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.renvirex.xmobile.platform1.logic.SendPushId;
import com.google.firebase.messaging.FirebaseMessagingService;

import timber.log.Timber;

public class XmobilePushReceiver extends FirebaseMessagingService {

    @Override
    public void onNewToken(String s) {
        super.onNewToken(s);
        Timber.v("New Push Token: %s" , s);
        // Any exception while building the URL or sending is only printed, so a failed report does
        // not stop the messaging service.
        try {
            String url = ServerConnection
                    .getBaseUrl() + "/player/updatePushId/?type=android_fcm&pushId="
                    + s;
            url = ServerConnection.addLoginParametersToUrl(url, false);
            Timber.v("Sending android_fcm push id to backend: " + url);
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
            SendPushId sendPushId = new SendPushId(s, prefs);
            sendPushId.sendIdToBackend(url);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
