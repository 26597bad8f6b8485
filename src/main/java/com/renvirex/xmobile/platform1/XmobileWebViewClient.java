/*
 * Handles navigation, errors, HTTP authentication and page completion for the web view, acting on
 * the owning XmobileActivity. Clicked links are sorted by scheme or path: store and external links
 * open outside the view, and item purchase links start the activity's purchase flow. Other links
 * load in the same view, with login parameters added when they point to the server host. Each page
 * start launches a delayed or an immediate loading-indicator task, which page finish cancels. Page
 * finish also marks the matching menu item as selected, and on shop pages it writes store prices
 * into the page with injected JavaScript.
 */
package com.renvirex.xmobile.platform1;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.RemoteException;
import android.webkit.HttpAuthHandler;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

import timber.log.Timber;

public class XmobileWebViewClient extends WebViewClient {

    /**
     * Kept so that onPageFinished can cancel the indicator task.
     */
    private AsyncTask<Integer, Void, Void> loadingIndicatorTask;
    /**
     * Stops a second indicator task from starting while a load is in progress. onPageFinished
     * resets it.
     */
    private boolean loadingIndicatorTaskRunning = false;
    private ProgressBar progressBar;
    private XmobileActivity context;

    public XmobileWebViewClient(XmobileActivity context) {
        super();
        this.context = context;
        progressBar = (ProgressBar) context.findViewById(R.id.loadingProgress);
    }

    @Override
    public void onReceivedHttpAuthRequest(WebView view, HttpAuthHandler handler, String host, String realm) {
        // Without configured credentials, or for another host than the game server's or the
        // lobby's, the request is cancelled.
        if (ServerConnection.authNeeded() && isGameHost(host)) {
            handler.proceed(ServerConnection.getAuthUser(), ServerConnection.getAuthPass());
        } else {
            handler.cancel();
        }
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        // A null URL is not loaded, but the method still reports it as handled.
        if (url != null) {
            if (url.startsWith("market://")) {
                context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                return true;
            }

            if (url.startsWith("external://")) {
                // Everything after the first "://" is passed, encoded, as the url parameter.
                url = "https://redirector.example?url=" + Uri.encode(url.split("://", 2)[1]);
                context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                return true;
            }

            if (url.contains("payment/buyItem")) {
                // Takes the text after the first '=' of the query, so .../payment/buyItem?id=42
                // gives the item id 42.
                String urlParts[] = url.split("\\?");
                String itemId = urlParts[1].split("=")[1];
                Timber.i("Purchase item: %s", itemId);
                context.launchPurchaseFlow(itemId);
                return true;
            }

            if (url.contains("payment/buyOffer")) {
                // Offer links are consumed: nothing is loaded or started.
                return true;
            }

            // Any navigation whose URL lacks the isBackButton marker resets the activity's
            // backButtonCounter to 1.
            if (!url.contains("isBackButton")) {
                context.backButtonCounter = 1;
            }
            // Login parameters are added only for the server's own host. Returning true stops the
            // WebView from loading the URL a second time, because it is loaded here.
            view.loadUrl(isServerUrl(url) ? context.addLoginParamatersToUrl(url) : url);
        }
        return true;
    }

    /**
     * Compares hosts without regard to case. A URL with no host, such as a javascript: URL, never
     * counts as the server's.
     */
    private static boolean isServerUrl(String url) {
        String host = Uri.parse(url).getHost();
        String serverHost = Uri.parse(ServerConnection.getBaseUrl()).getHost();
        return host != null && serverHost != null && host.equalsIgnoreCase(serverHost);
    }

    /**
     * Accepts the host of either the base URL or the lobby URL, ignoring case.
     */
    private static boolean isGameHost(String host) {
        return host != null && (host.equalsIgnoreCase(Uri.parse(ServerConnection.getBaseUrl()).getHost())
                || host.equalsIgnoreCase(Uri.parse(ServerConnection.getLobbyUrl()).getHost()));
    }

    @Override
    public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
        super.onReceivedError(view, errorCode, description, failingUrl);
        // Clears the failed page's content before the activity shows its not-connected dialog.
        view.clearView();
        context.showNotConnectedDialog();
    }

    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
        super.onPageStarted(view, url, favicon);

        // Normally the indicator appears after a 500 ms delay. If the activity asked for immediate
        // display, the delay is 0 and the flag is cleared, so the request covers one load only.
        if (!loadingIndicatorTaskRunning && !context.showLoadingIndicatorWithoutDelayOnNextRequest) {
            loadingIndicatorTask = new AsyncDisplayProgressDialogAfterGivenDuration(progressBar).execute(500);
            loadingIndicatorTaskRunning = true;

        } else if (!loadingIndicatorTaskRunning) {
            loadingIndicatorTask = new AsyncDisplayProgressDialogAfterGivenDuration(progressBar).execute(0);
            loadingIndicatorTaskRunning = true;
            context.showLoadingIndicatorWithoutDelayOnNextRequest = false;
        }
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        // Cleared first so the next onPageStarted can start a new task. cancel(true) also
        // interrupts a task still waiting out its delay.
        this.loadingIndicatorTaskRunning = false;
        super.onPageFinished(view, url);
        if (loadingIndicatorTask != null) {
            loadingIndicatorTask.cancel(true);
        }

        /*
         * Check if URL contains the URL of a menu item.
         * If so, set this menu item as being the selected one.
         */
        if (url != null) {
            // Defaults to the last item. Each later match overrides it, so when several item URLs
            // match, the highest one-based index wins.
            context.setSelectedMenuItemIndex(context.menu.getSize());
            for (int i = 1; i <= context.menu.getSize(); i++) {
                if (url.contains(context.menu.getItemAtIndex(i).getUrl())) {
                    context.setSelectedMenuItemIndex(i);
                }
            }
            context.updateNavigationMenu();

            /*
             * If URL contains the URL of the shop, try and get the prices for all SKUs in the shop and
             * write them into the shop page.
             */
            if (url != null && url.contains("/shop")) {
                // Prices are queried only while the activity's inAppHelper has a non-null service.
                if (context.inAppHelper.mService != null) {
                    ArrayList<String> skuList = new ArrayList<String>();
                    skuList.add("com.evilgrog.mafia.60premium");
                    skuList.add("com.evilgrog.mafia.140premium");
                    skuList.add("com.evilgrog.mafia.300premium");
                    skuList.add("com.evilgrog.mafia.800premium");
                    skuList.add("com.evilgrog.mafia.1700premium");
                    skuList.add("com.evilgrog.mafia.60premium_discounted_25");
                    skuList.add("com.evilgrog.mafia.140premium_discounted_25");
                    skuList.add("com.evilgrog.mafia.300premium_discounted_25");
                    skuList.add("com.evilgrog.mafia.800premium_discounted_25");
                    skuList.add("com.evilgrog.mafia.1700premium_discounted_25");
                    skuList.add("com.evilgrog.mafia.60premium_first_payer");

                    Bundle querySkus = new Bundle();
                    querySkus.putStringArrayList("ITEM_ID_LIST", skuList);
                    try {
                        // Requests the listed SKUs as type inapp. Each DETAILS_LIST entry is a
                        // JSON string, and its productId and price are read below.
                        Bundle skuDetails = context.inAppHelper.mService.getSkuDetails(3, context.getPackageName(),
                                "inapp", querySkus);
                        String jsScript = "var node = '';";
                        JSONObject storePriceResponse = null;

                        if (skuDetails != null) {
                            ArrayList<String> skuDetailsList = skuDetails.getStringArrayList("DETAILS_LIST");

                            if (skuDetailsList != null) {
                                // Each product sets the text of the element with id
                                // price-<productId> to the store's price string. The script's null
                                // check skips ids that are absent from the page.
                                for (String sku : skuDetailsList) {
                                    storePriceResponse = new JSONObject(sku);
                                    jsScript += "node = document.getElementById('price-"
                                            + storePriceResponse.getString("productId") + "'); if(node != null && node != '') { node.textContent = '" + storePriceResponse.getString("price") + "';};";
                                }
                            }
                        }
                        // The immediately invoked function keeps node out of the page's global
                        // scope. With no details, the script only declares node.
                        view.loadUrl("javascript:(function() {" + jsScript + "})()");

                    } catch (RemoteException e) {
                        e.printStackTrace();
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    }
}
