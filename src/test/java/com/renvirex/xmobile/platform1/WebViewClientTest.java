/*
 * Drives the WebViewClient that the started XmobileActivity installed on its WebView by calling
 * its callbacks directly, then checks what followed: activities started, the URL last loaded,
 * purchase requests, logs, HTTP-auth answers and the loading bar's visibility. The @Before step
 * has to run first, because every test uses the game, browser and client fields it fills in.
 * Timing follows the main looper's clock, which the tests advance with idleFor or wait on with
 * await until asynchronous work, such as binding to the billing service, has happened.
 */
package com.renvirex.xmobile.platform1;

import android.app.Activity;
import android.net.Uri;
import android.os.SystemClock;
import android.view.View;
import android.webkit.HttpAuthHandler;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowLog;

import java.time.Duration;

import host.BillingStore;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Links, HTTP auth, the loading bar and finished pages, through the client the activity set. */
public class WebViewClientTest extends AppTestBase {

    private static final String BASE = "http://127.0.0.1:8765";
    private XmobileActivity game;
    private WebView browser;
    private WebViewClient client;

    @Before
    public void startTheGame() {
        game = startGame().get();
        browser = game.browser;
        // The client is read from the WebView's shadow, so each test calls the very instance the
        // activity registered.
        client = shadowOf(browser).getWebViewClient();
    }

    /**
     * The query part the app adds to its own server's links: the install id, then the MD5 of the
     * install id followed by the access salt, the same form that GameServer.loggedIn accepts.
     */
    private String login() {
        return "deviceId=" + ServerConnection.getInstallId() + "&accessHash="
                + HashUtil.md5(ServerConnection.getInstallId() + ServerConnection.getAccessSalt());
    }

    @Test
    public void linksAreRoutedByKind() {
        assertTrue(client.shouldOverrideUrlLoading(browser, "market://details?id=game"));
        // A market: link goes to another activity with the URL unchanged as its data, and the true
        // result keeps the WebView from loading it.
        assertEquals("market://details?id=game", shadowOf(game).getNextStartedActivity().getDataString());
        client.shouldOverrideUrlLoading(browser, "external://https://host/p?a=1&b=2");
        Uri redirect = shadowOf(game).getNextStartedActivity().getData();
        assertEquals("redirector.example", redirect.getHost());
        assertEquals("https://host/p?a=1&b=2", redirect.getQueryParameter("url"));

        String before = lastUrl(game);
        assertTrue(client.shouldOverrideUrlLoading(browser, BASE + "/payment/buyOffer?id=3"));
        // The buyOffer link is consumed without loading a page, so the last loaded URL stays as it
        // was.
        assertEquals(before, lastUrl(game));
        game.backButtonCounter = 5;
        client.shouldOverrideUrlLoading(browser, BASE + "/shop?isBackButton=1");
        // A link flagged isBackButton=1 leaves the back-button counter at 5.
        assertEquals(5, game.backButtonCounter);
        client.shouldOverrideUrlLoading(browser, BASE + "/shop");
        // An ordinary server link is loaded with login() appended after '?', and the counter drops
        // from 5 back to 1.
        assertEquals(BASE + "/shop?" + login(), lastUrl(game));
        assertEquals(1, game.backButtonCounter);
        client.shouldOverrideUrlLoading(browser, "https://example.com/x?y=1");
        // A link to a foreign host is loaded exactly as given, without login parameters.
        assertEquals("https://example.com/x?y=1", lastUrl(game));
    }

    @Test
    public void buyItemLinkStartsAPurchaseThatEndsUnpaid() {
        await(() -> {
            client.shouldOverrideUrlLoading(browser, BASE + "/payment/buyItem?sku=com.evilgrog.mafia.140premium");
            return shadowOf(game).getLastIntentSenderRequest() != null;
        });
        // The buy screen goes out through an intent sender under RC_REQUEST, the same request code
        // the test answers with below.
        assertEquals(XmobileActivity.RC_REQUEST, shadowOf(game).getLastIntentSenderRequest().requestCode);
        // A cancelled result carrying RESPONSE_CODE 1, which ends in the logged user-cancel error.
        game.onActivityResult(XmobileActivity.RC_REQUEST, Activity.RESULT_CANCELED, BillingStore.unpaidAnswer());
        assertTrue(ShadowLog.getLogs().stream().anyMatch(l -> l.msg.contains("Error purchasing: IabResult: User cancelled")));
        // After the cancel, the item's productId JSON fragment in percent-encoded form must be
        // counted zero times.
        assertEquals(0, count("%22productId%22%3A%22com.evilgrog.mafia.140premium"));
    }

    @Test
    public void httpAuthAnswersWithTheConfiguredCredentialsOrCancels() {
        StringBuilder answer = new StringBuilder();
        HttpAuthHandler handler = new HttpAuthHandler() {
            public void proceed(String user, String pass) {
                answer.append(user).append(':').append(pass);
            }

            public void cancel() {
                answer.append("cancel");
            }
        };
        client.onReceivedHttpAuthRequest(browser, handler, "127.0.0.1", "game");
        // No credentials are configured yet, so the request is cancelled.
        assertEquals("cancel", answer.toString());
        answer.setLength(0);
        ServerConnection.setAuth("player", "secret");
        client.onReceivedHttpAuthRequest(browser, handler, "127.0.0.1", "game");
        assertEquals("player:secret", answer.toString());
        answer.setLength(0);
        client.onReceivedHttpAuthRequest(browser, handler, "example.com", "game");
        // Another host is cancelled even though credentials exist, so they are given only to
        // 127.0.0.1.
        assertEquals("cancel", answer.toString());
    }

    @Test
    public void loadingBarShowsAtOnceAfterResumeThenAfterTheDelayAndHidesWhenThePageFinishes() {
        View bar = game.findViewById(R.id.loadingProgress);
        // The flag is set after resume, so this first page start shows the bar without delay and
        // then clears the flag.
        assertTrue(game.showLoadingIndicatorWithoutDelayOnNextRequest);
        client.onPageStarted(browser, BASE + "/quest", null);
        await(() -> bar.getVisibility() == View.VISIBLE);
        assertEquals(false, game.showLoadingIndicatorWithoutDelayOnNextRequest);
        client.onPageFinished(browser, BASE + "/quest");
        // Advancing 100 ms runs what onPageFinished posted, and the bar ends hidden.
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(100));
        assertEquals(View.GONE, bar.getVisibility());

        client.onPageStarted(browser, BASE + "/fight", null);
        long start = SystemClock.uptimeMillis();
        // On this later start the show is delayed: wait until the next scheduled task lies at
        // least 500 ms after start.
        await(() -> shadowOf(getMainLooper()).getNextScheduledTaskTime().toMillis() >= start + 500);
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(499));
        // At 499 ms the bar is still hidden; one more millisecond reaches the 500 ms mark and
        // shows it.
        assertEquals(View.GONE, bar.getVisibility());
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(1));
        assertEquals(View.VISIBLE, bar.getVisibility());
    }

    @Test
    public void finishedPageSelectsItsMenuItemAndShopGetsStorePrices() {
        client.onPageFinished(browser, BASE + "/quest?" + login());
        // /quest selects menu index 2.
        assertEquals(2, game.getSelectedMenuItemIndex());
        // Shop prices come from the billing service, so wait until it is bound before finishing
        // /shop.
        await(() -> game.inAppHelper.mService != null);
        client.onPageFinished(browser, BASE + "/shop?" + login());
        assertEquals(5, game.getSelectedMenuItemIndex());
        // The shop then gets a javascript: URL that writes store prices into elements with the id
        // price-<sku>; 1.99 EUR is BillingStore's price for 140premium.
        assertTrue(lastUrl(game).startsWith("javascript:(function() {"));
        assertTrue(lastUrl(game).contains("getElementById('price-com.evilgrog.mafia.140premium'); if(node != null && node != '') { node.textContent = '1.99 EUR';}"));
    }
}
