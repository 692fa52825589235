package com.jalvedex.utils;

import android.graphics.Bitmap;

import java.util.HashMap;

/** Bitmaps by name, kept for the life of the process. */
public class BitmapCache {
  /**
   * No eviction: a bitmap stays referenced until another is put under its name.
   */
  private final HashMap<String, Bitmap> bitmaps = new HashMap<String, Bitmap>();

  public synchronized Bitmap get(String name) {
    return bitmaps.get(name);
  }

  public synchronized void put(String name, Bitmap bitmap) {
    bitmaps.put(name, bitmap);
  }
}
