package com.jalvedex.web;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

/**
 * An HTTP request for one URL. start() runs it as a {@link UrlConnection} on one of
 * {@link WebConstants#K_HTTP_CONNECTION_MAX} worker threads, which reports to the delegate;
 * cancel() drops the report of the running connection. A request may be started again.
 */
public class UrlRequest {
    /**
     * Shared by every request: at most K_HTTP_CONNECTION_MAX run at once, and the rest wait in the
     * queue.
     */
    private static final ExecutorService WORKERS = Executors.newFixedThreadPool(WebConstants.K_HTTP_CONNECTION_MAX,
            new ThreadFactory() {
                @Override
                public Thread newThread(Runnable r) {
                    Thread t = new Thread(r, "ppy-http");
                    // Daemon, so idle workers do not keep the VM from exiting.
                    t.setDaemon(true);
                    return t;
                }
            });

    private URL url;
    private boolean useCaches;
    private UrlConnection.Delegate delegate;
    private UrlConnection connection;

    public UrlRequest() {
    }

    public UrlRequest(URL url, boolean useCaches) {
        this.url = url;
        this.useCaches = useCaches;
    }

    public URL getUrl() {
        return url;
    }

    public void setUrl(URL url) {
        this.url = url;
    }

    public boolean isUseCaches() {
        return useCaches;
    }

    public void setDelegate(UrlConnection.Delegate delegate) {
        this.delegate = delegate;
    }

    /**
     * @param reportInMainThread true to call the delegate on the main thread, false to call it on
     *            the worker thread
     */
    public synchronized void start(boolean reportInMainThread) {
        // The delegate is taken now, so setDelegate affects only the next start(). cancel()
        // reaches only the latest connection.
        connection = new UrlConnection(this, delegate, reportInMainThread);
        WORKERS.execute(connection);
    }

    public synchronized void cancel() {
        if (connection != null) {
            connection.cancel();
            // Forgetting the connection makes a second cancel() do nothing.
            connection = null;
        }
    }

    /**
     * Called on the worker thread after the connection is opened and before the response is read;
     * subclasses set headers or write a request body here.
     */
    protected void prepare(HttpURLConnection http) throws IOException {
    }
}
