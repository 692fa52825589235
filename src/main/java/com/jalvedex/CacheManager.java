package com.jalvedex;

import android.content.Context;

import com.jalvedex.base.ImageVersion;
import com.jalvedex.game.GameCache;
import com.jalvedex.utils.LogUtils;

import java.io.File;
import java.util.Arrays;
import java.util.Comparator;

/**
 * The app's caches: web files (served to web pages through the web cache content provider), the
 * game cache and the stored image versions. initialize() makes them, destroy() lets them go.
 */
public class CacheManager {
  /**
   * All three are null until initialize runs; after destroy only webCache is still set.
   */
  private static WebCache webCache;
  private static GameCache gameCache;
  private static ImageVersion imageVersion;

  public static void initialize(Context context) {
    // Each call builds new instances and replaces whatever the fields held.
    webCache = new WebCache(new File(context.getCacheDir(), "webcache"));
    gameCache = new GameCache(context);
    imageVersion = new ImageVersion();
  }

  /** Saves the image versions; the web cache stays usable until initialize makes a new one. */
  public static void destroy() {
    // The null check lets destroy run before initialize, or run twice.
    if (imageVersion != null)
      imageVersion.save();
    imageVersion = null;
    gameCache = null;
  }

  public static WebCache getWebCache() {
    return webCache;
  }

  public static GameCache getGameCache() {
    return gameCache;
  }

  public static ImageVersion getImageVersion() {
    return imageVersion;
  }

  /** Files that web pages store and load by name, in one directory. */
  public static class WebCache {
    /** Above this many bytes poll() deletes the oldest files. */
    static final long MAX_SIZE = 8 * 1024 * 1024;
    /** poll() looks at the size at most this often, in ms. */
    static final long TRIM_INTERVAL = 60 * 1000;

    private final File dir;
    /**
     * Starting at 0 makes the first poll() check the size at once.
     */
    private long lastTrim = 0;

    WebCache(File dir) {
      this.dir = dir;
      if (!dir.exists() && !dir.mkdirs())
        LogUtils.w("Failed to create web cache dir %s", dir);
    }

    public File getCacheDir() {
      return dir;
    }

    public File getCacheFile(String name) {
      return new File(dir, name);
    }

    /**
     * Called on every tick of the network thread; now and then it deletes the least recently
     * written files until the cache is under MAX_SIZE.
     */
    public void poll() {
      long now = System.currentTimeMillis();
      // A clock set back gives a negative difference, so trimming also waits until the clock
      // passes lastTrim again.
      if (now - lastTrim < TRIM_INTERVAL)
        return;
      lastTrim = now;
      File[] files = dir.listFiles();
      // listFiles gives null when the directory is missing or unreadable; lastTrim is already set,
      // so the next try waits a full interval.
      if (files == null)
        return;
      long size = 0;
      for (File f : files)
        size += f.length();
      if (size <= MAX_SIZE)
        return;
      // Oldest modification time first, so the least recently written files go first.
      Arrays.sort(files, new Comparator<File>() {
        public int compare(File a, File b) {
          return Long.compare(a.lastModified(), b.lastModified());
        }
      });
      for (int i = 0; i < files.length && size > MAX_SIZE; i++) {
        // Read before deleting, since a deleted file reports length 0.
        long len = files[i].length();
        // Subdirectories and files that fail to delete stay counted, so size can still be above
        // MAX_SIZE (8,388,608 bytes) when the loop ends.
        if (files[i].isFile() && files[i].delete())
          size -= len;
      }
    }
  }
}
