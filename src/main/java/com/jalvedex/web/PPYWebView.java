package com.jalvedex.web;

import android.app.Activity;
import android.content.Context;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.jalvedex.utils.LangUtils;
import com.jalvedex.utils.ViewUtils;

import org.json.JSONObject;

/**
 * The app's web view: scripts enabled, and a way to call the page's script functions from Java.
 */
public class PPYWebView extends WebView {
    /** host[:port] of the remote debug (weinre) server that enableRemoteDebug() hooks pages to. */
    public static String REMOTE_DEBUG_SERVER = "";

    private WebViewController controller;

    public PPYWebView(Context context) {
        super(context);
        WebSettings settings = getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setCacheMode(WebSettings.LOAD_DEFAULT);
        settings.setJavaScriptCanOpenWindowsAutomatically(false);
        settings.setSaveFormData(false);
        settings.setLoadsImagesAutomatically(true);
        // Pages show pictures of the web cache by their content:// URLs.
        settings.setAllowContentAccess(true);
    }

    void setController(WebViewController controller) {
        this.controller = controller;
    }

    /**
     * The activity the page is shown in: the controller's owner when that is an activity,
     * otherwise the context the view was made with when that is one.
     */
    public Activity getOwnerActivity() {
        if (controller != null && controller.getOwner() instanceof Activity)
            return (Activity) controller.getOwner();
        // With no controller, or an owner that is not an activity, the context decides. A view
        // built on a non-activity context gives null, and the photo pick then does nothing.
        return getContext() instanceof Activity ? (Activity) getContext() : null;
    }

    /** Runs a script in the page, on the main thread. */
    public void callJS(final String script) {
        // WebView calls must come from the main thread. From any other thread the script is posted
        // and runs later, not before callJS returns.
        if (ViewUtils.isMainThread()) {
            evaluateJavascript(script, null);
        } else {
            ViewUtils.runInHandlerThread(new Runnable() {
                @Override
                public void run() {
                    evaluateJavascript(script, null);
                }
            });
        }
    }

    /** Runs the script made by formatting the arguments into format, e.g. "%s(%d)". */
    public void callJSFunc(String format, Object... args) {
        // Arguments are put in as text. Callers wrap string values in JSONObject.quote so they
        // become script string literals.
        callJS(LangUtils.format(format, args));
    }

    /** Adds the remote debug server's target script to the current page. */
    public void enableRemoteDebug() {
        // quote turns the URL into a script string literal inside the injected function.
        callJSFunc("(function(){var s=document.createElement('script');s.src=%s;document.body.appendChild(s);})()",
                JSONObject.quote("http://" + REMOTE_DEBUG_SERVER + "/target/target-script-min.js#anonymous"));
    }
}
