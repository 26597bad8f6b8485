package com.renvirex.xmobile.platform1;

import android.content.SharedPreferences;
import android.os.AsyncTask;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;

import timber.log.Timber;

/**
 * Registers a new player at the game server, saves the returned deviceId and accessSalt and logs
 * in; any failure shows the not-connected dialog.
 */
public class RegisterAccountAsyncTask extends AsyncTask<Void, Void, String[]> {

    /**
     * Protected so a subclass can build its own URL from the activity.
     */
    protected final XmobileActivity activity;
    private final String url;

    public RegisterAccountAsyncTask(XmobileActivity activity) {
        this.activity = activity;
        // read on the UI thread, the parameters come from the activity
        url = registrationUrl(activity.getRegistrationParameters());
    }

    /**
     * Called from the constructor after activity is set. An override may use activity, but not
     * fields of its own class, which are not yet set.
     */
    protected String registrationUrl(String params) {
        return activity.getBaseUrl() + "/player/register?" + params;
    }

    /** Returns {deviceId, accessSalt}, or null when the request or the reply is unusable. */
    @Override
    protected String[] doInBackground(Void... none) {
        try {
            JSONObject reply = new JSONObject(HttpRequestHelper.getStringfromURL(url));
            String deviceId = reply.optString("deviceId");
            String accessSalt = reply.optString("accessSalt");
            // optString gives "" for a missing key, so a missing or empty field counts as a failed
            // registration.
            return deviceId.isEmpty() || accessSalt.isEmpty() ? null : new String[]{deviceId, accessSalt};
        } catch (IOException | JSONException e) {
            Timber.e(e, "Registration failed");
            return null;
        }
    }

    @Override
    protected void onPostExecute(String[] login) {
        if (login == null) {
            activity.showNotConnectedDialog();
            return;
        }
        SharedPreferences prefs = activity.getSharedPrefs();
        // Saved first, so later launches find the ids even if the steps below fail.
        prefs.edit().putString("deviceId", login[0]).putString("accessSalt", login[1]).commit();
        ServerConnection.setInstallId(login[0]);
        ServerConnection.setAccessSalt(login[1]);

        // ServerConnection already holds the new ids, so code reading them from here on sees them.
        activity.login("/home");
        activity.registerForPushNotifications();
        activity.updateDeviceInformation(prefs);
    }
}
