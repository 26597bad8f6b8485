/*
 * Tests the JavaScript bridge the game's pages reach as "Android", called directly from each test.
 * The tests check the tab menu, account replacement, sharing by SMS and email, stored config
 * overrides, a base URL change, cookie removal and cloud saves. Each test starts a fresh logged-in
 * game before it runs. Calls that answer the page do so by loading a javascript: URL, so the
 * WebView's last loaded URL is how the callbacks are checked.
 */
package com.renvirex.xmobile.platform1;

import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Intent;
import android.util.Base64;
import android.view.View;
import android.webkit.CookieManager;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;

import java.util.UUID;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The JavaScript bridge "Android" as the game's pages reach it, and the tab menu it drives. */
public class BridgeTest extends AppTestBase {

    private XmobileActivity game;
    private XmobileActivity.JavaScriptInterface bridge;

    @Before
    public void startTheGame() {
        game = startGame().get();
        // The bridge is the object registered on the WebView under the name "Android".
        bridge = (XmobileActivity.JavaScriptInterface) shadowOf(game.browser).getJavascriptInterface("Android");
    }

    /**
     * Returns the drawable resource the tab's image view was created from.
     */
    private int imageOf(int viewId) {
        return shadowOf(((ImageView) game.findViewById(viewId)).getDrawable()).getCreatedFromResId();
    }

    @Test
    public void updateMenuAndTappingItemsDriveTheTabMenu() {
        // Per the assertions: m=1 shows the menu, m3=0 disables item 3 (attack), badge2=5 sets the
        // quest badge and nav=4 marks enhance active.
        bridge.updateMenu("m=1&m3=0&badge2=5&nav=4");
        // The views are checked only after updateNavigationMenu applies the stored menu state.
        game.updateNavigationMenu();
        assertEquals(View.VISIBLE, game.findViewById(R.id.menu).getVisibility());
        assertEquals(R.drawable.enhancement_active, imageOf(R.id.menu_enhance_image));
        assertEquals(R.drawable.fight_disabled, imageOf(R.id.menu_attack_image));
        assertEquals(R.drawable.index, imageOf(R.id.menu_start_image));
        assertEquals("5", ((TextView) game.findViewById(R.id.menu_quest_badge)).getText().toString());
        assertEquals(View.GONE, game.findViewById(R.id.menu_more_badge).getVisibility());

        String before = lastUrl(game);
        // Tapping the disabled attack tab must not load anything.
        game.selectMenuItem(game.findViewById(R.id.menu_attack));
        assertEquals(before, lastUrl(game));
        game.selectMenuItem(game.findViewById(R.id.menu_quest));
        assertEquals("http://127.0.0.1:8765/quest?deviceId=" + ServerConnection.getInstallId() + "&accessHash="
                + HashUtil.md5(ServerConnection.getInstallId() + ServerConnection.getAccessSalt()), lastUrl(game));
        assertEquals(R.drawable.quest_active, imageOf(R.id.menu_quest_image));

        // m=0 hides the whole menu, and m3=1 enables item 3 again.
        bridge.updateMenu("m=0&m3=1");
        game.updateNavigationMenu();
        assertEquals(View.GONE, game.findViewById(R.id.menu).getVisibility());
        assertFalse(game.menu.getItemAtIndex(3).isDisabled());
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void aVisibleBadgeShowsWholeInTheMenuBar() {
        bridge.updateMenu("m=1&badge2=4");
        game.updateNavigationMenu();
        idle();
        View badge = game.findViewById(R.id.menu_quest_badge);
        int shown = badge.getHeight();
        badge.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
        // The badge's laid-out height must equal its unconstrained measured height, so it is not
        // clipped, and it must sit inside the menu bar.
        assertTrue(game.findViewById(R.id.menu_quest_image).getTop() >= 0 && shown == badge.getMeasuredHeight()
                && badge.getBottom() <= game.findViewById(R.id.menu).getHeight());
    }

    @Test
    public void registerNewAccountReplacesTheCredentials() {
        String old = ServerConnection.getInstallId();
        bridge.registerNewAccount();
        // Waits for a stored id that is not empty, then requires it to differ from the old one and
        // to drive a new lobby login.
        await(() -> !game.getSharedPrefs().getString("deviceId", "").isEmpty());
        String fresh = game.getSharedPrefs().getString("deviceId", "");
        assertFalse(fresh.equals(old));
        assertTrue(lastUrl(game).startsWith("http://localhost:8765/lobby/home?deviceId=" + fresh + "&"));
    }

    @Test
    public void smsAndEmailCarryTheDecodedTextsThenReward() throws Exception {
        // The texts arrive Base64-encoded and must reach the intent decoded; afterwards the reward
        // callback is loaded with the given id.
        bridge.sendSms(Base64.encodeToString("Join me".getBytes(), Base64.DEFAULT), "sms1");
        Intent sms = shadowOf(game).getNextStartedActivity();
        assertEquals("sms:", sms.getDataString());
        assertEquals("Join me", sms.getStringExtra("sms_body"));
        assertEquals("javascript:viral.reward('sms1')", lastUrl(game));

        bridge.sendEmail(Base64.encodeToString("Hi".getBytes(), Base64.DEFAULT),
                Base64.encodeToString("Play with me".getBytes(), Base64.DEFAULT), "mail1");
        // The email intent is wrapped in a chooser, so its subject and text are read from the
        // inner EXTRA_INTENT.
        Intent mail = shadowOf(game).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("Hi", mail.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals("Play with me", mail.getStringExtra(Intent.EXTRA_TEXT));
        assertEquals("javascript:viral.reward('mail1')", lastUrl(game));

        // Called from a thread other than the main one, the reward is not loaded until the main
        // looper idles, so it is posted to the UI thread.
        Thread page = new Thread(() -> bridge.sendSms(Base64.encodeToString("Hi".getBytes(), Base64.DEFAULT), "sms2"));
        page.start();
        page.join();
        assertEquals("javascript:viral.reward('mail1')", lastUrl(game));
        idle();
        assertEquals("javascript:viral.reward('sms2')", lastUrl(game));
    }

    @Test
    public void overwrittenConfigValuesAndLocalAssetsLastAcrossRestarts() {
        bridge.overwriteConfigValue("isAmazonApp", "1");
        bridge.useLocalAssets(true);
        // facebookId is true only once an access_token is stored.
        assertFalse(bridge.facebookId());
        game.getSharedPrefs().edit().putString("access_token", "t").commit();
        assertTrue(bridge.facebookId());

        // A new activity must see both overrides, so they are stored and not just held in memory.
        XmobileActivity restarted = Robolectric.buildActivity(XmobileActivity.class).setup().get();
        assertEquals("1", restarted.gameConfig.getConfigValue("isAmazonApp"));
        // The isAmazonApp override switches the registration type to amazon.
        assertTrue(restarted.getRegistrationParameters().startsWith("type=amazon&"));
        assertTrue(restarted.localAssetsEnabled);
    }

    @Test
    public void changeBaseUrlReloadsTheCurrentControllerFromTheNewServer() {
        game.loadPage("/quest/list", false);
        bridge.changeBaseUrl("http://localhost:8765");
        // The controller is kept and the rest of the path dropped, so /quest/list reloads as
        // /quest on the new server.
        assertTrue(lastUrl(game).startsWith("http://localhost:8765/quest?deviceId="));
    }

    @Test
    public void throwAwaySessionCookiesRemovesThemAndReloads() {
        CookieManager.getInstance().setCookie("http://127.0.0.1:8765", "session=1");
        game.loadPage("/fight", false);
        bridge.throwAwaySessionCookies();
        assertNull(CookieManager.getInstance().getCookie("http://127.0.0.1:8765"));
        // The page reloads silently with login parameters after the cookies are gone.
        assertTrue(lastUrl(game).startsWith("http://127.0.0.1:8765/fight?deviceId=") && lastUrl(game).endsWith("&silent=1"));
    }

    /**
     * Answers the pending sign-in activity; a null email means the user canceled.
     */
    private void answerSignIn(String email) {
        ShadowActivity.IntentForResult signIn = shadowOf(game).getNextStartedActivityForResult();
        Intent answer = new Intent(signIn.intent);
        if (email != null) answer.putExtra(AccountManager.KEY_ACCOUNT_NAME, email);
        shadowOf(game).receiveResult(signIn.intent, email != null ? Activity.RESULT_OK : Activity.RESULT_CANCELED, answer);
        idle();
    }

    @Test
    public void cloudSavesSignInLoadSaveAndSignOut() {
        // Signing out first makes the test start signed out whatever state earlier tests left
        // behind.
        bridge.forceSignOut();
        idle();
        assertFalse(bridge.iCloudIsActive());
        bridge.iCloudLoad();
        idle();
        answerSignIn(null);
        // A canceled sign-in still answers the page, with an empty string.
        assertEquals("javascript:androidBridge._iCloudLoaded('')", lastUrl(game));

        bridge.iCloudLoad();
        idle();
        // A random account name starts with no saved data, so the load again reports an empty
        // string.
        answerSignIn(UUID.randomUUID() + "@example.com");
        assertEquals("javascript:androidBridge._iCloudLoaded('')", lastUrl(game));
        assertTrue(bridge.iCloudIsActive());
        bridge.iCloudSave("it's\nx");
        idle();
        assertEquals("javascript:androidBridge._iCloudSaved(true)", lastUrl(game));
        bridge.iCloudLoad();
        idle();
        // The quote and newline saved above come back escaped as \' and \n so they fit inside the
        // JavaScript string literal.
        assertEquals("javascript:androidBridge._iCloudLoaded('it\\'s\\nx')", lastUrl(game));

        bridge.forceSignOut();
        idle();
        assertFalse(bridge.iCloudIsActive());
    }
}
