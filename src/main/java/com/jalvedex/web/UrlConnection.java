/*
 * Performs one HTTP fetch for a UrlRequest and holds its outcome. run() opens the connection, lets
 * the request set it up, reads the body only for a 2xx status, then reports once. cancel() may
 * come from any thread: it marks the run cancelled and disconnects the live connection. report()
 * checks the flag before and after any hand-off to the main thread, so a cancelled run reports
 * nothing.
 */
package com.jalvedex.web;

import com.jalvedex.utils.IOUtils;
import com.jalvedex.utils.LogUtils;
import com.jalvedex.utils.ViewUtils;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;

/**
 * One run of a {@link UrlRequest}: reads the whole response body on a worker thread, then
 * reports success (a 2xx status) or failure to the delegate, unless cancelled first.
 */
public class UrlConnection implements Runnable {

    public interface Delegate {
        void connectionFinished(UrlConnection connection);

        /** statusCode is the HTTP status, or -1 when no response came. */
        void connectionFailed(UrlConnection connection, int statusCode);
    }

    private final UrlRequest request;
    private final Delegate delegate;
    private final boolean reportInMainThread;
    private volatile boolean cancelled;
    /**
     * Volatile so cancel() on another thread sees the connection run() opened and can disconnect
     * it mid-read.
     */
    private volatile HttpURLConnection http;
    /**
     * Stays -1 when opening or connecting throws before a status is read.
     */
    private int statusCode = -1;
    private byte[] data;

    UrlConnection(UrlRequest request, Delegate delegate, boolean reportInMainThread) {
        this.request = request;
        this.delegate = delegate;
        this.reportInMainThread = reportInMainThread;
    }

    public UrlRequest getRequest() {
        return request;
    }

    public byte[] getData() {
        return data;
    }

    public int getStatusCode() {
        return statusCode;
    }

    public void cancel() {
        cancelled = true;
        HttpURLConnection c = http;
        // Disconnecting can make a blocked read throw; run() logs that and reports nothing,
        // because the flag is already set.
        if (c != null)
            c.disconnect();
    }

    @Override
    public void run() {
        boolean ok = false;
        try {
            http = (HttpURLConnection) request.getUrl().openConnection();
            http.setConnectTimeout(WebConstants.K_HTTP_CONNECTION_TIMEOUT);
            http.setReadTimeout(WebConstants.K_HTTP_CONNECTION_TIMEOUT);
            http.setUseCaches(request.isUseCaches());
            request.prepare(http);
            statusCode = http.getResponseCode();
            // Integer division keeps only the hundreds digit: 204 / 100 is 2 and passes, while 304
            // / 100 is 3 and fails with statusCode 304.
            if (statusCode / 100 == 2) {
                InputStream in = http.getInputStream();
                try {
                    data = IOUtils.dataFromStream(in);
                } finally {
                    in.close();
                }
                // A 2xx with a null body still fails, and is reported with its 2xx status.
                ok = data != null;
            }
        } catch (IOException e) {
            LogUtils.w("Failed to load %s: %s", request.getUrl(), e);
        } catch (RuntimeException e) {
            LogUtils.w(e, "Failed to load %s", request.getUrl());
        } finally {
            if (http != null)
                http.disconnect();
        }
        report(ok);
    }

    private void report(final boolean ok) {
        if (cancelled || delegate == null)
            return;
        Runnable r = new Runnable() {
            @Override
            public void run() {
                // Checked again because cancel() can land between posting the runnable and its run
                // on the main thread.
                if (cancelled)
                    return;
                if (ok)
                    delegate.connectionFinished(UrlConnection.this);
                else
                    delegate.connectionFailed(UrlConnection.this, statusCode);
            }
        };
        if (reportInMainThread)
            ViewUtils.runInHandlerThread(r);
        else
            r.run();
    }
}
