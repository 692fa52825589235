package com.jalvedex.web;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.RelativeLayout;

import com.jalvedex.PPYActivityManager;
import com.jalvedex.Papaya;
import com.jalvedex.ads.OfferSDKWrapper;
import com.jalvedex.amazon.AmazonConfig;
import com.jalvedex.base.PapayaConfig;
import com.jalvedex.db.WebDatabaseManager;
import com.jalvedex.db.WebPageManager;
import com.jalvedex.game.CanvasActivity;
import com.jalvedex.payment.AmazonActivity;
import com.jalvedex.payment.PaypalWrapper;
import com.jalvedex.utils.LangUtils;
import com.jalvedex.utils.LogUtils;
import com.jalvedex.utils.ViewUtils;
import com.jalvedex.view.MaskLoadingView;
import com.jalvedex.view.TakePhotoBridge;

import edu.umd.cs.findbugs.annotations.CheckForNull;

import java.net.MalformedURLException;
import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Loads the app's pages into a {@link PPYWebView} shown in a content layout, with the loading
 * mask over it while a page loads. The owner (an activity, a dialog, or null) is what a page's
 * close() closes. Pages reach the app through the "_papaya" script object ({@link PageScript}).
 */
public class WebViewController {
    /**
     * Pages call PageScript under this name, as in _papaya.openUrl(url). Renaming it breaks every
     * page's calls.
     */
    public static final String SCRIPT_NAME = "_papaya";

    private final Object owner;
    private final RelativeLayout contentLayout;
    private final PPYWebView webView;
    private final MaskLoadingView loadingView;

    public WebViewController(Context context, @CheckForNull Object owner) {
        this.owner = owner;
        contentLayout = new RelativeLayout(context);
        // Made through WebViewManager so that clear() can destroy it when the app quits. close()
        // hands it back there.
        webView = WebViewManager.getInstance().createWebView(context);
        webView.setController(this);
        contentLayout.addView(webView, new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
                RelativeLayout.LayoutParams.MATCH_PARENT));

        // Added after the web view, so it is drawn above it. It starts hidden and is shown by
        // openUrl and onPageStarted.
        loadingView = new MaskLoadingView(context, 1, 0);
        loadingView.setVisibility(View.GONE);
        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT);
        lp.addRule(RelativeLayout.CENTER_IN_PARENT);
        contentLayout.addView(loadingView, lp);

        webView.setWebViewClient(new PageClient());
        // Registered before any load, so the first page already sees _papaya.
        webView.addJavascriptInterface(new PageScript(), SCRIPT_NAME);
    }

    /**
     * A page name such as "static_home" or "static_userinfo?uid=3" resolves under
     * PapayaConfig.DEFAULT_WEB_URL; a full URL stays as it is; null or empty gives null.
     */
    @CheckForNull
    public static String resolveUrl(@CheckForNull String url) {
        if (LangUtils.isEmpty(url))
            return null;
        if (url.indexOf("://") > 0)
            return url;
        try {
            // Resolves like a relative link: "static_userinfo?uid=3" replaces what follows the
            // last '/' in DEFAULT_WEB_URL's path, and the query is kept.
            return new URL(PapayaConfig.DEFAULT_WEB_URL, url).toString();
        } catch (MalformedURLException e) {
            LogUtils.w("Bad page url %s", url);
            return null;
        }
    }

    public Object getOwner() {
        return owner;
    }

    public RelativeLayout getContentLayout() {
        return contentLayout;
    }

    public PPYWebView getWebView() {
        return webView;
    }

    public MaskLoadingView getLoadingView() {
        return loadingView;
    }

    /**
     * Loads a page name or URL with the loading mask shown. A page that the page updates
     * (WebPageManager) stored is shown from the local copy, under its own URL.
     */
    public void openUrl(@CheckForNull String url) {
        String fullUrl = resolveUrl(url);
        if (fullUrl == null)
            return;
        // Shown before the load begins. onPageFinished or onReceivedError hides it, for local
        // copies as well as network loads.
        loadingView.setVisibility(View.VISIBLE);
        String local = null;
        // The lookup key is the rest of the URL after DEFAULT_WEB_HOST, query included. For
        // example, host H with URL H + "static_news?x=1" gives the key "static_news?x=1".
        if (PapayaConfig.ENABLE_LOCAL_PAGE_DB && fullUrl.startsWith(PapayaConfig.DEFAULT_WEB_HOST))
            local = WebPageManager.getInstance().getPage(fullUrl.substring(PapayaConfig.DEFAULT_WEB_HOST.length()));
        if (local != null)
            webView.loadDataWithBaseURL(fullUrl, local, "text/html", "utf-8", fullUrl);
        else
            webView.loadUrl(fullUrl);
    }

    /** Destroys the web view; the controller is of no use afterwards. */
    public void close() {
        // Going through the manager takes the view off its list, so clear() will not destroy it
        // again and a second close() does nothing.
        WebViewManager.getInstance().destroyWebView(webView);
    }

    /** Closes the owner at the page's request: a dialog is dismissed, an activity finished. */
    void closeOwner() {
        // A null owner, or an owner of any other type, makes a page's close() do nothing.
        if (owner instanceof Dialog)
            ((Dialog) owner).dismiss();
        else if (owner instanceof Activity)
            ((Activity) owner).finish();
    }

    private class PageClient extends WebViewClient {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // Links out of the app's web host open in ExternalWebActivity, whose result comes
            // back to the owner activity (WebActivity) as EXTERNAL_URL.
            Activity activity = webView.getOwnerActivity();
            // Without an owner activity the link loads in this view instead.
            if (activity != null && ExternalWebActivity.isExternalUrl(url)) {
                PPYActivityManager.startActivityForResult(activity,
                        new Intent(activity, ExternalWebActivity.class).putExtra("url", url),
                        WebConstants.IntentRequest.EXTERNAL_URL);
                // true keeps this web view from loading the URL itself.
                return true;
            }
            return false;
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            // Also covers loads started by links inside the page, not only by openUrl.
            loadingView.setVisibility(View.VISIBLE);
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            loadingView.setVisibility(View.GONE);
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            LogUtils.w("page error %d %s: %s", errorCode, description, failingUrl);
            loadingView.setVisibility(View.GONE);
        }
    }

    /**
     * The "_papaya" object of a page's script. Script calls come on a background thread; the ones
     * that touch views move to the main thread.
     */
    public class PageScript {
        @JavascriptInterface
        public void openUrl(final String url) {
            // Each call posts its work to the main thread and returns at once. The script gets no
            // result, and the work runs later.
            ViewUtils.runInHandlerThread(new Runnable() {
                @Override
                public void run() {
                    WebViewController.this.openUrl(url);
                }
            });
        }

        @JavascriptInterface
        public void close() {
            ViewUtils.runInHandlerThread(new Runnable() {
                @Override
                public void run() {
                    closeOwner();
                }
            });
        }

        /** config as for WebTakePhotoHelper.takePhoto: id, callback, source, width, height, format, quality. */
        @JavascriptInterface
        public void takePhoto(final String config) {
            ViewUtils.runInHandlerThread(new Runnable() {
                @Override
                public void run() {
                    // A config that is not a JSON object is logged and dropped, and the page hears
                    // nothing back.
                    JSONObject json = parse(config);
                    if (json != null)
                        WebTakePhotoHelper.takePhoto(webView, json);
                }
            });
        }

        /** As takePhoto, but the user picks camera or pictures in a dialog (TakePhotoBridge). */
        @JavascriptInterface
        public void choosePhoto(final String config) {
            ViewUtils.runInHandlerThread(new Runnable() {
                @Override
                public void run() {
                    JSONObject json = parse(config);
                    if (json != null)
                        TakePhotoBridge.show(webView, json);
                }
            });
        }

        /** Takes a photo (source 0 camera, 1 pictures) and uploads it as the page's upload id. */
        @JavascriptInterface
        public void uploadPhoto(final int uploadID, final int source) {
            ViewUtils.runInHandlerThread(new Runnable() {
                @Override
                public void run() {
                    // Only a WebActivity owner can take upload photos. Under any other owner the
                    // call does nothing.
                    if (owner instanceof WebActivity)
                        ((WebActivity) owner).takeUploadPhoto(uploadID, source);
                }
            });
        }

        /** icon is one of WebConstants.AlertIcon. */
        @JavascriptInterface
        public void alert(final String title, final String message, final int icon) {
            ViewUtils.runInHandlerThread(new Runnable() {
                @Override
                public void run() {
                    Activity activity = webView.getOwnerActivity();
                    // With no owner activity the alert is dropped.
                    if (activity != null)
                        PPYActivityManager.getUIHelper().showAlert(activity, title, message, icon);
                }
            });
        }

        @JavascriptInterface
        public void showLoading() {
            ViewUtils.runInHandlerThread(new Runnable() {
                @Override
                public void run() {
                    // This uses the shared WebUIHelper dialog, not this controller's loadingView.
                    Activity activity = webView.getOwnerActivity();
                    if (activity != null)
                        PPYActivityManager.getUIHelper().showLoading(activity);
                }
            });
        }

        @JavascriptInterface
        public void hideLoading() {
            ViewUtils.runInHandlerThread(new Runnable() {
                @Override
                public void run() {
                    // No activity check is needed here, and the call does nothing when no dialog
                    // shows.
                    PPYActivityManager.getUIHelper().hideLoading();
                }
            });
        }

        /** Places PayPal's checkout button on the page; a click lists json's choices (WebListDialogWrapper). */
        @JavascriptInterface
        public void showPaypalButton(final int style, final int x, final int y, final String json) {
            ViewUtils.runInHandlerThread(new Runnable() {
                @Override
                public void run() {
                    PaypalWrapper.showCheckoutButton(webView, style, x, y, json);
                }
            });
        }

        @JavascriptInterface
        public void hidePaypalButton() {
            ViewUtils.runInHandlerThread(new Runnable() {
                @Override
                public void run() {
                    PaypalWrapper.hideButton(webView);
                }
            });
        }

        /** Pays through PayPal; the result comes back to the owner (WebActivity) as PAYPAL_FINISH. */
        @JavascriptInterface
        public void paypalPayment(final float price, final String currencyCode) {
            ViewUtils.runInHandlerThread(new Runnable() {
                @Override
                public void run() {
                    PaypalWrapper.showPayment(webView.getOwnerActivity(), price, currencyCode);
                }
            });
        }

        /** Pays price (dollars) for papayas through Amazon's single-use payment page (AmazonActivity). */
        @JavascriptInterface
        public void amazonPayment(final float price, final int papayas) {
            ViewUtils.runInHandlerThread(new Runnable() {
                @Override
                public void run() {
                    Activity activity = webView.getOwnerActivity();
                    if (activity == null)
                        return;
                    // Amount and papayas reach AmazonActivity through static AmazonConfig fields,
                    // not intent extras, so they must be set before the start. For example, price
                    // 4.99f gives "4.99" and papayas 500 gives "500".
                    AmazonConfig.Amount = String.valueOf(price);
                    AmazonConfig.Papayas = String.valueOf(papayas);
                    // Uses the EXTERNAL_URL request code, so the result arrives the same way an
                    // external page's does.
                    PPYActivityManager.startActivityForResult(activity, new Intent(activity, AmazonActivity.class),
                            WebConstants.IntentRequest.EXTERNAL_URL);
                }
            });
        }

        /** Starts a game (CanvasActivity) in a room, with the game's attribute. */
        @JavascriptInterface
        public void startGame(final int gameID, final int room, final int attribute) {
            PPYActivityManager.startActivity(webView.getOwnerActivity(),
                    new Intent(Papaya.getApplicationContext(), CanvasActivity.class).putExtra("gameid", gameID)
                            .putExtra("room", room).putExtra("gameattribute", attribute));
        }

        /** Shows the offer wall (OfferMainActivity). */
        @JavascriptInterface
        public void showOffers() {
            ViewUtils.runInHandlerThread(new Runnable() {
                @Override
                public void run() {
                    OfferSDKWrapper.show(webView.getOwnerActivity());
                }
            });
        }

        /** A value the server pushed into a web database (108), or null. */
        @JavascriptInterface
        public String webData(String database, String key) {
            // Answered on the script's thread. The page gets the string, or null, as the call's
            // return value.
            return WebDatabaseManager.getInstance().getValue(database, key);
        }

        /** 1 unless the server hid the feature (109). */
        @JavascriptInterface
        public int featureVisible(String feature) {
            // Returned as an int: 1 for visible, 0 for hidden.
            return WebDatabaseManager.getInstance().isFeatureVisible(feature) ? 1 : 0;
        }
    }

    @CheckForNull
    private static JSONObject parse(String json) {
        try {
            return new JSONObject(json);
        } catch (JSONException e) {
            LogUtils.w("Bad script config %s", json);
            return null;
        }
    }
}
