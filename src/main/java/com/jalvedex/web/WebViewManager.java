package com.jalvedex.web;

import android.content.Context;

import com.jalvedex.utils.LogUtils;
import com.jalvedex.utils.ViewUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Makes the app's web views and keeps the live ones, so that quitting the app destroys them all.
 */
public class WebViewManager {
    private static final WebViewManager INSTANCE = new WebViewManager();

    /**
     * Every access is inside a synchronized method, so this list is guarded by the manager's lock.
     */
    private final List<PPYWebView> webViews = new ArrayList<PPYWebView>();

    private WebViewManager() {
    }

    public static WebViewManager getInstance() {
        return INSTANCE;
    }

    public synchronized PPYWebView createWebView(Context context) {
        PPYWebView webView = new PPYWebView(context);
        webViews.add(webView);
        return webView;
    }

    /** Detaches and destroys a web view made here; others are left alone. */
    public synchronized void destroyWebView(PPYWebView webView) {
        // remove is false for a view not made here or already destroyed, so each view is destroyed
        // at most once.
        if (webViews.remove(webView))
            destroy(webView);
    }

    /** Destroys every live web view. */
    public synchronized void clear() {
        // destroy leaves the list alone, so the loop can walk it, and the list is cleared
        // afterwards.
        for (PPYWebView webView : webViews)
            destroy(webView);
        webViews.clear();
    }

    private static void destroy(PPYWebView webView) {
        // A failure on one view is logged and swallowed, so clear() still reaches the rest.
        try {
            ViewUtils.removeFromSuperView(webView);
            webView.destroy();
        } catch (Exception e) {
            LogUtils.w("Failed to destroy webView: " + e);
        }
    }
}
