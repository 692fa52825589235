package com.jalvedex.offer.core;

import android.content.Context;

/**
 * The offer SDK's usage tracker. Once started with an account, each page view and event is
 * logged as a hit of that account; hits before start are dropped. Nothing is sent anywhere.
 */
public final class Analytics {
  private static final Analytics instance = new Analytics();
  private String account;

  private Analytics() {
  }

  public static Analytics getInstance() {
    return instance;
  }

  public synchronized void start(String account, int dispatchPeriod, Context context) {
    // Calling start again replaces the account for later hits. dispatchPeriod is only logged.
    this.account = account;
    Log2.log("analytics %s started for %s, dispatch every %d s", account, context.getPackageName(), dispatchPeriod);
  }

  public synchronized void trackPageView(String page) {
    // account stays null until start, so this drops hits made before it.
    if (account != null)
      Log2.log("analytics %s page %s", account, page);
  }

  public synchronized void trackEvent(String category, String action, String label, int value) {
    if (account != null)
      Log2.log("analytics %s event %s/%s/%s/%d", account, category, action, label, value);
  }
}
