/*
 * Loads an image from a URL on a new background thread and posts the decoded bitmap back through
 * the view's queue. imageUrl holds the latest requested URL, so a result is applied only while it
 * is still current.
 */
package com.jalvedex.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.widget.ImageView;

import com.jalvedex.utils.LogUtils;

import java.io.InputStream;
import java.net.URL;

/** An image that loads from a URL off the main thread and shows once it has arrived. */
public class LazyImageView extends ImageView {
    private String imageUrl;

    public LazyImageView(Context context) {
        super(context);
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public void setImageUrl(final String url) {
        imageUrl = url;
        // Clears the old picture so it does not stay on screen while the new one loads.
        setImageDrawable(null);
        new Thread("lazy-image") {
            public void run() {
                try {
                    InputStream in = new URL(url).openStream();
                    final Bitmap bm;
                    try {
                        // BitmapFactory returns null for data it cannot decode, which then clears
                        // the image.
                        bm = BitmapFactory.decodeStream(in);
                    } finally {
                        in.close();
                    }
                    // post runs the update through the view's message queue instead of on this
                    // worker thread.
                    post(new Runnable() {
                        public void run() {
                            // A later URL wins over this one.
                            if (url.equals(imageUrl)) {
                                setImageBitmap(bm);
                            }
                        }
                    });
                } catch (Exception e) {
                    // Any failure, whether in the URL, network or decoding, is only logged, and
                    // the view stays empty.
                    LogUtils.w(e, "Failed to load image %s", url);
                }
            }
        }.start();
    }
}
