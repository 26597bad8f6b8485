/*
 * Robolectric tests of start-up and navigation in the game screen: splash forwarding, first and
 * returning login, registration with and without the lobby, refused permissions, the connection
 * error screen, back and menu keys, pause and resume, and the background. The tests drive
 * activities through ActivityController and check two things: the WebView's last loaded URL and
 * the requests the game server recorded. They read both through the lastUrl and count helpers they
 * inherit. Network work runs on real threads, so request checks poll through await, which idles
 * the main looper between tries.
 */
package com.renvirex.xmobile.platform1;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.preference.PreferenceManager;
import android.view.KeyEvent;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class AppStartTest extends AppTestBase {

    @Test
    public void splashWaitsOnTheFirstLaunchOnlyAndFinishes() throws Exception {
        // setup() runs create, start and resume. On the first launch the splash must not forward
        // at once.
        Activity splash = Robolectric.buildActivity(XmobileSplashscreenActivity.class).setup().get();
        assertNull(shadowOf(splash).getNextStartedActivity());
        Intent next = null;
        // Polls up to 50 times at 100 ms, about 5 s in all, and stops as soon as the splash has
        // started an activity.
        for (int i = 0; i < 50 && next == null; i++) {
            Thread.sleep(100);
            next = shadowOf(splash).getNextStartedActivity();
        }
        assertEquals(XmobileActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(splash.isFinishing());

        // The second launch is checked without polling, so once the first launch has happened the
        // splash must forward during setup itself.
        Activity later = Robolectric.buildActivity(XmobileSplashscreenActivity.class).setup().get();
        assertEquals(XmobileActivity.class.getName(), shadowOf(later).getNextStartedActivity().getComponent().getClassName());
        assertTrue(later.isFinishing());
    }

    @Test
    public void firstStartRegistersThroughTheLobbyLogsInAndReports() {
        // startGame has already waited for the lobby home page, so registration and login are done
        // here.
        XmobileActivity game = startGame().get();
        SharedPreferences prefs = game.getSharedPrefs();
        String deviceId = prefs.getString("deviceId", "");
        // The stored device id and salt must match the values ServerConnection holds in memory.
        assertEquals(deviceId, ServerConnection.getInstallId());
        assertEquals(prefs.getString("accessSalt", ""), ServerConnection.getAccessSalt());
        assertTrue(lastUrl(game).endsWith("&silent=1") && count("GET /lobby?action=Register&") > 0);
        // The push id and the device information must each be sent exactly once for this device,
        // and the billing helper must have bound its service.
        await(() -> count("action=UpdatePushId", deviceId) == 1 && count("action=UpdateDeviceInformation&", deviceId) == 1
                && game.inAppHelper.mService != null);
    }

    @Test
    public void withoutLobbyTheAccountIsRegisteredAtTheGameServer() {
        // A baseline is taken because the server's request log is static, so the check only needs
        // the count to grow.
        int before = count("/player/register?type=android");
        ActivityController<XmobileActivity> controller = Robolectric.buildActivity(XmobileActivity.class);
        // The flag is set after the activity is constructed but before setup runs onCreate, so
        // start-up already sees no lobby.
        controller.get().lobbyAvailable = false;
        XmobileActivity game = controller.setup().get();
        await(() -> count("/player/register?type=android") > before && lastUrl(game).contains("deviceId=" + ServerConnection.getInstallId()));
        // The install id is read only after registration, because the await above waits for the
        // URL to carry the current id.
        String deviceId = ServerConnection.getInstallId();
        await(() -> count("/player/update-device-information?", deviceId) == 1 && count("/player/updatePushId/", deviceId) == 1);
    }

    @Test
    public void returningStartLogsInAndSendsDeviceInformationOnlyWhenChanged() {
        XmobileActivity first = startGame().get();
        String deviceId = ServerConnection.getInstallId();
        // Waits for the first run to save its credential hash and send the push id, so the second
        // start counts as returning.
        await(() -> first.getSharedPrefs().contains("credentialStringHash") && count("UpdatePushId", deviceId) == 1);
        int registrations = count("action=Register");

        XmobileActivity second = Robolectric.buildActivity(XmobileActivity.class).setup().get();
        // A returning start loads home directly. With deviceId "dev" and salt "salt" the URL would
        // carry accessHash=md5("devsalt") followed by &silent=1.
        assertEquals("http://127.0.0.1:8765/home?deviceId=" + deviceId + "&accessHash="
                + HashUtil.md5(deviceId + ServerConnection.getAccessSalt()) + "&silent=1", lastUrl(second));
        // The push id is sent again on every start, which makes 2, but the registration and device
        // information counts must stay where they were.
        await(() -> count("UpdatePushId", deviceId) == 2);
        assertEquals(registrations, count("action=Register"));
        assertEquals(1, count("UpdateDeviceInformation&", deviceId));
    }

    @Test
    public void refusedPermissionsAskAgainOrLeave() {
        // Denying this permission makes the game request it at start; the first requested name is
        // checked.
        shadowOf(app).denyPermissions(Manifest.permission.ACCESS_WIFI_STATE);
        XmobileActivity game = Robolectric.buildActivity(XmobileActivity.class).setup().get();
        String[] asked = shadowOf(game).getLastRequestedPermission().requestedPermissions;
        assertEquals(Manifest.permission.ACCESS_WIFI_STATE, asked[0]);

        game.onRequestPermissionsResult(33, asked, new int[]{PackageManager.PERMISSION_DENIED});
        ShadowActivity.PermissionsRequest first = shadowOf(game).getLastRequestedPermission();
        // Choosing the positive button must record a new permission request, which assertNotSame
        // confirms against the earlier one.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertNotSame(first, shadowOf(game).getLastRequestedPermission());
        game.onRequestPermissionsResult(33, asked, new int[]{PackageManager.PERMISSION_DENIED});
        // After a second refusal, the negative button leaves by starting the home screen.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        idle();
        assertTrue(shadowOf(game).getNextStartedActivity().hasCategory(Intent.CATEGORY_HOME));
    }

    @Test
    public void connectionErrorScreenTriesAgainOrCancels() {
        // The overwrite is stored, so the activity built next reads this unreachable lobby URL and
        // start-up fails to connect.
        new ConfigReader(app, "xmobile.config", "debug.config").setConfigValueOverwrite("lobbyUrl", "http://localhost:1/lobby");
        XmobileActivity game = Robolectric.buildActivity(XmobileActivity.class).setup().get();
        await(game::isFinishing);
        Intent error = shadowOf(game).getNextStartedActivity();
        assertEquals(XmobileConnectionErrorActivity.class.getName(), error.getComponent().getClassName());

        // The error screen is built from the intent the game sent, so it gets the same extras.
        Activity screen = Robolectric.buildActivity(XmobileConnectionErrorActivity.class, error).setup().get();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(XmobileActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
        assertTrue(screen.isFinishing());
        // A second screen from the same intent tests cancel: it finishes and starts nothing.
        Activity other = Robolectric.buildActivity(XmobileConnectionErrorActivity.class, error).setup().get();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        idle();
        assertTrue(other.isFinishing());
        assertNull(shadowOf(other).getNextStartedActivity());
    }

    @Test
    public void webViewErrorOpensTheConnectionErrorScreen() {
        XmobileActivity game = startGame().get();
        // Simulates a WebView load error on the home page; the game must open the error screen and
        // finish.
        shadowOf(game.browser).getWebViewClient().onReceivedError(game.browser, -2, "offline", "http://127.0.0.1:8765/home");
        assertEquals(XmobileConnectionErrorActivity.class.getName(), shadowOf(game).getNextStartedActivity().getComponent().getClassName());
        assertTrue(game.isFinishing());
    }

    @Test
    public void backStepsThroughTheHistoryAndLeavesFromTheFirstTab() {
        XmobileActivity game = startGame().get();
        // Builds a three-page history and selects tab index 3, so back steps through the history
        // instead of leaving.
        shadowOf(game.browser).pushEntryToHistory("http://127.0.0.1:8765/home");
        shadowOf(game.browser).pushEntryToHistory("http://127.0.0.1:8765/quest?a=1");
        shadowOf(game.browser).pushEntryToHistory("http://127.0.0.1:8765/fight");
        shadowOf(game.browser).setCanGoBack(true);
        game.setSelectedMenuItemIndex(3);
        game.onBackPressed();
        // The previous entry already has a query, so isBackButton=1 is appended with &.
        assertEquals("http://127.0.0.1:8765/quest?a=1&isBackButton=1", lastUrl(game));
        // The loaded URL is pushed so the history matches what the game navigated to.
        shadowOf(game.browser).pushEntryToHistory(lastUrl(game));
        game.onBackPressed();
        // The home entry has no query, so ? is used. The activity stays open because tab 3 is
        // still selected.
        assertEquals("http://127.0.0.1:8765/home?isBackButton=1", lastUrl(game));
        assertFalse(game.isFinishing());

        // With tab index 1 selected, back finishes the activity even though history remains.
        game.setSelectedMenuItemIndex(1);
        game.onBackPressed();
        assertTrue(game.isFinishing());
    }

    @Test
    public void menuKeyOpensMorePageUnlessTestApp() {
        XmobileActivity game = startGame().get();
        // The menu key loads /more with login parameters and without silent=1.
        game.onKeyDown(KeyEvent.KEYCODE_MENU, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU));
        assertEquals("http://127.0.0.1:8765/more?deviceId=" + ServerConnection.getInstallId() + "&accessHash="
                + HashUtil.md5(ServerConnection.getInstallId() + ServerConnection.getAccessSalt()), lastUrl(game));

        // With isTestApp set, the menu key must leave the current /quest page loaded.
        game.gameConfig.setConfigValueOverwrite("isTestApp", "true");
        game.loadPage("/quest", false);
        game.onKeyDown(KeyEvent.KEYCODE_MENU, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU));
        assertTrue(lastUrl(game).startsWith("http://127.0.0.1:8765/quest?"));
    }

    @Test
    public void pauseLogsOutAndResumeReloadsThePageAndClearsNotifications() {
        ActivityController<XmobileActivity> controller = startGame();
        XmobileActivity game = controller.get();
        game.loadPage("/quest/list", false);
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // A posted notification lets the test check that resume clears all notifications.
        notifications.notify(1, new Notification());

        int logouts = count("/player/logout?deviceId=" + ServerConnection.getInstallId());
        controller.pause();
        await(() -> count("/player/logout?deviceId=" + ServerConnection.getInstallId()) > logouts);
        controller.resume();
        // Resume reloads the current controller, so /quest/list comes back as /quest with login
        // parameters and silent=1.
        assertTrue(lastUrl(game).startsWith("http://127.0.0.1:8765/quest?deviceId="));
        assertTrue(lastUrl(game).endsWith("&silent=1"));
        assertEquals(0, shadowOf(notifications).size());
    }

    @Test
    public void setBackgroundDrawsTheImageUnscaled() {
        XmobileActivity game = startGame().get();
        // The main view's background must be wrapped so the image is drawn without scaling.
        game.setBackground(R.drawable.splashscreen);
        assertTrue(game.findViewById(R.id.main).getBackground() instanceof NonScalingBackgroundDrawable);
    }
}
