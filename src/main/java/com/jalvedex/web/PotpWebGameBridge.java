package com.jalvedex.web;

import java.lang.ref.WeakReference;

/**
 * Lets a game call the script of the page it was started from: the page last shown
 * (WebActivity.onResume sets it).
 */
public class PotpWebGameBridge {
    /**
     * Weak, so holding the last page does not keep its view alive. get() gives null once the view
     * is collected.
     */
    private WeakReference<PPYWebView> webView;

    public synchronized void setWebView(PPYWebView view) {
        webView = view == null ? null : new WeakReference<PPYWebView>(view);
    }

    /** Runs the script in that page; does nothing when there is none. */
    public void callJS(String script) {
        PPYWebView view;
        synchronized (this) {
            // Read under the lock but called outside it, since callJS may post to the main thread.
            view = webView == null ? null : webView.get();
        }
        if (view != null)
            view.callJS(script);
    }

    public synchronized void clear() {
        webView = null;
    }
}
