/*
 * Checks that starting the app wires up the third-party SDKs and that they follow the app through
 * to quit. The test drives the app through AppHarness: launch, a server push, opening and
 * destroying a second activity, then quit. After each step it reads the lists and static fields
 * the SDK classes record. The global default uncaught-exception handler is replaced before launch
 * and restored in finally, because the app installs its ExceptionWrapper over whatever handler is
 * current.
 */
package com.jalvedex.analytics;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.everbadge.connect.Everbadge;
import com.fiksu.asotracking.FiksuTrackingManager;
import com.jalvedex.base.EntryActivity;
import com.jalvedex.base.PapayaConfig;
import com.jalvedex.offer.core.OfferManager;
import com.jalvedex.standin.StandInServer;
import com.jalvedex.testing.*;
import com.jalvedex.web.ExternalWebActivity;
import com.tapjoy.TapjoyConnect;

import java.util.*;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ShadowSdkSandboxAuthority.class, ShadowTabChild.class})
public class StartTest {

  /**
   * The application uploads the Fiksu launch event. The start connects Tapjoy, starts Everbadge,
   * the offer SDK, Flurry and GA, and hooks uncaught exceptions, passing them on; 831 completes a
   * Tapjoy action; Flurry sessions and GA hits follow the activities; quit ends Tapjoy.
   */
  @Test
  public void thirdPartiesFollowTheApp() throws Exception {
    List<String> fiksu = FiksuTrackingManager.recorded;
    // The launch event is recorded when the application object is created, before this test body
    // runs, so only the latest entry is checked.
    assertEquals("launch:com.jalvedex", fiksu.get(fiksu.size() - 1));
    StandInServer server = AppHarness.server();
    // Cleared so that the list after launch must be exactly the single connect call.
    TapjoyConnect.recorded.clear();
    Thread.UncaughtExceptionHandler before = Thread.getDefaultUncaughtExceptionHandler();
    List<Throwable> passed = new ArrayList<Throwable>();
    // Collecting into passed shows whether the app's wrapper hands exceptions on to the handler it
    // replaced.
    Thread.setDefaultUncaughtExceptionHandler((t, e) -> passed.add(e));
    try {
      ActivityController<EntryActivity> entry = AppHarness.launch();
      assertEquals(Arrays.asList("connect"), TapjoyConnect.recorded);
      boolean everbadge = false;
      // Drains every queued started intent and looks for one aimed at the Everbadge class,
      // whatever its position in the queue.
      for (Intent i; (i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null; )
        everbadge |= i.getComponent() != null && i.getComponent().getClassName().equals(Everbadge.class.getName());
      assertTrue(everbadge);
      assertNotNull(OfferManager.config);
      // Concatenating the two pairs checks the Flurry key and the GA account in one assertion; a
      // mismatch in either fails it.
      assertEquals(PapayaConfig.FLURRY_KEY + PapayaConfig.GA_KEY, FlurryWrapper.apiKey + GATrackWrapper.account);
      assertTrue(FlurryWrapper.sessions.contains(entry.get()));

      // The throw goes uncaught to the default handler, now the app's ExceptionWrapper. Exactly
      // one entry in passed proves the wrapper forwards each exception once.
      Thread thread = new Thread(() -> { throw new IllegalStateException("boom"); });
      thread.start();
      thread.join();
      assertEquals(1, passed.size());
      assertEquals("boom", passed.get(0).getMessage());
      assertTrue(Thread.getDefaultUncaughtExceptionHandler() instanceof ExceptionWrapper);

      // The push below is only delivered to a connected client, so the test waits until the server
      // sees one.
      assertTrue(AppHarness.idleUntil(() -> !server.clients().isEmpty(), 5000));
      // Command 831 carries an action id, which must end up in TapjoyConnect as
      // actionComplete:action-7.
      server.push(831, "action-7");
      assertTrue(AppHarness.idleUntil(() -> TapjoyConnect.recorded.contains("actionComplete:action-7"), 5000));

      // Flurry sessions follow each activity; the page's script tracks GA page views and events.
      ActivityController<ExternalWebActivity> web = Robolectric.buildActivity(ExternalWebActivity.class).setup();
      assertTrue(FlurryWrapper.sessions.contains(web.get()));
      // The page's JavaScript interface is registered on the web view under _papaya_script; the
      // test calls it directly, as the page's script would.
      ExternalWebActivity.ScriptHook hook = (ExternalWebActivity.ScriptHook) shadowOf(
          (android.webkit.WebView) web.get().findViewById(com.jalvedex.base.RR.id("webview")))
          .getJavascriptInterface("_papaya_script");
      // Called from a separate thread, as WebView script calls are. The GA hits still have to be
      // recorded, which the idle wait below lets through.
      Thread script = new Thread(() -> {
        hook.ga_track_page("/shop");
        hook.ga_track_event("shop", "buy", "coins", 5);
      });
      // Cleared right before the script runs, so only its two hits are counted.
      GATrackWrapper.tracked.clear();
      script.start();
      script.join();
      assertTrue(AppHarness.idleUntil(() -> GATrackWrapper.tracked.size() == 2, 2000));
      assertEquals(Arrays.asList("page:/shop", "event:shop:buy:coins:5"), GATrackWrapper.tracked);
      // Destroying the activity must end its Flurry session, removing it from sessions.
      web.pause().stop().destroy();
      assertFalse(FlurryWrapper.sessions.contains(web.get()));
    } finally {
      // quit runs in finally even when an assertion fails, so the app is stopped before the
      // handler is restored; the finalize check below depends on this quit.
      AppHarness.quit();
      Thread.setDefaultUncaughtExceptionHandler(before);
    }
    assertEquals("finalize", TapjoyConnect.recorded.get(TapjoyConnect.recorded.size() - 1));
  }
}
