package com.jalvedex.offer.core;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.InputStream;
import java.net.URL;

/**
 * Downloads and decodes one image; a decoded bitmap goes into ResourceManager's cache under its
 * url before the listener gets it.
 */
public class ImageTask extends HttpTask {
  public ImageTask(HttpTask.Listener listener, String url) {
    super(listener, url);
  }

  @Override
  protected Object runInBackground() {
    InputStream in = null;
    try {
      in = JsonUtils.openStream(new URL(url));
      // decodeStream returns null for data it cannot decode, so the listener gets null.
      return BitmapFactory.decodeStream(in);
    } catch (Exception e) {
      OfferLog.log(e, "Failed to load image %s", url);
      return null;
    } finally {
      // in is still null when openStream failed; it is closed on every path.
      IoUtils.closeQuietly(in);
    }
  }

  @Override
  protected void onPostExecute(Object result) {
    // This runs before super so the listener can find the bitmap in the cache. It runs for a null
    // result too.
    ResourceManager.getInstance().cacheBitmap(url, (Bitmap)result);
    super.onPostExecute(result);
  }
}
