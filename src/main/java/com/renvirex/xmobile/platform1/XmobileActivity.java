/*
 * Runs a game client inside a WebView and wires the page to native services. onCreate pushes
 * config values into the static ServerConnection, builds the WebView and a five-item tab menu,
 * then checkPermissions leads to startup, which either registers a new account or logs in with
 * stored credentials, reports the push id and device data, and prepares in-app billing. The page
 * calls native code through JavaScriptInterface (menu state, account reset, base URL, cookies,
 * Google saved games), and native code answers by loading javascript: URLs into browser.
 * allowReloadOnResume decides whether onResume reloads the current controller page.
 * AsyncGoogleOperationInProgress lets only one snapshot load, save or sign-out run at a time.
 */
package com.renvirex.xmobile.platform1;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentSender;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.ContextCompat;
import android.util.Base64;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.CookieManager;
import android.webkit.ValueCallback;
import android.webkit.WebBackForwardList;
import android.webkit.WebChromeClient;
import android.webkit.WebHistoryItem;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.renvirex.xmobile.platform1.logger.NotLoggingTree;
import com.renvirex.xmobile.platform1.logic.SendPaymentInfoToBackend;
import com.renvirex.xmobile.platform1.logic.SendPushId;
import com.renvirex.xmobile.platform1.logic.UpdateDeviceInformation;
import com.renvirex.xmobile.platform1.payments.IabHelper;
import com.renvirex.xmobile.platform1.payments.IabHelper.IabAsyncInProgressException;
import com.renvirex.xmobile.platform1.payments.IabResult;
import com.renvirex.xmobile.platform1.payments.Inventory;
import com.renvirex.xmobile.platform1.payments.Purchase;
import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.auth.api.signin.GoogleSignInResult;
import com.google.android.gms.drive.Drive;
import com.google.android.gms.games.Games;
import com.google.android.gms.games.SnapshotsClient;
import com.google.android.gms.games.snapshot.Snapshot;
import com.google.android.gms.games.snapshot.SnapshotMetadata;
import com.google.android.gms.games.snapshot.SnapshotMetadataChange;
import com.google.android.gms.tasks.Continuation;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.InstanceIdResult;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import timber.log.Timber;

public class XmobileActivity extends FragmentActivity {

    final static String TAG = "XmobileActivity";

    /**
     * Passed to launchPurchaseFlow; onActivityResult hands every request code other than
     * RC_SIGN_IN and RC_REQUEST_SCOPE_PERMISSION to inAppHelper, so this value must differ from
     * both.
     */
    static final int RC_REQUEST = 10001; // arbitrary request code

    // OTHER VARIABLES:
    protected XmobileActivity myContext;
    public XmobileTabMenu menu;
    public WebView browser;
    public ConfigReader gameConfig;

    // GOOGLE
    private static int RC_REQUEST_SCOPE_PERMISSION = 551;
    /**
     * Used both by launchUserSignIn and by startResolutionForResult, so a resolved sign-in comes
     * back into the same onActivityResult branch.
     */
    private static int RC_SIGN_IN = 833;
    /**
     * Name of the single saved-games slot; loadSnapshot opens it with create set to true, so the
     * first load on a new account yields an empty snapshot rather than an error.
     */
    private String mCurrentSaveName = "WarGameSave";
    /**
     * Set just before a snapshot open or a sign-out starts and cleared in its completion listener;
     * while it is true, loadFromCloud, saveToCloud and signOut drop the request without queuing it
     * or notifying the page.
     */
    private boolean AsyncGoogleOperationInProgress = false;

    /**
     * Index into menu, starting at 1 (1 is "/home", 5 is "/more"); when it is 1, onBackPressed
     * skips the WebView history and falls through to the default back action.
     */
    protected int selectedMenuItemIndex = 1;
    /**
     * Number of history steps onBackPressed goes back from the current entry. Example: history
     * [A,B,C] at index 2 with the counter at 1 loads B. That load appends a fourth entry, so the
     * index becomes 3, and the counter rises to 3, so the next press reaches index 0, which is A.
     * login and loadPage reset it to 1.
     */
    protected int backButtonCounter = 1;
    protected SharedPreferences sharedPrefs;
    /**
     * onResume reloads the current controller page only while this is true; the saved-games bridge
     * calls clear it so that coming back from the sign-in or permission screens does not reload
     * the page before the result is handled.
     */
    public boolean allowReloadOnResume = false;
    public boolean showLoadingIndicatorWithoutDelayOnNextRequest = false;
    /**
     * Restored from the "localAssetsEnabled" preference in onCreate and rewritten to that same key
     * by useLocalAssets.
     */
    public boolean localAssetsEnabled = false;

    /**
     * Chooses lobby URLs over base URLs in login, registerNewAccount, registerForPushNotifications
     * and updateDeviceInformation.
     */
    public boolean lobbyAvailable = true;

    /**
     * Set to null in onDestroy; each billing listener checks for null first, so callbacks that
     * arrive after disposal do nothing.
     */
    public IabHelper inAppHelper;
    private static final int PERMISSIONS_REQUEST_STARTUP = 33;

    @SuppressLint("JavascriptInterface")
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Every Timber call in this class is routed through the tree planted here.
        Timber.plant(new NotLoggingTree());
        gameConfig = new ConfigReader(this, "xmobile.config", "debug.config");
        // ServerConnection holds the URLs and auth as static state, so these calls must run before
        // any of the URL-building methods below.
        ServerConnection.setBaseUrl(gameConfig.getConfigValue("baseUrl"));
        ServerConnection.setLobbyUrl(gameConfig.getConfigValue("lobbyUrl"));
        ServerConnection.setAuth(gameConfig.getConfigValue("authUser"), gameConfig.getConfigValue("authPass"));

        this.myContext = this;
        sharedPrefs = PreferenceManager.getDefaultSharedPreferences(this);

        // retrieve device language:
        Locale current = getResources().getConfiguration().locale;
        // Both layouts must define the same view ids (browser, menu, the menu item ids and main),
        // because all later code looks the views up by id without checking which layout was
        // loaded.
        if (current.getLanguage().equals("ar")) {
            setContentView(R.layout.main_with_rtlmenu);
        } else {
            setContentView(R.layout.main_with_menu);
        }

        // initWebview assigns browser, so it must run before the interface and client are attached
        // on the next lines.
        initWebview();
        // Page scripts reach the inner class as window.Android; only its methods marked
        // @JavascriptInterface are callable, and WebView runs them on its own bridge thread, not
        // the UI thread.
        browser.addJavascriptInterface(new JavaScriptInterface(), "Android");
        browser.setWebChromeClient(new WebChromeClient() {

            public void onSelectionStart(WebView wview) {

            }
        });

        // Items are added in tab order and read back by index starting at 1, matching the numeric
        // tags that selectMenuItem parses and the "m1".."m5", "badge1".."badge5" keys in
        // updateMenu.
        menu = new XmobileTabMenu();
        menu.addMenuItem(new XmobileMenuItem("/home", R.string.menu_home, R.id.menu_start, R.id.menu_start_image, R.drawable.index, R.drawable.index_active, R.id.menu_start_badge));
        menu.addMenuItem(new XmobileMenuItem("/quest", R.string.menu_quest, R.id.menu_quest, R.id.menu_quest_image, R.drawable.quest, R.drawable.quest_active, R.id.menu_quest_badge));
        menu.addMenuItem(new XmobileMenuItem("/fight", R.string.menu_attack, R.id.menu_attack, R.id.menu_attack_image, R.drawable.fight, R.drawable.fight_active, R.id.menu_attack_badge));
        menu.addMenuItem(new XmobileMenuItem("/enhancement", R.string.menu_enhance, R.id.menu_enhance, R.id.menu_enhance_image, R.drawable.enhancement, R.drawable.enhancement_active, R.id.menu_enhance_badge));
        menu.addMenuItem(new XmobileMenuItem("/more", R.string.menu_more, R.id.menu_more, R.id.menu_more_image, R.drawable.more, R.drawable.more_active, R.id.menu_more_badge));

        // Index 3 is "/fight" and index 4 is "/enhancement"; these are the only two items with a
        // disabled image, so they are the only ones updateNavigationMenu draws differently when
        // disabled.
        menu.getItemAtIndex(3).setImageDisabledDrawable(R.drawable.fight_disabled);
        menu.getItemAtIndex(4).setImageDisabledDrawable(R.drawable.enhancement_disabled);

        // The menu stays hidden until the page sends "m=1" through updateMenu and the views are
        // redrawn.
        menu.setVisible(false);

        localAssetsEnabled = sharedPrefs.getBoolean("localAssetsEnabled", false);
        // When nothing is missing this calls startup directly; otherwise startup waits for
        // onRequestPermissionsResult.
        checkPermissions();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        Timber.d("onActivityResult(" + requestCode + "," + resultCode + "," + data);

        if (requestCode == RC_SIGN_IN) {
            Timber.d("RC_SIGN_IN!");
            // getSignInResultFromIntent can return null, for example when data is null, which the
            // else branch below handles.
            GoogleSignInResult result = Auth.GoogleSignInApi.getSignInResultFromIntent(data);

            if (result != null && result.isSuccess()) {
                // The signed in account is stored in the result.
                Timber.d("Google Play Games Login succeeded!");
                onSignInSucceeded();
            } else {
                if (result != null) {
                    // A resolvable status relaunches the sign-in UI with RC_SIGN_IN; the return
                    // stops onSignInFailed from telling the page that loading failed while that
                    // second attempt is still pending.
                    if (result.getStatus().hasResolution()) {
                        try {
                            Timber.d("trying Resolution");
                            result.getStatus().startResolutionForResult(this, RC_SIGN_IN);
                            return;
                        } catch (Exception ex) {
                            Timber.d("Could not find resolution for getStatus " + result.getStatus().getStatusCode() + "! Error: " + ex.getMessage());
                        }
                    }
                    Timber.d("Debug: " + result.getStatus().getStatusMessage() + ", " + result.getStatus().getStatusCode() + ", " + result.getStatus().hasResolution());
                    // onSignInFailed sends an empty load result to the page and turns resume
                    // reloads back on.
                    onSignInFailed();
                } else {
                    // For a null result the page gets no callback and allowReloadOnResume keeps
                    // its current value.
                    Timber.e("Google Play Games Login returned null!");
                }
            }
            return;
        } else if (requestCode == RC_REQUEST_SCOPE_PERMISSION) {
            // A granted Drive app-folder scope makes loadFromCloud run again, this time past the
            // permission check; on a denial nothing is sent to the page.
            if (resultCode == RESULT_OK) {
                loadFromCloud();
            }
            return;
        } else if (inAppHelper == null) return;

        // Pass on the activity result to the helper for handling
        if (!inAppHelper.handleActivityResult(requestCode, resultCode, data)) {
            // not handled by the billing helper
            super.onActivityResult(requestCode, resultCode, data);
        } else {
            Timber.d("onActivityResult handled by IABUtil.");
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            case PERMISSIONS_REQUEST_STARTUP: {
                // An empty grantResults array means the request was interrupted; nothing is done,
                // so startup is not reached until checkPermissions runs again.
                if (grantResults.length > 0) {
                    boolean allgranted = true;
                    // One denied permission is enough to show the alert; the loop stops at the
                    // first one.
                    for (int i = 0; i <= permissions.length - 1; i++) {
                        if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                            allgranted = false;
                            break;
                        }
                    }
                    if (allgranted) {
                        // Calling checkPermissions again, instead of startup, re-reads the current
                        // grants; with all of them granted its list is empty and it calls startup.
                        checkPermissions();
                    } else {
                        // permission denied
                        showPermissionAlert();
                    }
                }
            } return;
        }
    }

    @Override
    public void onSaveInstanceState(Bundle savedState) {
        super.onSaveInstanceState(savedState);
    }

    /*
         * Init browser and client
         */

    public void initWebview() {
        browser = (WebView) findViewById(R.id.browser);
        browser.setBackgroundColor(Color.TRANSPARENT);
        // This replaces the transparent color set on the previous line, so the splash screen shows
        // behind the page until the page paints over it.
        browser.setBackgroundResource(R.drawable.splashscreen);
        browser.setWebViewClient(new XmobileWebViewClient(this));
        final WebSettings settings = browser.getSettings();
        // JavaScript and DOM storage are needed for the game page and the "Android" bridge; pop-up
        // windows, plugins and zoom are switched off.
        settings.setJavaScriptEnabled(true);
        settings.setJavaScriptCanOpenWindowsAutomatically(false);
        settings.setPluginState(WebSettings.PluginState.OFF);
        settings.setSupportMultipleWindows(false);
        settings.setSupportZoom(false);
        settings.setDomStorageEnabled(true);

        // setWebContentsDebuggingEnabled exists from KitKat on, and it is enabled only when the
        // installed build carries FLAG_DEBUGGABLE.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            if (0 != (getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE)) {
                WebView.setWebContentsDebuggingEnabled(true);
            }
        }

        // onResume sets FLAG_LAYOUT_NO_LIMITS, and the first touch clears it; returning false lets
        // the WebView still handle the touch itself.
        browser.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent e) {
                XmobileActivity.this.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
                return false;
            }
        });
    }

    /**
     * Loads a page through the lobby. Example: with lobbyAvailable true and "/home", the request
     * goes to getLobbyUrl() + "/home" with the login parameters added in silent mode; with
     * lobbyAvailable false it goes to getBaseUrl() + "/home".
     */
    public void login(String controllerUrl) {

        if (browser != null) {
            Timber.d("loading LOGIN page started: " + controllerUrl + " / " + true);

            String normalUrl = getBaseUrl() + controllerUrl;
            String lobbyUrl = (lobbyAvailable) ? getLobbyUrl() + controllerUrl : normalUrl;

            lobbyUrl = addLoginParamatersToUrl(lobbyUrl, true);

            browser.loadUrl(lobbyUrl);

            Timber.d("loading LOGIN page finished: %s", lobbyUrl);

            backButtonCounter = 1; // reset back button counter
        }
    }

    /**
     * Loads getBaseUrl() + controllerUrl; the login parameters are added in silent mode only when
     * addLoginParams is true, otherwise in non-silent mode.
     */
    public void loadPage(String controllerUrl, boolean addLoginParams) {

        if (browser != null) {
            Timber.d("loading page started: " + controllerUrl + " / " + addLoginParams);

            String normalUrl = getBaseUrl() + controllerUrl;

            normalUrl = addLoginParamatersToUrl(normalUrl, addLoginParams);

            browser.loadUrl(normalUrl);

            Timber.d("loading page finished: %s", normalUrl);

            // Any fresh navigation restarts the back-button stepping in onBackPressed from one
            // entry.
            backButtonCounter = 1; // reset back button counter
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        Timber.d("Destroying helper.");
        // Nulling the field after disposal is what the billing listeners test to stop early; a
        // later onResume in a new instance builds a fresh helper in setupPayments.
        if (inAppHelper != null) {
            inAppHelper.disposeWhenFinished();
            inAppHelper = null;
        }
    }

    public String getBaseUrl() {
        return ServerConnection.getBaseUrl();
    }

    public String getLobbyUrl() {
        return ServerConnection.getLobbyUrl();
    }


    /**
     * Shortcut for the non-silent form used by the logout, device-information and payment URLs.
     */
    public String addLoginParamatersToUrl(String url) {
        return addLoginParamatersToUrl(url, false);
    }

    public String addLoginParamatersToUrl(String url, boolean silent) {
        return ServerConnection.addLoginParametersToUrl(url, silent);
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    /**
     * Wraps the resource in NonScalingBackgroundDrawable, sized against the main view, and
     * installs it as that view's background.
     */
    public void setBackground(int resId) {

        Drawable dr = new NonScalingBackgroundDrawable(this, findViewById(R.id.main), resId);
        findViewById(R.id.main).setBackgroundDrawable(dr);
    }

    /**
     * Starts the purchase screen held by pendingIntent with no flag changes; if sending fails,
     * only the stack trace is printed and the caller gets no signal.
     */
    void startBuyPageActivity(PendingIntent pendingIntent, Intent intent) {
        try {
            startIntentSender(
                    pendingIntent.getIntentSender(),
                    intent,
                    0,
                    0,
                    0
            );
        } catch (IntentSender.SendIntentException e) {
            e.printStackTrace();
        }
    }

    /*
     * Startups application (registers new account or logins to present account)
     * and sets up inAppBillingHelper
     */

    public void startup() {
        // In both branches allowReloadOnResume ends as true; it is briefly cleared after login
        // only around the push and device calls.
        allowReloadOnResume = true;

        String installId = sharedPrefs.getString("deviceId", "");
        String salt = sharedPrefs.getString("accessSalt", "");

        // An empty string is the default when a key was never stored, and registerNewAccount in
        // the bridge writes empty strings, so either missing value leads to a fresh registration.
        if (installId.equals("") || salt.equals("")) {
            Timber.d("No installId and Salt... going to register new account!");
            registerNewAccount();
        } else {
            Timber.d("We have installId and Salt... logging in!");
            // The stored credentials must be in ServerConnection before login, because
            // addLoginParamatersToUrl reads them from there.
            ServerConnection.setInstallId(installId);
            ServerConnection.setAccessSalt(salt);

            login("/home");

            allowReloadOnResume = false;
            registerForPushNotifications();

            updateDeviceInformation(sharedPrefs);
        }
        // Billing is prepared and the home tab selected whether the account was registered or
        // logged in.
        setupPayments();
        setSelectedMenuItemIndex(1);
        allowReloadOnResume = true;
    }

    public void registerNewAccount() {
        // The lobby task is used whenever lobbyAvailable is true, the direct registration task
        // otherwise.
        if (lobbyAvailable == true) {
            new RegisterLobbyAccountAsyncTask(this).execute();
        } else {
            new RegisterAccountAsyncTask(this).execute();
        }

    }

    /**
     * Builds the query string sent at registration and on device updates. Example:
     * type=android&device=<url-encoded
     * model>&locale=<locale>&credentials[android_serial]=<serial>&credentials[android_androidid]=<id>&v=<versionName>.
     * Only the model is URL-encoded, and each credentials pair is left out when its value is null.
     */
    public String getRegistrationParameters() {
        Identifikation id = new Identifikation(this);
        // A fresh ConfigReader is built on the same two files instead of using the gameConfig
        // field.
        ConfigReader gameConfig = new ConfigReader(this, "xmobile.config", "debug.config");

        // The config value "isAmazonApp" must be exactly "1" to select the other type; any other
        // value gives "type=android".
        String params = (gameConfig.getConfigValue("isAmazonApp").equals("1") == true) ? "type=amazon" : "type=android";

        params += "&device=" + java.net.URLEncoder.encode(id.getModel());
        params += "&locale=" + id.getLocale();

        if (id.getSerial() != null) {
            params += "&credentials[android_serial]=" + id.getSerial();
        }

        if (id.getAndroidId() != null) {
            params += "&credentials[android_androidid]=" + id.getAndroidId();
        }

        params += "&v=" + getAppVersion();

        return params;
    }

    /**
     * Returns the installed versionName, or "?" when the package lookup fails.
     */
    public String getAppVersion() {
        String version = "?";

        try {
            String packageName = this.getPackageName();
            PackageInfo packageInfo = this.getPackageManager().getPackageInfo(packageName, 0);
            version = packageInfo.versionName;
        } catch (PackageManager.NameNotFoundException nnfe) {
        }

        return version;
    }


    /*
     * Push Notification Registration
     */

    protected void registerForPushNotifications() {

        // The listener is tied to this activity, so the Tasks API drops it once the activity
        // stops; no failure listener is attached, so a failed token request sends nothing.
        FirebaseInstanceId.getInstance().getInstanceId()
                .addOnSuccessListener(this, new OnSuccessListener<InstanceIdResult>() {
                    @Override
                    public void onSuccess(InstanceIdResult instanceIdResult) {

                        String newToken = instanceIdResult.getToken();
                        if (newToken != null) {

                            Timber.d("Firebase id login: Refreshed token: %s", newToken);

                            String pushIdReportUrl = ServerConnection.getBaseUrl() + "/player/updatePushId/?type=android_fcm&pushId=" + newToken;
                            // The lobby form passes the action as a query parameter, while the
                            // base form uses the "/player/updatePushId/" path.
                            String lobbyPushIdReportUrl = ServerConnection.getLobbyUrl() + "?action=UpdatePushId&type=android_fcm&pushId=" + newToken;

                            lobbyPushIdReportUrl = (lobbyAvailable) ? lobbyPushIdReportUrl :pushIdReportUrl;
                            lobbyPushIdReportUrl = ServerConnection.addLoginParametersToUrl(lobbyPushIdReportUrl, false);

                            Timber.v("Sending android_fcm push id to backend: " + lobbyPushIdReportUrl);
                            SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(myContext);
                            // "pushIdSent" is cleared before SendPushId receives the preferences
                            // for this token.
                            sharedPref.edit().putString("pushIdSent", "").apply();
                            SendPushId spi = new SendPushId(newToken, sharedPref);
                            spi.sendIdToBackend(lobbyPushIdReportUrl);
                        } else {
                            Timber.d("Firebase id login: Token not available");
                        }
                    }
                });
    }

    /*
     * Loads players notconnected dialog
     */

    public void showNotConnectedDialog() {
        // Opens the connection-error screen and finishes this activity, so the user leaves the
        // game view.
        Intent notConnected = new Intent(this, XmobileConnectionErrorActivity.class);
        startActivity(notConnected);
        this.finish();
    }

    /*
     * Reloads the last page on base of the controller on resume
     */

    @Override
    protected void onResume() {
        // Set on every resume; the touch listener from initWebview clears it again on the first
        // touch.
        getWindow().setFlags(
                WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS,
                WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);


        super.onResume();
        // Runs on every resume, which is also the call that first starts billing setup after
        // startup created the helper.
        setupPayments();

        try {
            // Example: with browser at getBaseUrl() + "/quest/list?x=1", the controller is "quest"
            // and loadPage("/quest", true) reloads it.
            if (allowReloadOnResume) {
                Timber.d("Resuming... gonna load last remembered page: %s", getCurrentControllerName());
                showLoadingIndicatorWithoutDelayOnNextRequest = true;
                loadPage("/" + getCurrentControllerName(), true);
            }
        } catch (Exception e) {
            // Any exception during the reload sends the user to the connection-error screen and
            // finishes this activity.
            showNotConnectedDialog();
        }

        // remove all notifications if we get into the app again
        NotificationManager nMgr = (NotificationManager) getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);
        if (nMgr != null) {
            nMgr.cancelAll();
        }
    }

    @Override
    protected void onPause() {

        // A logout request goes to the server on every pause while both credentials are non-null;
        // the request runs on AsyncHttpRequest and its result is not checked.
        if (ServerConnection.getInstallId() != null && ServerConnection.getAccessSalt() != null) {
            String url = getBaseUrl() + "/player/logout";

            // add user infos to url
            url = addLoginParamatersToUrl(url);

            AsyncHttpRequest request = new AsyncHttpRequest();
            request.execute(url);
        }
        super.onPause();
    }

    /*
     * Loads the specific menu page onItemClick
     */

    public void selectMenuItem(View view) {
        // Each menu view's tag must be a numeric string from "1" to "5"; any other tag makes
        // Integer.valueOf throw.
        int index = Integer.valueOf((String) view.getTag());

        // A disabled item neither changes the selection nor loads a page, but the menu is still
        // redrawn below.
        if (menu.getItemAtIndex(index).isDisabled() == false) {
            setSelectedMenuItemIndex(index);
            loadPage(menu.getItemAtIndex(index).getUrl(), false);
        }

        updateNavigationMenu();
    }

    public void updateNavigationMenu() {
        View view = findViewById(R.id.menu);
        View browserView = findViewById(R.id.browserLayout);
        if (!menu.isVisible()) {
            view.setVisibility(View.GONE);

            // A hidden menu gets zero bottom margin, so the browser fills the space the menu used.
            ViewGroup.MarginLayoutParams layoutParams = new ViewGroup.MarginLayoutParams(browserView.getLayoutParams());
            layoutParams.setMargins(0, 0, 0, 0);
            browserView.setLayoutParams(new RelativeLayout.LayoutParams(layoutParams));
        } else {
            view.setVisibility(View.VISIBLE);

            ViewGroup.MarginLayoutParams layoutParams = new ViewGroup.MarginLayoutParams(browserView.getLayoutParams());
            // 50 dp is turned into pixels and rounded; at density 2.0 that gives (int)(100 + 0.5)
            // = 100 px of bottom margin, leaving room for the menu bar.
            layoutParams.setMargins(0, 0, 0, (int) (50 * getResources().getDisplayMetrics().density + 0.5f));
            browserView.setLayoutParams(new RelativeLayout.LayoutParams(layoutParams));

            for (int i = 1; i <= menu.getSize(); i++) {

                XmobileMenuItem currentItem = menu.getItemAtIndex(i);


                LinearLayout menuItem = (LinearLayout) findViewById(currentItem.getLayoutId());
                ImageView imageView = (ImageView) findViewById(currentItem.getImageLayoutId());

                // The item layout must keep its label TextView as its second child, since it is
                // read by position.
                TextView textView = (TextView) menuItem.getChildAt(1);
                TextView badgeTV = (TextView) findViewById(currentItem.getBadgeNumberTextview());

                // The selected item gets the highlight background and its active image, whether or
                // not it is disabled.
                if (getSelectedMenuItemIndex() == i) {
                    menuItem.setBackgroundResource(R.drawable.back_highlight);
                    imageView.setImageDrawable(getResources().getDrawable(currentItem.getImageActiveDrawable()));
                    textView.setTextColor(Color.LTGRAY);
                } else {
                    // A disabled item without a disabled image is drawn like an enabled one, so
                    // only "/fight" and "/enhancement" visibly change.
                    if (currentItem.isDisabled() && currentItem.hasDisabledDrawable()) {
                        menuItem.setBackgroundResource(0);
                        imageView.setImageDrawable(getResources().getDrawable(currentItem.getImageDisabledDrawable()));
                        textView.setTextColor(Color.DKGRAY);
                    } else {
                        menuItem.setBackgroundResource(0);
                        imageView.setImageDrawable(getResources().getDrawable(currentItem.getImageDrawable()));
                        textView.setTextColor(Color.LTGRAY);
                    }
                }
                // A count of 0 or less hides the badge.
                if (currentItem.getBadgeNumber() > 0) {
                    badgeTV.setVisibility(View.VISIBLE);
                    badgeTV.setText(String.valueOf(currentItem.getBadgeNumber()));
                } else {
                    badgeTV.setVisibility(View.GONE);
                }
                menuItem.invalidate();
            }
        }
    }

    public int getSelectedMenuItemIndex() {
        return selectedMenuItemIndex;
    }

    public void setSelectedMenuItemIndex(int selectedMenuItemIndex) {
        this.selectedMenuItemIndex = selectedMenuItemIndex;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The hardware menu key opens item 5 ("/more") unless the config value "isTestApp" is
        // "true"; the key event is passed on to super in every case.
        if (keyCode == KeyEvent.KEYCODE_MENU) {
            if (!new ConfigReader(this, "xmobile.config", "debug.config").getConfigValue("isTestApp").equals("true")) {
                loadPage(menu.getItemAtIndex(5).getUrl(), false);
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onBackPressed() {

        // On the home tab, or with no WebView history, the default back action runs instead.
        if (getSelectedMenuItemIndex() != 1 && browser.canGoBack()) {
            WebBackForwardList webHistory = browser.copyBackForwardList();


            if (webHistory.getCurrentIndex() > 0) {

                String urlToLoad = null;

                if (webHistory != null) {

                    // tempIndex can fall outside the history once backButtonCounter has grown; the
                    // fallback below then steps back one entry from the current one.
                    int tempIndex = webHistory.getCurrentIndex() - backButtonCounter;

                    if ((tempIndex >= 0) && (tempIndex < webHistory.getSize())) {
                        WebHistoryItem backItem = webHistory.getItemAtIndex(tempIndex);
                        if (backItem != null) {
                            urlToLoad = backItem.getUrl();
                        }
                    }
                }

                if (urlToLoad == null || urlToLoad.isEmpty()) {
                    urlToLoad = webHistory.getItemAtIndex(webHistory.getCurrentIndex() - 1).getUrl();
                }

                if (urlToLoad == null || urlToLoad.isEmpty()) {
                    return;
                }

                // Example: a URL ending in "/quest" becomes "/quest?isBackButton=1", and one
                // ending in "?a=1" becomes "?a=1&isBackButton=1"; URLs that already contain the
                // marker are left as they are.
                if (!urlToLoad.contains("isBackButton")) {
                    urlToLoad += (urlToLoad.contains("?") ? "&" : "?") + "isBackButton=1";
                }

                browser.loadUrl(urlToLoad);

                Timber.d(urlToLoad);
                // Raised by 2 because the load just made adds its own history entry; see the trace
                // at the field.
                backButtonCounter += 2;
            }
        } else {
            super.onBackPressed();
        }
    }

    /**
     * Extracts the first path segment after the base URL, up to a "/" or "?". Example:
     * getBaseUrl() + "/quest/list" gives "quest". A URL with nothing after the segment, such as
     * getBaseUrl() + "/quest", does not match and gives "home", as do a null URL and an empty one.
     */
    public String getCurrentControllerName() {
        String url = browser.getUrl();

        if (url == null || url.equals("")) {
            return "home";
        }

        Pattern pattern = Pattern.compile(getBaseUrl() + "/(.*?)[\\?/]");
        Matcher matcher = pattern.matcher(url);

        if (matcher.find()) {
            return matcher.group(1);
        }

        return "home";
    }


    /**
     * Sends the registration parameters again, to the lobby action "UpdateDeviceInformation" or to
     * "/player/update-device-information", with the non-silent login parameters added;
     * UpdateDeviceInformation receives the sharedPrefs field.
     */
    public void updateDeviceInformation(SharedPreferences prefs) {
        String deviceParams = getRegistrationParameters();
        UpdateDeviceInformation update = new UpdateDeviceInformation(deviceParams, sharedPrefs);

        String updateUrl = getBaseUrl() + "/player/update-device-information?" + deviceParams;
        String lobbyUpdateUrl = (lobbyAvailable) ? getLobbyUrl() + "?action=UpdateDeviceInformation&" + deviceParams : updateUrl;
        lobbyUpdateUrl = addLoginParamatersToUrl(lobbyUpdateUrl);

        Timber.d("update Device information url: %s", lobbyUpdateUrl);

        update.processUpdate(lobbyUpdateUrl);

    }

    public SharedPreferences getSharedPrefs() {
        return sharedPrefs;
    }

    /*
     * CALLBACKS
     */

    public class JavaScriptInterface {

        @android.webkit.JavascriptInterface
        public void fbSendPost(String link, String name, String caption, String description, String picture, String callback) {
        }

        // -- [Platform internal Methods]
        @android.webkit.JavascriptInterface
        public void updateMenu(String menuPlist) {

            // "m=0" is tested before "m=1", so a string containing both hides the menu; a string
            // with neither leaves visibility unchanged.
            if (menuPlist.contains("m=0")) {
                menu.setVisible(false);
            } else if (menuPlist.contains("m=1")) {
                menu.setVisible(true);
            }

            // Example: "m3=0" disables item 3 and "m3=1" enables it; items not named keep their
            // state.
            for (int i = 1; i <= menu.getSize(); i++) {
                if (menuPlist.contains("m" + i + "=0")) menu.getItemAtIndex(i).setDisabled(true);
                else if (menuPlist.contains("m" + i + "=1"))
                    menu.getItemAtIndex(i).setDisabled(false);
            }

            for (int i = 1; i <= menu.getSize(); i++) {
                if (menuPlist.contains("badge" + i + "=")) {
                    int position = menuPlist.indexOf("badge" + i + "=");
                    // The 7 characters of "badgeN=" are skipped and exactly one character is read,
                    // so "badge2=4" sets 4 and "badge2=12" sets 1; a non-digit there makes
                    // Integer.valueOf throw.
                    String badgeNr = menuPlist.substring(position + 7, position + 8);
                    menu.getItemAtIndex(i).setBadgeNumber(Integer.valueOf(badgeNr));
                }
            }

            if (menuPlist.contains("nav=")) {
                int position = menuPlist.indexOf("nav=");
                // Also one character: "nav=2" selects item 2. Like the rest of this method, it
                // only updates the menu model and leaves redrawing to updateNavigationMenu.
                String navWithNumber = menuPlist.substring(position + 4, position + 5);
                setSelectedMenuItemIndex(Integer.valueOf(navWithNumber));
            }
        }

        @android.webkit.JavascriptInterface
        public void registerNewAccount() {

            Timber.w("Registering New Account!");

            // commit writes synchronously, so the emptied values are already stored when
            // checkPermissions reaches startup, which then sees them as missing and registers a
            // new account.
            sharedPrefs.edit().putString("deviceId", "").commit();
            ServerConnection.setInstallId("");

            sharedPrefs.edit().putString("accessSalt", "").commit();
            ServerConnection.setAccessSalt("");

            checkPermissions();
        }

        @android.webkit.JavascriptInterface
        public boolean facebookId() {
            // Reports only whether an "access_token" preference exists, not whether it is still
            // valid.
            if (sharedPrefs.getString("access_token", null) != null) {
                return true;
            } else {
                return false;
            }
        }

        @android.webkit.JavascriptInterface
        public void fbLogin() {
        }

        @android.webkit.JavascriptInterface
        public void fbSendRequest(String title, String message, String data) {
            Timber.d("Facebook: send request");
        }

        @android.webkit.JavascriptInterface
        public void fbLogout() {
        }

        @android.webkit.JavascriptInterface
        public void sendSms(String smsBase64, String callback) {
            Intent sendIntent = new Intent(Intent.ACTION_VIEW);
            sendIntent.setData(Uri.parse("sms:"));
            // The body arrives Base64-encoded and is decoded with the platform charset; the
            // callback fires right after the SMS app opens, without waiting for a message to be
            // sent.
            sendIntent.putExtra("sms_body", new String(Base64.decode(smsBase64, Base64.DEFAULT)));
            startActivity(sendIntent);

            viralJavascriptCallback(callback);
        }

        @android.webkit.JavascriptInterface
        public void sendEmail(String subjectBase64, String textBase64, String callback) {
            Intent emailIntent = new Intent(Intent.ACTION_SEND);
            emailIntent.putExtra(Intent.EXTRA_TEXT, new String(Base64.decode(textBase64, Base64.DEFAULT)));
            emailIntent.putExtra(Intent.EXTRA_SUBJECT, new String(Base64.decode(subjectBase64, Base64.DEFAULT)));
            emailIntent.setType("message/rfc822");
            // "message/rfc822" limits the chooser to mail apps; as with sendSms, the reward
            // callback runs as soon as the chooser opens.
            startActivity(Intent.createChooser(emailIntent, "Choose Email Client"));

            viralJavascriptCallback(callback);
        }

        // -- [Overwrite Config Values Event/Method]
        @android.webkit.JavascriptInterface
        public void overwriteConfigValue(String key, String value) {

            Timber.d("overwriteConfigValue: key: " + key + " value: " + value);
            ConfigReader configReader = new ConfigReader(myContext, "xmobile.config", "debug.config");
            // Works through a new ConfigReader on the same files; the values already copied into
            // ServerConnection in onCreate stay as they were.
            configReader.setConfigValueOverwrite(key, value);
        }

        // -- [Sandboxing]

        @android.webkit.JavascriptInterface
        public void changeBaseUrl(final String newUrl) {
            Timber.d("changeBaseUrl: %s ", newUrl);

            // Runs on the UI thread because bridge methods are called on a WebView background
            // thread and WebView calls must be made on the UI thread.
            XmobileActivity.this.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // The controller must be read before the base URL changes, because
                    // getCurrentControllerName matches against getBaseUrl(); read afterwards, the
                    // old URL would not match and the new host would get "home".
                    String controller = getCurrentControllerName();
                    ServerConnection.setBaseUrl(newUrl);
                    loadPage("/" + controller, true);
                }
            });
        }

        @android.webkit.JavascriptInterface
        public void throwAwaySessionCookies() {
            Timber.d("throwAwaySessionCookies");

            XmobileActivity.this.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    CookieManager cookieManager = CookieManager.getInstance();
                    // removeAllCookies with a callback exists from Lollipop on; older versions use
                    // the synchronous removeAllCookie.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        cookieManager.removeAllCookies(new ValueCallback<Boolean>() {
                            @Override
                            public void onReceiveValue(Boolean value) {
                                Timber.d("Cookie removed: %s", value);
                            }
                        });
                    } else {
                        cookieManager.removeAllCookie();
                    }
                    loadPage("/" + getCurrentControllerName(), true);
                }
            });

        }


        // -- [LOCAL ASSETS]
        @android.webkit.JavascriptInterface
        public void useLocalAssets(boolean useLocalAssets) {
            localAssetsEnabled = useLocalAssets;
            // Persisted with commit so onCreate restores the same choice on the next launch.
            sharedPrefs.edit().putBoolean("localAssetsEnabled", localAssetsEnabled).commit();
        }

        // -- [GOOGLE SAVED GAMES]
        @android.webkit.JavascriptInterface
        public boolean iCloudIsActive() {
            Timber.d("iCloudIsActive called");
            // True when any Google account is remembered, even if it lacks the saved-games scopes.
            return GoogleSignIn.getLastSignedInAccount(myContext) != null;
        }

        @android.webkit.JavascriptInterface
        public void iCloudLoad() {
            // Clearing the flag stops onResume from reloading the page when the sign-in screen
            // returns; loadFromCloud or onSignInFailed sets it back.
            allowReloadOnResume = false;
            signInSilently();
        }

        @android.webkit.JavascriptInterface
        public void iCloudSave(String stringToSave) {
            // Same guard as iCloudLoad, for the write path.
            allowReloadOnResume = false;
            saveToCloud(stringToSave);
        }

        @android.webkit.JavascriptInterface
        public void forceSignOut() {
            signOut();
        }
    }

    // calls the page's viral reward script with the given callback, on the UI thread
    public void viralJavascriptCallback(final String callback) {
        Timber.d("javascript:viral.reward('" + callback + "')");
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                browser.loadUrl("javascript:viral.reward('" + callback + "')");
            }
        });
    }


    //Google

    void loadFromCloud() {
        // Each attempt goes through these checks: no account starts interactive sign-in; a missing
        // Drive app-folder scope asks for it with RC_REQUEST_SCOPE_PERMISSION, whose granted
        // result calls this method again; a missing games scope is only logged, and the page gets
        // no answer.
        if (GoogleSignIn.getLastSignedInAccount(myContext) != null) {

            if (!GoogleSignIn.hasPermissions(GoogleSignIn.getLastSignedInAccount(myContext), Drive.SCOPE_APPFOLDER)) {
                Timber.d("No Permissions: Drive.SCOPE_APPFOLDER");
                GoogleSignIn.requestPermissions(
                        this,
                        RC_REQUEST_SCOPE_PERMISSION,
                        GoogleSignIn.getLastSignedInAccount(myContext),
                        Drive.SCOPE_APPFOLDER);
            } else if (!GoogleSignIn.hasPermissions(GoogleSignIn.getLastSignedInAccount(myContext), Games.SCOPE_GAMES_LITE)) {
                Timber.e("Error: no Permission to access Games-Scope, even after login");
            } else {

                // Reloads on resume are allowed again once the snapshot is actually being opened.
                allowReloadOnResume = true;
                if (!AsyncGoogleOperationInProgress) {
                    AsyncGoogleOperationInProgress = true;
                    loadSnapshot().addOnCompleteListener(new OnCompleteListener<Snapshot>() {
                        @Override
                        public void onComplete(@NonNull Task<Snapshot> task) {
                            AsyncGoogleOperationInProgress = false;
                            // getException is null on success, so this branch only catches a
                            // failed task whose cause was an IllegalStateException; it is logged
                            // and the page is not called.
                            if (task.getException() instanceof IllegalStateException) {
                                Timber.e("Error while reading Snapshot. --> IllegalStateException: %s", task.getException().getMessage());
                            } else if (task.isSuccessful()) {
                                Snapshot snap = task.getResult();
                                if (snap == null) {
                                    Timber.e("Error while reading Snapshot. --> Null given");
                                    browser.loadUrl("javascript:androidBridge._iCloudLoaded('')");
                                } else {

                                    try {
                                        // readFully returns the stored bytes, which are decoded
                                        // with the platform charset, the same one getBytes used in
                                        // saveToCloud.
                                        String snapshotData = new String(snap.getSnapshotContents().readFully());
                                        // escape the data so it stays inside the JavaScript string literal
                                        snapshotData = snapshotData.replace("\\", "\\\\").replace("'", "\\'")
                                                .replace("\n", "\\n").replace("\r", "\\r");
                                        // Example: stored text it's, with a line break, is sent as
                                        // it\'s\n, so it stays one JavaScript string argument.
                                        browser.loadUrl("javascript:androidBridge._iCloudLoaded('" + snapshotData + "')");
                                    } catch (IOException e) {
                                        Timber.e("Error while reading the received Snapshot. " + e.getMessage());
                                        browser.loadUrl("javascript:androidBridge._iCloudLoaded('')");
                                    }
                                    // The snapshot was only read, so it is discarded rather than
                                    // committed; this also runs after a read error, which releases
                                    // it either way.
                                    Games.getSnapshotsClient(XmobileActivity.this, GoogleSignIn.getLastSignedInAccount(myContext)).discardAndClose(snap);
                                }

                            } else {
                                // A failed open was already reported to the page as an empty load
                                // by the failure listener in loadSnapshot.
                                Timber.e("Error while reading Snapshot. --> Task not completed");
                            }
                        }
                    });
                }
            }
        } else {
            launchUserSignIn();
        }
    }

    /**
     * If no account is remembered this starts sign-in, and a successful sign-in continues with
     * loadFromCloud through onSignInSucceeded.
     */
    void saveToCloud(String save) {
        Timber.d("Google: save to cloud: " + save);

        if (GoogleSignIn.getLastSignedInAccount(myContext) != null) {
            if (!GoogleSignIn.hasPermissions(GoogleSignIn.getLastSignedInAccount(myContext), Drive.SCOPE_APPFOLDER)) {
                Timber.e("Error: no Permission for SCOPE_APPFOLDER. This should have been fixed in loadcloud. Maybe Permission wasn't granted?");
            } else
            if (!GoogleSignIn.hasPermissions(GoogleSignIn.getLastSignedInAccount(myContext), Games.SCOPE_GAMES_LITE)) {
                Timber.e("Error: no Permission to access Games-Scope for Saving, even after login");
            } else {
                allowReloadOnResume = true;

                if (!AsyncGoogleOperationInProgress) {
                    AsyncGoogleOperationInProgress = true;
                    final String stringToSave = save;
                    loadSnapshot().addOnCompleteListener(new OnCompleteListener<Snapshot>() {
                        @Override
                        public void onComplete(@NonNull Task<Snapshot> task) {
                            // A failed task yields null, which the page receives as
                            // _iCloudSaved(false); when the open itself failed, loadSnapshot has
                            // already sent _iCloudLoaded('') too.
                            Snapshot snap = task.isSuccessful() ? task.getResult() : null;
                            AsyncGoogleOperationInProgress = false;
                            if (snap == null) {
                                Timber.e("Error while reading Snapshot for Saving. --> Null given");
                                browser.loadUrl("javascript:androidBridge._iCloudSaved(" + false + ")");
                            } else {
                                // Written with the platform charset, which loadFromCloud reads
                                // back the same way; the description shown in the saved-games UI
                                // is "War Game".
                                byte[] dataToSaveInSnapshotData = stringToSave.getBytes();
                                writeSnapshot(snap, dataToSaveInSnapshotData, "War Game");
                            }
                        }


                    });
                }
            }
        } else {
            launchUserSignIn();
        }
    }


    /**
     * Opens the current Snapshot on Google's saved games service.
     * Launches the sign-in flow and returns null when no account is signed in.
     *
     * @return A task that will be fulfilled with the saved game snapshot on
     * success.
     */
    Task<Snapshot> loadSnapshot() {

        GoogleSignInAccount signedInAccount = GoogleSignIn.getLastSignedInAccount(myContext);
        if (signedInAccount == null || GoogleSignIn.getLastSignedInAccount(myContext) == null) {
            launchUserSignIn();
            return null;
        }
        SnapshotsClient client = Games.getSnapshotsClient(this, signedInAccount);
        // RESOLUTION_POLICY_MOST_RECENTLY_MODIFIED lets the service settle conflicts by keeping
        // the newest version; getData is null only when a conflict is returned instead of data.
        return client.open(mCurrentSaveName, true, SnapshotsClient.RESOLUTION_POLICY_MOST_RECENTLY_MODIFIED)
                .addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(@NonNull Exception e) {
                        Timber.e("Error while opening Snapshot." + e.getMessage());
                        // Also fires when the caller was saveToCloud, so a failed open during a
                        // save reports an empty load as well.
                        browser.loadUrl("javascript:androidBridge._iCloudLoaded('')");
                    }
                })
                .continueWith(new Continuation<SnapshotsClient.DataOrConflict<Snapshot>, Snapshot>() {
                    @Override
                    public Snapshot then(@NonNull Task<SnapshotsClient.DataOrConflict<Snapshot>> task) throws Exception {
                        // getResult throws when the open failed, which makes the continued task
                        // fail, so callers see isSuccessful false.
                        SnapshotsClient.DataOrConflict<Snapshot> result = task.getResult();
                        return result.getData();
                    }

                });
    }


    /**
     * Generates a task (on Google api's) for writing the saved game.
     *
     * @param snapshot    The Snapshot provided by loadSnapshot()
     * @param data        The data to write into the snapshot
     * @param description A description of the saved game through the Android UI
     * @return The commit task, or null if no valid snapshot was given
     */
    private Task<SnapshotMetadata> writeSnapshot(Snapshot snapshot,
                                                 byte[] data,
                                                 String description) {
        // Set the data payload for the snapshot
        if (snapshot == null || snapshot.getSnapshotContents() == null) {
            Timber.e("No valid Snapshot for Saving provided.");
            browser.loadUrl("javascript:androidBridge._iCloudSaved(" + false + ")");
            return null;
        } else {
            // writeBytes replaces the whole contents with the new data, so the slot always holds
            // only the last saved string.
            snapshot.getSnapshotContents().writeBytes(data);


            // Commit snapshot
            SnapshotMetadataChange metadataChange = new SnapshotMetadataChange.Builder()
                    .setDescription(description)
                    .build();
            SnapshotsClient sClient = Games.getSnapshotsClient(this, GoogleSignIn.getLastSignedInAccount(myContext));

            // The page learns the outcome only through these listeners, true on success and false
            // on failure.
            return sClient.commitAndClose(snapshot, metadataChange)
                    .addOnFailureListener(new OnFailureListener() {
                        @Override
                        public void onFailure(@NonNull Exception e) {
                            Timber.e("Error while saving Snapshot." + e.getMessage());
                            browser.loadUrl("javascript:androidBridge._iCloudSaved(" + false + ")");
                        }
                    })
                    .addOnSuccessListener(new OnSuccessListener<SnapshotMetadata>() {
                        @Override
                        public void onSuccess(SnapshotMetadata metadata) {
                            Timber.d("Successfully saved Snapshot.");
                            browser.loadUrl("javascript:androidBridge._iCloudSaved(" + true + ")");
                        }
                    });
        }
    }

    private void setupPayments() {
        Timber.d("Creating IAB helper.");

        // A newly built helper is not set up here; the setup check and startSetup run only in the
        // else branch, so the onResume call after startup is the one that starts setup.
        if(inAppHelper == null) {
            inAppHelper = new IabHelper(myContext, gameConfig.getConfigValue("appPublicKey"));
        } else {
            // try to revive a disposed inappHelper
            try{
                // checkNotDisposed throws IllegalStateException once the helper was disposed; a
                // new helper is built in that case.
                inAppHelper.checkNotDisposed();
            } catch (IllegalStateException ex1) {
                // disposed, create a new instance of inappHelper
                inAppHelper = null;
                inAppHelper = new IabHelper(myContext, gameConfig.getConfigValue("appPublicKey"));
            }

    try{
        // checkSetupDone throws while setup has not finished, which is what triggers startSetup;
        // an already set-up helper skips it.
        inAppHelper.checkSetupDone("onResume");
    } catch (IllegalStateException ex2){
        Timber.d("Starting setup.");
        inAppHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
            public void onIabSetupFinished(IabResult result) {
                Timber.d("Setup finished.");

                if (!result.isSuccess()) {
                    // Oh noes, there was a problem.
                    complain("Problem setting up in-app billing: " + result);
                    return;
                }

                // Have we been disposed of in the meantime? If so, quit.
                if (inAppHelper == null) return;

                // IAB is fully set up. Now, let's get an inventory of stuff we own.
                Timber.d("Setup successful. Querying inventory.");
                try {
                    // The inventory query starts only after a successful setup, and its result
                    // goes to mGotInventoryListener.
                    inAppHelper.queryInventoryAsync(mGotInventoryListener);
                } catch (IabAsyncInProgressException e) {
                    Timber.e("Inventory Query failed: " + e.getMessage());
                }
            }
        });
    }
}
    }

    // Listener that's called when we finish querying the items and subscriptions we own
    IabHelper.QueryInventoryFinishedListener mGotInventoryListener = new IabHelper.QueryInventoryFinishedListener() {
        public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
            Timber.d("Query inventory finished.");

            // Have we been disposed of in the meantime? If so, quit.
            if (inAppHelper == null) return;

            // Is it a failure?
            if (result.isFailure()) {
                complain("Failed to query inventory: " + result);
                return;
            }

            Timber.d("Query inventory was successful.");

            List<Purchase> allPurchases = inventory.getAllPurchases();

            for(Purchase p : allPurchases) {
                try {
                    inAppHelper.consumeAsync(p, mConsumeFinishedListener);
                } catch (IabAsyncInProgressException e) {
                    Timber.e("Consume of Purchase failed: " + e.getMessage());
                }
            }

            Timber.d("Initial inventory query finished; enabling main UI.");
        }
    };

    // Callback for when a purchase is finished
    IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener() {
        public void onIabPurchaseFinished(IabResult result, Purchase purchase) {
            Timber.d("Purchase finished: " + result + ", purchase: " + purchase);

            // if we were disposed of in the meantime, quit.
            if (inAppHelper == null) return;

            if (result.isFailure()) {
                complain("Error purchasing: " + result);
                return;
            }
            // verifyDeveloperPayload returns true, so only a failed result stops this path before
            // consumption.
            if (!verifyDeveloperPayload(purchase)) {
                complain("Error purchasing. Authenticity verification failed.");
                return;
            }

            Timber.d("Purchase successful.");

            try {
                inAppHelper.consumeAsync(purchase, mConsumeFinishedListener);
            } catch (IabAsyncInProgressException e) {
                Timber.e("Consume of Purchase failed: " + e.getMessage());
            }

        }
    };

    // Called when consumption is complete
    IabHelper.OnConsumeFinishedListener mConsumeFinishedListener = new IabHelper.OnConsumeFinishedListener() {
        // The backend confirmation in consumePremiumPurchase is sent only after the purchase has
        // been consumed successfully.
        public void onConsumeFinished(Purchase purchase, IabResult result) {
            Timber.d("Consumption finished. Purchase: " + purchase + ", result: " + result);

            // if we were disposed of in the meantime, quit.
            if (inAppHelper == null) return;

            if (result.isSuccess()) {
                consumePremiumPurchase(purchase);
            }
            else {
                complain("Error while consuming: " + result);
            }
            Timber.d("End consumption flow.");
        }
    };

    /** Verifies the developer payload of a purchase. */
    private boolean verifyDeveloperPayload(Purchase p) {
        return true;
    }

    private void consumePremiumPurchase(Purchase purchase){
        // The original purchase JSON and its signature are both URL-encoded; the confirm and
        // "/shop" URLs use the base URL even when lobbyAvailable is true, with non-silent login
        // parameters.
        String url = getBaseUrl() + "/payment/confirm?type=android&data=" + java.net.URLEncoder.encode(purchase.getOriginalJson()) + "&signature=" + java.net.URLEncoder.encode(purchase.getSignature());
        String lobbyUrl = addLoginParamatersToUrl(url);
        String referAfterSuccess = getBaseUrl() + "/shop";
        referAfterSuccess = addLoginParamatersToUrl(referAfterSuccess);

        // SendPaymentInfoToBackend receives this activity and the "/shop" URL to go to after a
        // successful confirmation.
        SendPaymentInfoToBackend spi = new SendPaymentInfoToBackend(this, referAfterSuccess);
        spi.sendPaymentStuffToBackend(lobbyUrl);
    }

    /**
     * Logs at error level only; nothing is shown to the user.
     */
    private void complain(String message) {
        Timber.e("**** Xmobile: " + message);
    }

    private void alert(String message) {
        AlertDialog.Builder bld = new AlertDialog.Builder(this);
        bld.setMessage(message);
        bld.setNeutralButton("OK", null);
        Timber.d("Showing alert dialog: " + message);
        bld.create().show();
    }

    public void launchPurchaseFlow(String product){

        if (inAppHelper != null)
        {
            try {
                // The result returns through onActivityResult under RC_REQUEST to
                // mPurchaseFinishedListener; errors here are only logged, and with no helper
                // nothing happens.
                inAppHelper.launchPurchaseFlow(this, product, RC_REQUEST, mPurchaseFinishedListener);
            } catch (IabAsyncInProgressException e) {
                Timber.e("LaunchPurchaseFlow failed: " + e.getMessage());
            } catch (IllegalStateException e) {
                Timber.e("LaunchPurchaseFlow failed 2: " + e.getMessage());
            }
        }
    }

    private void checkForCrashes() {
    }


    private void signInSilently() {
        // Uses the same options as launchUserSignIn, games sign-in plus the Drive app-folder
        // scope, so either path yields an account for the snapshot calls.
        GoogleSignInClient signInClient = GoogleSignIn.getClient(this,
                new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_GAMES_SIGN_IN)
                        .requestScopes(Drive.SCOPE_APPFOLDER)
                        .build());

        signInClient.silentSignIn().addOnCompleteListener(this,
                new OnCompleteListener<GoogleSignInAccount>() {
                    @Override
                    public void onComplete(@NonNull Task<GoogleSignInAccount> task) {
                        // Silent success goes straight to loadFromCloud; any failure falls back to
                        // the interactive sign-in screen.
                        if (task.isSuccessful()) {
                            loadFromCloud();
                        } else {
                            launchUserSignIn();
                        }
                    }
                });
    }

    private void launchUserSignIn() {
        Timber.d("Launch User Sign In");
        Intent intent = GoogleSignIn.getClient(
                this,
                new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_GAMES_SIGN_IN)
                        .requestScopes(Drive.SCOPE_APPFOLDER)
                        .build()).getSignInIntent();
        // Its result comes back through onActivityResult under RC_SIGN_IN.
        startActivityForResult(intent, RC_SIGN_IN);
    }

    public void onSignInFailed() {
        Timber.d("Google: Sign-in failed.");
        // An empty load result tells the page that no save was loaded.
        browser.loadUrl("javascript:androidBridge._iCloudLoaded('')");
        allowReloadOnResume = true;
    }

    /**
     * Called after an interactive sign-in succeeds; it always continues with a load, even when the
     * sign-in came from saveToCloud.
     */
    public void onSignInSucceeded() {
        Timber.d("Google: Sign-in successful!");
        // Successfully signed in

        // Immediately load the Snapshot
        loadFromCloud();
    }

    private void signOut() {
        // Dropped without notice while a snapshot operation is running; the flag is cleared
        // whether the sign-out succeeded or not.
        if (AsyncGoogleOperationInProgress == false) {
            AsyncGoogleOperationInProgress = true;
            GoogleSignInClient signInClient = GoogleSignIn.getClient(this, GoogleSignInOptions.DEFAULT_GAMES_SIGN_IN);

            signInClient.signOut().addOnCompleteListener(this, new OnCompleteListener<Void>() {
                @Override
                public void onComplete(@NonNull Task<Void> task) {
                    AsyncGoogleOperationInProgress = false;
                }
            });
        }
    }

    private void showPermissionAlert() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        builder.setMessage("All these Permissions are required to use this App. Do you want to continue?")
                .setPositiveButton(R.string.not_connected_try_again, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                        checkPermissions();
                    }
                })
                .setNegativeButton(R.string.not_connected_cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // User cancelled the dialog
                        Timber.e("Time to Quit!");
                        dialog.cancel();
                        // Cancelling opens the home screen in a new, cleared task; this activity
                        // itself is not finished.
                        Intent i = new Intent(Intent.ACTION_MAIN);
                        i.addCategory(Intent.CATEGORY_HOME);
                        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        startActivity(i);
                    }
                });
        // Create the AlertDialog object and show it
        builder.create().show();
    }

    /**
     * Collects only the permissions not yet granted and asks for all of them in one request under
     * PERMISSIONS_REQUEST_STARTUP.
     */
    private void checkPermissions() {
        List<String> listOfPermissionsNeeded = new ArrayList<String>();
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.INTERNET) != PackageManager.PERMISSION_GRANTED) {
            // Permission is not granted
            listOfPermissionsNeeded.add(Manifest.permission.INTERNET);
        }
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_NETWORK_STATE) != PackageManager.PERMISSION_GRANTED) {
            // Permission is not granted
            listOfPermissionsNeeded.add(Manifest.permission.ACCESS_NETWORK_STATE);
        }
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_WIFI_STATE) != PackageManager.PERMISSION_GRANTED) {
            // Permission is not granted
            listOfPermissionsNeeded.add(Manifest.permission.ACCESS_WIFI_STATE);
        }

        // With everything granted, startup runs at once, from onCreate or from a retry.
        if (listOfPermissionsNeeded.isEmpty()) {
            startup();
        } else {
            ActivityCompat.requestPermissions(this, listOfPermissionsNeeded.toArray(new String[0]), PERMISSIONS_REQUEST_STARTUP);
        }
    }
}
