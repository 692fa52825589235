package com.jalvedex.base;

import com.jalvedex.utils.LogUtils;
import com.jalvedex.utils.util;

import java.util.HashMap;
import java.util.Map;

/**
 * The versions of the server's images (user photos and the like) that are cached here, kept in
 * the RMS_IMAGE_VERSION record. poll(), on the network thread, saves them after a change.
 */
public class ImageVersion {
  public static final String RMS_IMAGE_VERSION = "papayaimageversion";
  /** Saves are at least this far apart, in ms. */
  private static final long SAVE_INTERVAL = 10 * 1000;

  private final HashMap<Object, Object> versions = new HashMap<Object, Object>();
  private boolean dirty = false;
  /**
   * 0 lets the first change be saved at the next poll.
   */
  private long lastSave = 0;

  @SuppressWarnings("unchecked")
  public ImageVersion() {
    try {
      // A missing record, or one that does not load as a map, leaves the table empty.
      Object stored = util.exist(RMS_IMAGE_VERSION) ? util.loads(util.read(RMS_IMAGE_VERSION)) : null;
      if (stored instanceof Map)
        versions.putAll((Map<Object, Object>) stored);
    } catch (Exception e) {
      LogUtils.w(e, "Failed to load image versions");
    }
  }

  /** The stored version of an image, 0 when none is stored. */
  public synchronized int getVersion(String key) {
    Object v = versions.get(key);
    // A value stored as anything but an Integer also reads as 0.
    return v instanceof Integer ? (Integer) v : 0;
  }

  public synchronized void setVersion(String key, int version) {
    // Only a real change sets dirty, so setting the same version again saves nothing.
    if (getVersion(key) != version) {
      versions.put(key, version);
      dirty = true;
    }
  }

  public void poll() {
    // Reads dirty without the lock; save() checks it again under the lock. Saves come at least
    // 10,000 ms apart.
    if (dirty && System.currentTimeMillis() - lastSave >= SAVE_INTERVAL)
      save();
  }

  public synchronized void save() {
    if (dirty) {
      util.write(RMS_IMAGE_VERSION, util.dumps(versions));
      dirty = false;
      lastSave = System.currentTimeMillis();
    }
  }
}
