/*
 * Robolectric tests of the offer SDK's public entry point: init with the manifest's or a caller's
 * config, the checks that stop init, queries and their delegates, and the install-referral
 * receiver. Before each test, setUp empties the server's request log, the recorded API answers and
 * the SDK's caches and pending queries, and drops OfferManager's config, so no test sees another's
 * init. Tests watch the SDK from outside. OfferApi.received maps each answered API name to its
 * request parameters. The PPYOffers log tag and the request counts show how often a page or query
 * was sent.
 */
package com.jalvedex.offer;

import static com.jalvedex.offer.OfferTesting.config;
import static com.jalvedex.offer.OfferTesting.count;
import static com.jalvedex.offer.OfferTesting.init;
import static com.jalvedex.offer.OfferTesting.logs;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;

import com.jalvedex.offer.core.Messages;
import com.jalvedex.offer.core.OfferManager;
import com.jalvedex.standin.OfferApi;
import com.jalvedex.testing.AppHarness;
import com.jalvedex.testing.ShadowSdkSandboxAuthority;
import com.jalvedex.testing.ShadowTabChild;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/** PPYOffers: init, queries and the referral receiver. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ShadowSdkSandboxAuthority.class, ShadowTabChild.class})
public class PPYOffersTest {
  private final Application app = RuntimeEnvironment.getApplication();

  @Before
  public void setUp() {
    OfferTesting.reset();
    // Dropping the config makes every test start uninitialized; the refused-init test relies on
    // this when it asserts that config is still null.
    OfferManager.config = null;
  }

  /** Hears every delegate callback as text. */
  static final class Heard implements PPYOfferQuery.UserCreditDelegate, PPYOfferQuery.QueryJSONDelegate {
    /**
     * Callbacks are appended in arrival order, so tests compare counts and use containsAll where
     * answers to several queries may interleave.
     */
    final List<String> events = new ArrayList<String>();

    public void onQueryFailed(PPYOfferQuery q) { events.add("failed " + q.getAPI()); }
    public void onUserCreditResponse(PPYOfferQuery q, String uid, int credit) { events.add("credit " + uid + " " + credit); }
    /**
     * Only the result's user_id is kept, which is enough to tell which query a json answer belongs
     * to.
     */
    public void onJsonResponse(PPYOfferQuery q, JSONObject result) { events.add("json " + result.optString("user_id")); }
  }

  @Test
  public void initWithConfigAtStartAndForACaller() {
    // At start the app inits the offer SDK through OfferSDKWrapper, with the manifest's key.
    AppHarness.launch();
    // Launch runs the app's own init, so this logon answer carries the manifest's values and not a
    // test config.
    OfferTesting.awaitPage("logon");
    Map<String, String> logon = OfferApi.received.get("logon");
    assertEquals("none", logon.get("api_key"));
    assertEquals("en", logon.get("lang"));
    // Referral is off in the manifest's config, so the enable_referrer parameter is absent rather
    // than sent as "0".
    assertNull(logon.get("enable_referrer"));
    // One tracking start so far, from the app's own init.
    assertEquals(1, logs("page /offer_init"));
    AppHarness.quit();

    // A caller's config: its language, the DUID and the request parameters go with each request.
    init(app, config("key-1", "zh_CN", true));
    // The zh_CN config switches Messages to its Chinese table, so a tab title now reads in that
    // language.
    assertEquals("应用", Messages.getString("OfferMainActivity.title_tab_app"));
    // The DUID is the same value that goes out as the device parameter below.
    assertEquals("emulator", PPYOffers.DUID);
    logon = OfferApi.received.get("logon");
    assertEquals("emulator", logon.get("device"));
    assertEquals("key-1", logon.get("api_key"));
    assertEquals("0.9.1", logon.get("api_version"));
    assertEquals("com.jalvedex", logon.get("app_id"));
    assertEquals("zh_CN", logon.get("lang"));
    assertEquals("1", logon.get("support_sr"));
    assertEquals("1", logon.get("enable_referrer"));
    // "auto" follows the device's language.
    init(app, config("key-1", "auto", false));
    // With "auto", the test runtime's English locale replaces the zh_CN set by the previous init.
    assertEquals("en", Messages.language);
    assertEquals("Apps", Messages.getString("OfferMainActivity.title_tab_app"));

    // Tracking starts once per application context.
    assertEquals(1, logs("page /offer_init"));
    // A wrapper that answers itself as its application context counts as a new application, so
    // init starts tracking again and the count goes from 1 to 2.
    ContextWrapper other = new ContextWrapper(app) {
      @Override
      public Context getApplicationContext() {
        return this;
      }
    };
    init(other, config("key-1", "en", false));
    assertEquals(2, logs("page /offer_init"));
  }

  @Test
  public void wrongArgumentsOrAMisplacedReferralReceiverStopInit() {
    // Each of these three calls lacks one required argument (context, config, or the config's API
    // key), and each logs the same refusal once.
    PPYOffers.initWithConfig(null, config("key-1", "en", false));
    PPYOffers.initWithConfig(app, null);
    PPYOffers.initWithConfig(app, config(null, "en", false));
    assertEquals(3, logs("Illegal arguments for initWithConfig"));
    // Referral on, but this package's first INSTALL_REFERRER receiver is not OfferReferralReceiver.
    ContextWrapper other = new ContextWrapper(app) {
      @Override
      public String getPackageName() {
        // Under this package name the lookup finds no OfferReferralReceiver, so init with referral
        // enabled logs the missing receiver and stops before storing the config.
        return "com.example.other";
      }
    };
    PPYOffers.initWithConfig(other, config("key-1", "en", true));
    assertEquals(1, logs("Cannot find com.jalvedex.offer.OfferReferralReceiver"));
    assertNull(OfferManager.config);
    Activity caller = Robolectric.buildActivity(Activity.class).setup().get();
    // show after a refused init starts nothing, so the caller's next started activity stays null.
    PPYOffers.show(caller, "1001");
    assertNull(shadowOf(caller).getNextStartedActivity());
  }

  @Test
  public void queriesReachTheirDelegates() {
    Heard early = new Heard();
    // This query is sent before init, so it is never answered and early stays empty to the end.
    PPYOffers.query(new PPYOfferQuery("user_credit").put("user_id", "1001").setQueryDelegate(early));
    init(app, config("key-1", "en", false));

    Heard heard = new Heard();
    // With force set, the payload carries allapps:1. Every credit query answers twice, with a
    // credit callback and a json callback, so the wait is for 2 events.
    PPYOffers.queryUserCredit("1002", true, heard);
    assertTrue(AppHarness.idleUntil(() -> heard.events.size() == 2, 5000));
    assertTrue(OfferApi.received.get("query").get("payload").contains("\"allapps\":1"));
    assertEquals(1, count("query")); // the query sent before init was dropped
    PPYOffers.queryUserCredit("1001", heard);
    // An unknown API name reaches onQueryFailed, which makes 5 events: two for each credit query
    // plus one failure.
    PPYOffers.query(new PPYOfferQuery("no_such_api").setQueryDelegate(heard));
    assertTrue(AppHarness.idleUntil(() -> heard.events.size() == 5, 5000));
    assertTrue(heard.events.containsAll(List.of("credit 1002 40", "json 1002", "credit 1001 250", "json 1001", "failed no_such_api")));

    // Cancelled queries are never answered; later ones are.
    Heard cancelled = new Heard();
    PPYOffers.queryUserCredit("1001", cancelled);
    // cancelQueries drops the pending query for 1001, while the query sent after it still gets
    // both callbacks.
    PPYOffers.cancelQueries();
    Heard after = new Heard();
    PPYOffers.queryUserCredit("1002", after);
    assertTrue(AppHarness.idleUntil(() -> after.events.size() == 2, 5000));
    assertEquals(List.of(), cancelled.events);
    assertEquals(List.of(), early.events);
  }

  @Test
  public void userCreditWithoutForceLeavesOutAllApps() {
    init(app, config("key-1", "en", false));
    Heard heard = new Heard();
    PPYOffers.queryUserCredit("1001", false, heard);
    assertTrue(AppHarness.idleUntil(() -> heard.events.size() == 2, 5000));
    // Without force, the payload has no allapps key at all.
    assertFalse(OfferApi.received.get("query").get("payload").contains("allapps"));
  }

  @Test
  public void referralReceiverStoresReportsOnceAndForwards() throws Exception {
    String action = "com.android.vending.INSTALL_REFERRER";
    OfferReferralReceiver receiver = new OfferReferralReceiver();
    // An intent without extras must not leave the receiver deaf to later referrals.
    receiver.onReceive(app, new Intent(action));
    // The extra arrives URL-encoded, and the receiver stores it decoded, both in shared
    // preferences and in a private file.
    receiver.onReceive(app, new Intent(action).putExtra("referrer", "utm_source%3Dnews"));

    SharedPreferences prefs = app.getSharedPreferences("offer_preferences", Context.MODE_PRIVATE);
    assertEquals("utm_source=news", prefs.getString("referrer", null));
    assertEquals("utm_source=news", new String(Files.readAllBytes(app.getFileStreamPath("offer_referrer").toPath()), "UTF-8"));
    // Forwarded to the app's own referral receiver.
    assertEquals("utm_source=news", app.getSharedPreferences("ppy_preferences", Context.MODE_PRIVATE).getString("referrer", null));

    // Reported at init while referral is enabled, until the server accepts it.
    init(app, config("key-1", "en", true));
    // referrer_reported becomes a nonzero long only once the server accepts the report, so waiting
    // on it keeps the test from racing the report request.
    assertTrue(AppHarness.idleUntil(() -> prefs.getLong("referrer_reported", 0) > 0, 5000));
    Map<String, String> report = OfferApi.received.get("referrer_report");
    assertEquals("utm_source=news", report.get("r"));
    // first is "1" on the first report; after acceptance, referrer_first is stored as false.
    assertEquals("1", report.get("first"));
    assertEquals("en", report.get("lang"));
    // A second init with referral still on sends no new report, because the accepted one is
    // remembered.
    init(app, config("key-1", "en", true));
    assertEquals(1, count("referrer_report"));
    assertFalse(prefs.getBoolean("referrer_first", true));
  }
}
