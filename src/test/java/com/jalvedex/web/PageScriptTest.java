/*
 * Robolectric tests of the script object that a signed-in app's tabs expose, called the way a page
 * would call it. signIn launches logged in as user 1001 before each test, and quit tears the app
 * down after. tab switches EntryActivity's tab and takes the current child activity. fromPage runs
 * a script call on a fresh thread, joins it, then idles the main looper once, so work the call
 * posts to the UI thread has run before the assertions. WebActivityTest supplies the script
 * object, the loaded URL and the intent of the last started activity.
 */
package com.jalvedex.web;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.webkit.WebView;
import android.widget.TabHost;

import com.jalvedex.PPYActivityManager;
import com.jalvedex.Papaya;
import com.jalvedex.amazon.AmazonConfig;
import com.jalvedex.base.EntryActivity;
import com.jalvedex.base.RR;
import com.jalvedex.game.CanvasActivity;
import com.jalvedex.offer.OfferMainActivity;
import com.jalvedex.payment.AmazonActivity;
import com.jalvedex.payment.PaymentTest;
import com.jalvedex.standin.StandInServer;
import com.jalvedex.testing.*;
import com.paypal.android.MEP.CheckoutButton;
import com.paypal.android.MEP.PayPalActivity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/** A signed-in app's pages reach PayPal, Amazon's payment, a game and the offer wall through their "_papaya" object. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ShadowSdkSandboxAuthority.class, ShadowTabChild.class})
public class PageScriptTest {
  private StandInServer server;

  @Before
  public void signIn() throws Exception {
    server = PaymentTest.launchAs("alice@example.com", "secret1", 1001);
  }

  @After
  public void quit() {
    AppHarness.quit();
  }

  /** The tab's page, as its script object calls in from its own thread. */
  private static WebActivity tab(int index) {
    EntryActivity entry = PPYActivityManager.findActivity(EntryActivity.class);
    entry.setCurrentTab(index);
    // After setCurrentTab, the LocalActivityManager's current activity is that tab's child.
    return (WebActivity) entry.getLocalActivityManager().getCurrentActivity();
  }

  private static void fromPage(Runnable call) throws InterruptedException {
    Thread page = new Thread(call);
    page.start();
    page.join();
    // A condition that is already true idles the main looper once and returns at once.
    AppHarness.idleUntil(() -> true, 0);
  }

  private static void result(Activity a, int request, int code, Intent data) {
    // onActivityResult is protected, so it is invoked by reflection to deliver a result as the
    // platform would.
    ReflectionHelpers.callInstanceMethod(Activity.class, a, "onActivityResult", ClassParameter.from(int.class, request),
        ClassParameter.from(int.class, code), ClassParameter.from(Intent.class, data));
  }

  /** The button comes and goes on the page; the payment answers unpaid and sends no 500, a paid result does. */
  @Test
  public void payPal() throws Exception {
    WebActivity home = tab(EntryActivity.IDX_HOME);
    WebViewController.PageScript page = WebActivityTest.page(home);
    PPYWebView webView = home.getController().getWebView();
    fromPage(() -> page.showPaypalButton(2, 10, 20, "{\"items\":[\"PayPal\"]}"));
    // The button is added as the web view's last child, and hidePaypalButton removes it.
    assertTrue(webView.getChildAt(webView.getChildCount() - 1) instanceof CheckoutButton);
    fromPage(page::hidePaypalButton);
    assertFalse(webView.getChildAt(webView.getChildCount() - 1) instanceof CheckoutButton);

    fromPage(() -> page.paypalPayment(4.99f, "USD"));
    Activity payPal = Robolectric.buildActivity(PayPalActivity.class, WebActivityTest.started(PayPalActivity.class)).setup().get();
    server.clearRequests();
    // The PayPal activity's own cancelled result is delivered first and sends nothing; only the
    // RESULT_OK with a transaction id sends 500.
    result(home, WebConstants.IntentRequest.PAYPAL_FINISH, shadowOf(payPal).getResultCode(), shadowOf(payPal).getResultIntent());
    assertEquals(Activity.RESULT_CANCELED, shadowOf(payPal).getResultCode());
    result(home, WebConstants.IntentRequest.PAYPAL_FINISH, Activity.RESULT_OK,
        new Intent().putExtra("com.paypal.android.TRANSACTION_ID", "TX-7"));
    assertTrue(AppHarness.idleUntil(() -> server.requests().contains("cmd 500"), 5000));
    // A single 500 shows that the cancelled result sent no request.
    assertEquals(1, Collections.frequency(server.requests(), "cmd 500"));
  }

  /** The page's amount and papayas go into the caller reference and the signed payment page. */
  @Test
  public void amazonPayment() throws Exception {
    WebViewController.PageScript page = WebActivityTest.page(tab(EntryActivity.IDX_HOME));
    // amazonPayment writes AmazonConfig's static Amount and Papayas, so they are saved here and
    // restored in finally for later tests.
    String amount = AmazonConfig.Amount, papayas = AmazonConfig.Papayas;
    try {
      fromPage(() -> page.amazonPayment(2.5f, 250));
      AmazonActivity amazon = Robolectric.buildActivity(AmazonActivity.class, WebActivityTest.started(AmazonActivity.class)).setup().get();
      WebView webView = (WebView) amazon.findViewById(RR.id("webview"));
      // The signed payment URL is loaded asynchronously, hence the long wait for a last loaded
      // URL.
      assertTrue(AppHarness.idleUntil(() -> shadowOf(webView).getLastLoadedUrl() != null, 15000));
      // The caller reference starts with ppy- followed by the papaya count 250.
      assertTrue(AmazonConfig.CallerRE, AmazonConfig.CallerRE.startsWith("ppy-250-"));
      String url = shadowOf(webView).getLastLoadedUrl();
      // The amount 2.5 appears as transactionAmount=2.5 with another parameter after it.
      assertTrue(url, url.startsWith(AmazonConfig.CBUIServiceEndPoint) && url.contains("transactionAmount=2.5&"));
    } finally {
      AmazonConfig.Amount = amount;
      AmazonConfig.Papayas = papayas;
    }
  }

  /** The game tab's page starts the game it names, whose engine the network thread then drives. */
  @Test
  public void game() throws Exception {
    WebActivity game = tab(EntryActivity.IDX_GAME);
    assertTrue(WebActivityTest.loaded(game).endsWith("/static_game"));
    fromPage(() -> WebActivityTest.page(game).startGame(9, 5, 2));
    CanvasActivity canvas = Robolectric.buildActivity(CanvasActivity.class, WebActivityTest.started(CanvasActivity.class)).setup().get();
    // The canvas uses the very engine object the network thread holds.
    assertSame(canvas.engine, Papaya.papaya.engine);
    // startGame's three arguments become the engine's game id, room and attribute, in that order.
    assertEquals(List.of(9, 5, 2), List.of(canvas.engine.gameid, canvas.engine.room, canvas.engine.gameattribute));
  }

  /** The games tab's page shows the offer wall with its three tabs. */
  @Test
  public void offerWall() throws Exception {
    WebActivity games = tab(EntryActivity.IDX_NGAME);
    assertTrue(WebActivityTest.loaded(games).endsWith("/static_papayaoffers"));
    fromPage(() -> WebActivityTest.page(games).showOffers());
    Intent shown = WebActivityTest.started(OfferMainActivity.class);
    // The offer wall is opened for the signed-in user, 1001.
    assertEquals("1001", shown.getStringExtra("user_id"));
    TabHost tabs = Robolectric.buildActivity(OfferMainActivity.class, shown).setup().get().getTabHost();
    List<String> labels = new ArrayList<String>();
    // Each tab is looked up by its tag, and its indicator label is read through the shadows.
    for (String tag : List.of("tab1", "sr_tab", "tab4")) labels.add(shadowOf(shadowOf(tabs).getSpecByTag(tag)).getIndicatorLabel());
    assertEquals(List.of("Apps", "Offers", "Status"), labels);
  }
}
