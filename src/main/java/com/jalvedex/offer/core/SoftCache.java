package com.jalvedex.offer.core;

import java.lang.ref.SoftReference;
import java.util.HashMap;

/**
 * A map of softly held values, so the cached objects can be collected when memory runs low.
 */
public final class SoftCache {
  /**
   * A value's reference may be cleared, so get() returns null while the key stays. Readers must
   * treat that as a miss.
   */
  public HashMap<String, SoftReference> map;

  public SoftCache(int initialCapacity) {
    map = new HashMap<String, SoftReference>(initialCapacity);
  }
}
