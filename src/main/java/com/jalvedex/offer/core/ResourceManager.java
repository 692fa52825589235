/*
 * Process-wide singleton that runs network work on three queues, allowing three image downloads,
 * one JSON request and three queries at a time, and keeps a pixel-budgeted bitmap cache keyed by
 * URL. clearCaches recycles the cached bitmaps and shuts down the image and JSON queues, while
 * cancelQueries shuts down the query queue.
 */
package com.jalvedex.offer.core;

import android.graphics.Bitmap;

import com.jalvedex.offer.PPYOfferQuery;

import java.util.Iterator;
import java.util.TreeMap;

public final class ResourceManager
{

    private static final ResourceManager instance = new ResourceManager();
    private final TreeMap bitmapCache = new TreeMap();
    private final TaskQueue imageQueue = new TaskQueue(3);
    private final TaskQueue jsonQueue = new TaskQueue(1);
    /**
     * Total pixels, width times height, of the cached bitmaps.
     */
    private int cacheSize;
    private final TaskQueue queryQueue = new TaskQueue(3);

    private ResourceManager()
    {
        cacheSize = 0;
    }

    public static ResourceManager getInstance()
    {
        return instance;
    }

    public final void cacheBitmap(String url, Bitmap bitmap)
    {
        if (url != null && bitmap != null)
        {
            // Replacing a URL's bitmap subtracts the old pixel count first, so the total stays
            // exact.
            Bitmap replaced = (Bitmap)bitmapCache.put(url, bitmap);
            if (replaced != null)
                cacheSize = cacheSize - replaced.getWidth() * replaced.getHeight();
            cacheSize = cacheSize + bitmap.getWidth() * bitmap.getHeight();
            // evict entries in key order until the cached pixel count fits the budget
            while (cacheSize > 46080)
            {
                // Keys are URLs, so the alphabetically first URL goes first, not the oldest; 40000
                // cached pixels plus a 100 by 100 image make 50000, forcing evictions until at
                // most 46080 remain, and a bitmap over the budget on its own is evicted too.
                Bitmap evicted = (Bitmap)bitmapCache.remove(bitmapCache.firstKey());
                cacheSize = cacheSize - evicted.getHeight() * evicted.getWidth();
            }
        }
    }

    public final void cancelQueries()
    {
        try
        {
            queryQueue.shutdown(true);
        }
        catch (Exception exception)
        {
            OfferLog.log(null, "Failed to clear queries, %s", new Object[] {
                exception
            });
        }
    }

    public final void clearCaches()
    {
        try
        {
            for (Iterator iterator = bitmapCache.values().iterator(); iterator.hasNext();)
            {
                Bitmap bitmap = (Bitmap)iterator.next();
                try
                {
                    // Cached bitmaps are recycled, so a caller still holding one can no longer
                    // draw it.
                    bitmap.recycle();
                }
                catch (Exception exception)
                {
                    OfferLog.log(null, "failed to recycle cached bitmaps, %s", new Object[] {
                        exception
                    });
                }
            }

        }
        catch (Exception exception) { }
        bitmapCache.clear();
        cacheSize = 0;
        try
        {
            // Running image downloads are cancelled; JSON tasks below are only forgotten, not
            // cancelled.
            imageQueue.shutdown(true);
        }
        catch (Exception exception)
        {
            OfferLog.warn("Failed to dispose image task queue, %s", exception);
        }
        try
        {
            jsonQueue.shutdown(false);
        }
        catch (Exception exception)
        {
            OfferLog.warn("Failed to dispose json task queue, %s", exception);
        }
    }

    public final synchronized ImageTask loadImage(HttpTask.Listener listener, String url)
    {
        Bitmap bitmap = (Bitmap)bitmapCache.get(url);
        ImageTask imagetask;
        if (bitmap != null)
        {
            // A cache hit calls the listener synchronously with a null task and returns null, so
            // callers must accept null.
            listener.onResult(null, bitmap);
            imagetask = null;
        } else
        {
            imagetask = new ImageTask(listener, url);
            imageQueue.enqueue(imagetask);
        }
        return imagetask;
    }

    public final synchronized BaseTask loadJson(HttpTask.Listener listener, String url)
    {
        BaseTask basetask = new BaseTask(listener, url);
        jsonQueue.enqueue(basetask);
        return basetask;
    }

    public final synchronized OfferQueryTask submitQuery(PPYOfferQuery query)
    {
        OfferQueryTask offerquerytask = new OfferQueryTask(query);
        queryQueue.enqueue(offerquerytask);
        return offerquerytask;
    }
}
