/*
 * Robolectric test that drives the running app against the test server. It waits for the start-up
 * update reply to store a page, then opens that page from local storage. It pushes web-database
 * and feature updates and checks what the page's script interface reads. It then removes entries
 * through null values and checks that quitting empties both managers while initialize brings back
 * what was stored.
 */
package com.jalvedex.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import com.jalvedex.testing.AppHarness;
import com.jalvedex.testing.ShadowSdkSandboxAuthority;
import com.jalvedex.testing.ShadowTabChild;
import com.jalvedex.web.PPYWebView;
import com.jalvedex.web.WebActivity;
import com.jalvedex.web.WebViewController;

import java.util.Arrays;
import java.util.Vector;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ShadowSdkSandboxAuthority.class, ShadowTabChild.class})
public class WebPageUpdateTest {
  @After
  public void tearDown() {
    // @After runs even when an assertion fails, so every test ends with the app quit.
    AppHarness.quit();
  }

  @Test
  public void serverUpdatesPagesDataAndFeatures() {
    // Clears the request log so the later cmd 107 check sees only requests from this launch.
    AppHarness.server().clearRequests();
    // The home tab's current activity is taken from the launched activity's local activity
    // manager.
    WebActivity home = (WebActivity) AppHarness.launch().get().getLocalActivityManager().getCurrentActivity();
    WebPageManager pages = WebPageManager.getInstance();
    WebDatabaseManager data = WebDatabaseManager.getInstance();

    // The start's update request (107) waits for the connection; the reply stores the page,
    // which then opens from the local copy.
    assertTrue(AppHarness.idleUntil(() -> pages.getPage("static_news") != null, 5000));
    assertTrue(AppHarness.server().requests().contains("cmd 107"));
    home.openUrl("static_news");
    PPYWebView webView = home.getController().getWebView();
    // The page comes from loadDataWithBaseURL with the stored content, not from a network load.
    assertTrue(shadowOf(webView).getLastLoadDataWithBaseURL().data.contains("Stored page"));
    // The base URL is the page's server address, so relative references in the stored copy resolve
    // against the server.
    assertEquals("http://sdkhost.example/a/static_news", shadowOf(webView).getLastLoadDataWithBaseURL().baseUrl);

    // 108 fills a web database, 109 hides a feature; the page reads both.
    AppHarness.server().push(108, "prefs", "theme", "dark", "lang", "en");
    AppHarness.server().push(109, "offers", 0, "chat", 1);
    // Polls on the second push's effect before reading any values.
    assertTrue(AppHarness.idleUntil(() -> !data.isFeatureVisible("offers"), 5000));
    WebViewController.PageScript script =
        (WebViewController.PageScript) shadowOf(webView).getJavascriptInterface("_papaya");
    assertEquals("dark", script.webData("prefs", "theme"));
    assertEquals(0, script.featureVisible("offers"));
    assertEquals(1, script.featureVisible("chat"));
    // A feature the server never named reads as visible, 1.
    assertEquals(1, script.featureVisible("never_named"));

    // A null content or value removes the page or key.
    pages.checkUpdateRequest(new Vector<Object>(Arrays.asList(107, "static_news", 3, null)));
    data.serverPushedUpdate(new Vector<Object>(Arrays.asList(108, "prefs", "theme", null)));
    assertNull(pages.getPage("static_news"));
    assertNull(data.getValue("prefs", "theme"));
    // Removing one key leaves the other keys of the same database in place.
    assertEquals("en", data.getValue("prefs", "lang"));

    // Quit clears both; initialize opens the stored data again.
    AppHarness.quit();
    assertNull(data.getValue("prefs", "lang"));
    // After quit, values are gone from memory and a hidden feature reads as visible again.
    assertTrue(data.isFeatureVisible("offers"));
    data.initialize(RuntimeEnvironment.getApplication());
    pages.initialize(RuntimeEnvironment.getApplication());
    // Values return after initialize, so they were kept in storage as well as in memory.
    assertEquals("en", data.getValue("prefs", "lang"));
    assertFalse(data.isFeatureVisible("offers"));
    // Both managers were reopened after quit, so the test clears them itself.
    data.clear();
    pages.clear();
  }
}
