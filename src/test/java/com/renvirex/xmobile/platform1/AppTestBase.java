package com.renvirex.xmobile.platform1;

import android.app.Application;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.Arrays;
import java.util.function.BooleanSupplier;

import host.BillingStore;
import host.GameServer;
import host.XmobileHost;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Joins the app to the host as XmobileHost does. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {

    protected Application app;
    protected BillingStore store;

    @Before
    public void setUpHost() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // Runs before every test; billing tests add purchases to the returned store.
        store = XmobileHost.join(app);
    }

    /** Starts the game screen and waits until its player is logged in. */
    protected ActivityController<XmobileActivity> startGame() {
        ActivityController<XmobileActivity> game = Robolectric.buildActivity(XmobileActivity.class).setup();
        // Logged in means the lobby home page for this install id; the host here is localhost, not
        // 127.0.0.1.
        await(() -> lastUrl(game.get()).startsWith("http://localhost:8765/lobby/home?deviceId=" + ServerConnection.getInstallId() + "&"));
        return game;
    }

    protected static String lastUrl(XmobileActivity game) {
        // String.valueOf turns "no page loaded yet" into "null", so startsWith and equals never
        // throw.
        return String.valueOf(shadowOf(game.browser).getLastLoadedUrl());
    }

    /** Runs the main looper until the condition holds (background work runs on real threads). */
    protected static void await(BooleanSupplier condition) {
        boolean met = condition.getAsBoolean();
        // Up to 200 rounds of 25 ms, about 5 s. Idling the main looper runs callbacks posted from
        // background threads.
        for (int i = 0; i < 200 && !met; i++) {
            shadowOf(getMainLooper()).idle();
            try {
                Thread.sleep(25);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
            met = condition.getAsBoolean();
        }
        // Fails the test if the condition never held within the limit.
        assertTrue(met);
    }

    protected static void idle() {
        shadowOf(getMainLooper()).idle();
    }

    /** How many requests the game server got that contain every one of the parts. */
    protected static int count(String... parts) {
        // Substring matches; every part must occur in the same request.
        return (int) GameServer.requests.stream().filter(r -> Arrays.stream(parts).allMatch(r::contains)).count();
    }
}
