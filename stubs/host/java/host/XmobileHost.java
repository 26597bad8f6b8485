/*
 * The start: does the host's part of a phone under Robolectric and runs the app once.
 * Run it with: mvn -q test -Dtest=XmobileHost
 */
package host;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.webkit.WebView;

import com.renvirex.xmobile.platform1.HttpRequestHelper;
import com.renvirex.xmobile.platform1.XmobileActivity;
import com.renvirex.xmobile.platform1.XmobileSplashscreenActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.IOException;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class XmobileHost {

    /** The host's part: the game server, the app's install-time permissions and the store. */
    public static BillingStore join(Application app) throws IOException {
        GameServer.start();
        shadowOf(app).grantPermissions(Manifest.permission.INTERNET, Manifest.permission.ACCESS_NETWORK_STATE,
                Manifest.permission.ACCESS_WIFI_STATE);
        return BillingStore.register(app);
    }

    @Test
    public void run() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        join(app);

        Activity splash = Robolectric.buildActivity(XmobileSplashscreenActivity.class).setup().get();
        Intent next = null;
        for (int i = 0; i < 50 && next == null; i++) {
            Thread.sleep(100);
            next = shadowOf(splash).getNextStartedActivity();
        }
        System.out.println("[host] splash asked for " + next);

        ActivityController<XmobileActivity> controller = Robolectric.buildActivity(XmobileActivity.class, next).setup();
        WebView browser = controller.get().browser;
        String deviceId = "";
        for (int i = 0; i < 100 && (deviceId.isEmpty() || !String.valueOf(shadowOf(browser).getLastLoadedUrl()).contains("/home")); i++) {
            shadowOf(getMainLooper()).idle();
            Thread.sleep(100);
            deviceId = PreferenceManager.getDefaultSharedPreferences(app).getString("deviceId", "");
        }
        String loaded = shadowOf(browser).getLastLoadedUrl();
        System.out.println("[host] WebView loaded " + loaded);
        System.out.println("[host] saved deviceId " + deviceId);
        System.out.println("[host] the page: " + HttpRequestHelper.getStringfromURL(loaded));

        GameServer.awaitRequest("UpdateDeviceInformation");
        controller.pause().stop().destroy();
        GameServer.awaitRequest("/player/logout");
        shadowOf(getMainLooper()).idle();
    }
}
