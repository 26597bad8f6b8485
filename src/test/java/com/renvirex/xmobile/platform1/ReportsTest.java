/*
 * Tests reports to the game server and the rules behind them: push tokens are sent once, records
 * are kept only after a 200, and login parameters carry a hash. It also covers config overrides,
 * the screenshot socket exchange, error-only logging and the referral receiver. Tests that reach
 * the server wait for its recorded requests through await and count; the rest call the report
 * classes directly against the game's shared preferences.
 */
package com.renvirex.xmobile.platform1;

import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import com.renvirex.xmobile.platform1.logger.NotLoggingTree;
import com.renvirex.xmobile.platform1.logic.SendFbInfo;
import com.renvirex.xmobile.platform1.logic.SendNotificationTracking;
import com.renvirex.xmobile.platform1.logic.SendPushId;
import com.renvirex.xmobile.platform1.logic.UpdateDeviceInformation;
import com.renvirex.xmobile.platform1.util.ScreenshotADB;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.UUID;

import timber.log.Timber;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** Reports to the game server, the settings and login rules they rest on, and the small utilities. */
public class ReportsTest extends AppTestBase {

    @Test
    public void pushTokenIsSentWithLoginParametersOncePerToken() {
        startGame();
        // The receiver is set up as a service, and each onNewToken call triggers a push id report.
        XmobilePushReceiver receiver = Robolectric.setupService(XmobilePushReceiver.class);
        String token = UUID.randomUUID().toString();
        receiver.onNewToken(token);
        // pushIdSent stores the last token that was sent successfully.
        await(() -> token.equals(PreferenceManager.getDefaultSharedPreferences(app).getString("pushIdSent", "")));
        // Repeating the same token must send nothing, while a new token is sent exactly once.
        receiver.onNewToken(token);
        receiver.onNewToken("next-" + token);
        await(() -> count("/player/updatePushId/?type=android_fcm&pushId=next-" + token + "&deviceId=") == 1);
        assertEquals(1, count("/player/updatePushId/?type=android_fcm&pushId=" + token + "&deviceId="
                + ServerConnection.getInstallId() + "&accessHash="));
    }

    @Test
    public void reportsKeepTheirRecordOnlyAfterA200() {
        SharedPreferences prefs = startGame().get().getSharedPrefs();
        UpdateDeviceInformation update = new UpdateDeviceInformation("type=android&device=x", prefs);
        // A 500 and a null status both leave the record unsaved; only a 200 stores it.
        update.finishUpdate(500);
        update.finishUpdate(null);
        assertTrue(update.credentialsHaveChanged());
        update.finishUpdate(200);
        assertFalse(update.credentialsHaveChanged());
        // Different parameters in the same preferences count as changed again.
        assertTrue(new UpdateDeviceInformation("type=android&device=y", prefs).credentialsHaveChanged());

        SendPushId push = new SendPushId("t1", prefs);
        // A status of 0 is not success either, so the push id is recorded only by the 200 below.
        push.finish(0);
        assertFalse(push.isIdAlreadySent());
        push.finish(200);
        assertTrue(push.isIdAlreadySent());
        assertFalse(new SendPushId("t2", prefs).isIdAlreadySent());
    }

    @Test
    public void trackingAndFacebookReportsReachTheServer() {
        XmobileActivity game = startGame().get();
        String id = UUID.randomUUID().toString();
        // A random id makes the tracking request unique in the shared request log.
        new SendNotificationTracking().sendTrackingDataToBackend(
                ServerConnection.addLoginParametersToUrl("http://127.0.0.1:8765/player/track?n=" + id, false));
        await(() -> count("/player/track?n=" + id) == 1);

        new SendFbInfo(game).sendIdToBackend(ServerConnection.addLoginParametersToUrl("http://127.0.0.1:8765/player/fb?n=" + id, false), "fbId=1");
        await(() -> count("POST /player/fb?n=" + id) == 1);
        // Idling lets any posted toast run, so the zero count shows the fb report showed none.
        idle();
        assertEquals(0, ShadowToast.shownToastCount());
        new SendFbInfo(game).sendIdToBackend(ServerConnection.addLoginParametersToUrl("http://127.0.0.1:8765/settings/fblogin", false), "fbId=1");
        // For the fblogin path the server's reply must be shown as a toast.
        await(() -> "OK".equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void settingsOverwritesWinAndLoginParametersCarryTheHashNotTheSalt() {
        ConfigReader config = new ConfigReader(app, "xmobile.config", "debug.config");
        // A missing key gives an empty string.
        assertEquals("", config.getConfigValue("noSuchKey"));
        assertEquals("http://127.0.0.1:8765", config.getConfigValue("baseUrl"));
        config.setConfigValueOverwrite("baseUrl", "http://localhost:1");
        // The override is stored, so a new reader sees it.
        assertEquals("http://localhost:1", new ConfigReader(app, "xmobile.config", "debug.config").getConfigValue("baseUrl"));

        ServerConnection.setInstallId("dev");
        ServerConnection.setAccessSalt("salt");
        String hash = HashUtil.md5("devsalt");
        // With an existing query the parameters follow &, with none they follow ?; silent adds
        // &silent=1. The hash md5("devsalt") is sent, never the salt itself.
        assertEquals("http://h/p?a=1&deviceId=dev&accessHash=" + hash, ServerConnection.addLoginParametersToUrl("http://h/p?a=1", false));
        assertEquals("http://h/p?deviceId=dev&accessHash=" + hash + "&silent=1", ServerConnection.addLoginParametersToUrl("http://h/p", true));
    }

    @Test
    public void screenshotExchangesItsTestMessageWithThePeer() throws Exception {
        String[] received = new String[1];
        try (ServerSocket peer = new ServerSocket()) {
            peer.setReuseAddress(true);
            // Listens on port 8888 at the host named by a system property, where takeScreenshot
            // connects.
            peer.bind(new java.net.InetSocketAddress(InetAddress.getByName(System.getProperty("xmobile.screenshot.destinationHost")), 8888));
            Thread answer = new Thread(() -> {
                try (Socket s = peer.accept()) {
                    // Expects the screenshot code to send "test" and answers "done". Any exception
                    // is stored so the assertion shows it.
                    received[0] = new DataInputStream(s.getInputStream()).readUTF();
                    new DataOutputStream(s.getOutputStream()).writeUTF("done");
                } catch (Exception e) {
                    received[0] = e.toString();
                }
            });
            answer.start();
            ScreenshotADB.takeScreenshot();
            // Waits up to 10 s for the exchange to finish.
            answer.join(10000);
        }
        assertEquals("test", received[0]);
    }

    @Test
    public void onlyErrorsReachTheLogAndTheReferralReceiverIsRegistered() {
        // Removes all other trees so only NotLoggingTree handles the three messages below.
        Timber.uprootAll();
        Timber.plant(new NotLoggingTree());
        Timber.tag("rules").d("quiet");
        Timber.tag("rules").w("quiet");
        Timber.tag("rules").e("loud");
        Timber.uprootAll();
        // Only the error message may reach the log.
        assertEquals(1, ShadowLog.getLogsForTag("rules").size());
        assertEquals(Log.ERROR, ShadowLog.getLogsForTag("rules").get(0).type);

        // The manifest must route the install referrer broadcast to XmobileReferralTracker.
        assertEquals(XmobileReferralTracker.class.getName(), app.getPackageManager()
                .queryBroadcastReceivers(new Intent("com.android.vending.INSTALL_REFERRER"), 0).get(0).activityInfo.name);
    }
}
