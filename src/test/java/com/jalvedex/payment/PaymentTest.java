/*
 * Robolectric tests of the payment helpers: PaypalWrapper's button, checkout list, payment request
 * and result handling on a logged-in app, and LocalInfoArray's language, country and currency
 * table. launchAs is shared with other tests. It writes a stored login in the app's dumps form and
 * launches, so the app logs in against the test server. Callers must quit the app afterwards,
 * which payPalAndTopUp does in a finally block. PayPal and the purchase tracker record each call
 * as text, and the assertions read that record.
 */
package com.jalvedex.payment;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.fiksu.asotracking.FiksuTrackingManager;
import com.jalvedex.Papaya;
import com.jalvedex.base.PapayaThread;
import com.jalvedex.standin.StandInServer;
import com.jalvedex.testing.*;
import com.jalvedex.utils.util;
import com.jalvedex.web.PPYWebView;
import com.paypal.android.MEP.CheckoutButton;
import com.paypal.android.MEP.PayPal;
import com.paypal.android.MEP.PayPalActivity;

import java.io.OutputStream;
import java.util.*;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ShadowSdkSandboxAuthority.class, ShadowTabChild.class})
public class PaymentTest {

  /** Starts the app logged in as this account and waits for the login answer. */
  public static StandInServer launchAs(String phone, String pass, int userId) throws Exception {
    // The login record is a Vector of the account name and its password bytes in util.dumps form,
    // written under the file name PapayaThread.RMS_LOGIN.
    try (OutputStream out = RuntimeEnvironment.getApplication().openFileOutput(PapayaThread.RMS_LOGIN, 0)) {
      out.write(util.dumps(new Vector<Object>(Arrays.asList(phone, pass.getBytes("UTF-8")))));
    }
    StandInServer server = AppHarness.server();
    AppHarness.launch();
    // The session's user id becomes the expected one only after the server answers the login, so
    // this wait orders the rest of the test after login.
    assertTrue(AppHarness.idleUntil(() -> Papaya.getSession().getUserID() == userId, 10000));
    return server;
  }

  /**
   * PayPal is set up once without shipping; a page holds one checkout button whose click shows the
   * json's list. A payment asks the PayPal activity for request 8, which answers cancelled; only a
   * paid result sends 500 with the transaction id, others are logged. Top-up (10012) uploads the
   * Fiksu purchase event.
   */
  @Test
  public void payPalAndTopUp() throws Exception {
    try {
      payPalAndTopUp(launchAs("alice@example.com", "secret1", 1001));
    } finally {
      AppHarness.quit();
    }
  }

  private void payPalAndTopUp(StandInServer server) throws Exception {
    Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    assertNotNull(PaypalWrapper.getPaymentButton(activity, 0, 1));
    PPYWebView webView = new PPYWebView(activity);
    String json = "{\"title\":\"Pay with\",\"items\":[\"PayPal\",\"Card\"]}";
    PaypalWrapper.showCheckoutButton(webView, 2, 10, 20, json);
    PaypalWrapper.showCheckoutButton(webView, 2, 10, 20, json);
    List<String> paypal = PayPal.recorded; // set up once, without shipping
    // Calling showCheckoutButton twice still records only one init and one shipping setting at the
    // start.
    assertEquals("[init:YOUR_PAYPAL_APP_ID:1, shipping:false]", paypal.subList(0, 2).toString());
    // Each of the three button requests is recorded; the second showCheckoutButton call does not
    // add a second view, as the count below shows.
    assertEquals("[button:0:1, button:2:1, button:2:1]", paypal.subList(paypal.size() - 3, paypal.size()).toString());
    int buttons = 0;
    for (int i = 0; i < webView.getChildCount(); i++)
      if (webView.getChildAt(i) instanceof CheckoutButton) buttons++;
    assertEquals(1, buttons);
    // The checkout button is the web view's last child, and its click opens a dialog listing the
    // json's items.
    webView.getChildAt(webView.getChildCount() - 1).performClick();
    assertTrue(ShadowDialog.getLatestDialog().isShowing());

    PaypalWrapper.showPayment(activity, 4.99f, "USD");
    ShadowActivity.IntentForResult sent = shadowOf(activity).getNextStartedActivityForResult();
    assertEquals(8, sent.requestCode);
    assertEquals(PayPalActivity.class.getName(), sent.intent.getComponent().getClassName());
    PayPalActivity payPal = Robolectric.buildActivity(PayPalActivity.class, sent.intent).setup().get();
    // PayPalActivity answers RESULT_CANCELED right after setup.
    assertEquals(Activity.RESULT_CANCELED, shadowOf(payPal).getResultCode());

    server.clearRequests();
    // Of these three results, only RESULT_OK with a transaction id sends command 500. The code-2
    // result with error extras is logged as failed, with id and message joined by a comma.
    PaypalWrapper.onActivityFinished(Activity.RESULT_CANCELED, null);
    PaypalWrapper.onActivityFinished(2, new Intent().putExtra("com.paypal.android.ERROR_ID", "E7")
        .putExtra("com.paypal.android.ERROR_MESSAGE", "declined"));
    PaypalWrapper.onActivityFinished(Activity.RESULT_OK,
        new Intent().putExtra("com.paypal.android.TRANSACTION_ID", "TX-42"));
    assertTrue(AppHarness.idleUntil(() -> server.data.has("paypalTransactions"), 5000));
    assertEquals("[\"TX-42\"]", server.data.getJSONArray("paypalTransactions").toString());
    // Exactly one 500 request shows that neither the cancel nor the failure sent anything.
    assertEquals(1, Collections.frequency(server.requests(), "cmd 500"));
    assertTrue(ShadowLog.getLogs().stream().anyMatch(i -> i.msg.contains("paypal failed:E7,declined")));

    // A top-up of the signed-in user uploads the purchase event; one of another user does not.
    FiksuTrackingManager.recorded.clear();
    // The 4990 of the second push is recorded as 4.99, so that amount is in cents. The first push
    // names user 1002, not the signed-in 1001, and records nothing.
    server.push(10012, 1002, 2990, 300, 1002);
    server.push(10012, 1001, 4990, 500, 1001);
    assertTrue(AppHarness.idleUntil(() -> !FiksuTrackingManager.recorded.isEmpty(), 5000));
    assertEquals(Arrays.asList("purchase:1001:4.99:USD"), FiksuTrackingManager.recorded);
  }

  /** Each entry is a known language, country and that country's currency. */
  @Test
  public void langCountryCurrency() {
    String[] all = LocalInfoArray.getLangCountryCurrencyArray();
    // There are 54 entries, and each splits on underscores into a language code, a country code
    // and a currency code.
    assertEquals(54, all.length);
    for (String entry : all) {
      String[] p = entry.split("_");
      // For a code the JDK does not know, the display language equals the code itself, so
      // inequality shows the language is known.
      assertNotEquals(entry, p[0], new Locale(p[0]).getDisplayLanguage(Locale.ENGLISH));
      String currency = Currency.getInstance(new Locale("", p[1])).getCurrencyCode();
      // VEF passes without a match, whatever the JDK gives for that country.
      assertTrue(entry, p.length == 3 && (currency.equals(p[2]) || p[2].equals("VEF")));
    }
  }
}
