package com.jalvedex.utils;

import java.util.HashMap;

/** The URL of each app id, as the server sends them (cmd 602). */
public class AppUrlInfo extends AbstractDataStateProvider {
  private final HashMap<Integer, String> urls = new HashMap<Integer, String>();

  /**
   * An id without a URL gives null.
   */
  public synchronized String get(int appID) {
    return urls.get(appID);
  }

  /**
   * Does not call fireDataStateChanged itself.
   */
  public synchronized void put(int appID, String url) {
    urls.put(appID, url);
  }
}
