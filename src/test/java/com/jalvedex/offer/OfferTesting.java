package com.jalvedex.offer;

import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import com.jalvedex.offer.core.ResourceManager;
import com.jalvedex.standin.OfferApi;
import com.jalvedex.testing.AppHarness;

import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.List;

/** Shared steps of the offer tests. */
final class OfferTesting {
  private OfferTesting() {}

  /** Starts the stand-in server and empties what earlier tests left in the offer SDK's queues. */
  static void reset() {
    // The server, its request log, the answers kept in OfferApi and the singleton
    // ResourceManager's caches and queued queries all outlive a test. Clearing them here keeps an
    // earlier test's query from being answered or counted in this one.
    AppHarness.server().clearRequests();
    OfferApi.received.clear();
    ResourceManager.getInstance().clearCaches();
    ResourceManager.getInstance().cancelQueries();
  }

  static PPYOffers.Config config(String key, String lang, boolean referral) {
    return new PPYOffers.Config() {
      public String getApiKey() { return key; }
      public String getPreferredLanguage() { return lang; }
      public boolean enableReferral() { return referral; }
      public String getSRIdentifier() { return "sr-app"; }
    };
  }

  /** Waits until the stand-in has answered the offer API (or page) of this name. */
  static void awaitPage(String name) {
    assertTrue("no " + name, AppHarness.idleUntil(() -> OfferApi.received.containsKey(name), 5000));
  }

  static int count(String page) {
    int n = 0;
    // Only exact matches of "page offer/<name>" count, so count("query") never counts other offer
    // pages.
    for (String r : AppHarness.server().requests()) if (r.equals("page offer/" + page)) n++;
    return n;
  }

  /** The offer SDK's log lines that hold this text. */
  static int logs(String text) {
    int n = 0;
    for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("PPYOffers")) if (item.msg.contains(text)) n++;
    return n;
  }

  /** Views of this type under root, in layout order. */
  static <T extends View> List<T> find(View root, Class<T> type) {
    List<T> out = new ArrayList<T>();
    // The root is checked before its children, so a parent always comes before its descendants.
    if (type.isInstance(root)) out.add(type.cast(root));
    if (root instanceof ViewGroup)
      for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) out.addAll(find(((ViewGroup) root).getChildAt(i), type));
    return out;
  }

  static void init(Context ctx, PPYOffers.Config config) {
    // Dropping the previous logon answer makes awaitPage wait for this init's logon rather than an
    // earlier one.
    OfferApi.received.remove("logon");
    PPYOffers.initWithConfig(ctx, config);
    awaitPage("logon");
  }
}
