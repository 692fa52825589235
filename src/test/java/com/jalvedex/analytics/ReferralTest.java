/*
 * Exercises PPYReferralReceiver against the app's server and its ppy_preferences. The test first
 * clears the receiver's static referrer cache and sends a report before any referrer exists. It
 * then delivers the install-referrer intent twice and checks three things: the decoded referrer is
 * stored and reported, the raw string is passed on to the other referral receivers, and only one
 * report follows. The last loop clears the static cache again, so the getters must reload it:
 * first from the stored preference, then, once that is removed, from the receiver's file.
 */
package com.jalvedex.analytics;

import static org.junit.Assert.*;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.fiksu.asotracking.InstallTracking;
import com.google.android.apps.analytics.AnalyticsReceiver;
import com.jalvedex.standin.StandInServer;
import com.jalvedex.testing.AppHarness;
import com.tapjoy.TapjoyReferralTracker;

import java.lang.reflect.Field;
import java.util.*;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ReferralTest {
  /**
   * The referrer as the install-referrer broadcast carries it, URL-encoded. The receiver stores
   * the decoded form utm_source=ads&uid=1001 but forwards this raw string unchanged.
   */
  private static final String RAW = "utm_source%3Dads%26uid%3D1001";

  /**
   * The report of the start, with no referrer yet, is not taken as done; the referrer that arrives
   * later is cached, reported once, forwarded, and read back from preferences or the file.
   */
  @Test
  public void referrerCachedReportedForwarded() throws Exception {
    StandInServer server = AppHarness.server();
    server.clearRequests();
    Context app = RuntimeEnvironment.getApplication();
    SharedPreferences prefs = app.getSharedPreferences("ppy_preferences", 0);
    Intent intent = new Intent("com.android.vending.INSTALL_REFERRER").putExtra("referrer", RAW);
    // The cache is a private static field, so setting it to null by reflection discards whatever
    // an earlier test in the same JVM left there.
    Field cached = PPYReferralReceiver.class.getDeclaredField("referrer_string");
    cached.setAccessible(true);
    cached.set(null, null);

    PPYReferralReceiver.sendReferrerReport(app);
    assertTrue(AppHarness.idleUntil(() -> server.requests().contains("page referrer_report"), 5000));
    // A report sent without a referrer reaches the server but must not set referrer_reported. The
    // short one-second wait keeps this negative check from slowing the test.
    assertFalse(AppHarness.idleUntil(() -> prefs.getLong("referrer_reported", 0) > 0, 1000));
    new PPYReferralReceiver().onReceive(app, intent);
    // Asserted with no wait, so onReceive must write the decoded preference before it returns.
    assertEquals("utm_source=ads&uid=1001", prefs.getString("referrer", null));
    assertTrue(AppHarness.idleUntil(() -> prefs.getLong("referrer_reported", 0) > 0, 5000));
    new PPYReferralReceiver().onReceive(app, intent);
    Thread.sleep(300);
    // Two reports in total: the bare one sent before any referrer, and the one from the first
    // delivery. The second delivery adds none because referrer_reported is already set; the sleep
    // gives a stray third report time to show up.
    assertEquals(2, Collections.frequency(server.requests(), "page referrer_report"));

    // The last entry each forwarding target recorded must be the raw, still-encoded string.
    for (List<String> got : Arrays.asList(TapjoyReferralTracker.recorded,
        AnalyticsReceiver.recorded, InstallTracking.recorded))
      assertEquals(RAW, got.get(got.size() - 1));
    assertEquals(RAW, app.getSharedPreferences(GetJarTrackingReceiver.PREFERENCES, 0).getString("referrer", null));

    // As in a new process: the cache is read from preferences, and without them from the file.
    for (int i = 0; i < 2; i++) {
      cached.set(null, null);
      assertEquals("utm_source=ads&uid=1001", PPYReferralReceiver.getReferrer(app));
      // A present key yields its value from the decoded pairs; a missing key such as gid yields
      // the default passed in.
      assertEquals("1001", PPYReferralReceiver.getReferrerValue(app, "uid", "0"));
      assertEquals("0", PPYReferralReceiver.getReferrerValue(app, "gid", "0"));
      assertEquals("ads", PPYReferralReceiver.getReferrals(app).get("utm_source"));
      assertEquals("ads", PPYReferralReceiver.getReferralJSON(app).getString("utm_source"));
      // With the preference removed, the second pass can only find the referrer in the receiver's
      // file.
      prefs.edit().remove("referrer").commit();
    }
  }
}
