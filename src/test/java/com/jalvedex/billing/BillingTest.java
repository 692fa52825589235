/*
 * Checks that PPYBillingManager follows the logged-in session. Logging in as user 1002 creates a
 * billing manager for that user with an empty purchases table. A 502 push fills its items.
 * AppHarness.quit in finally clears the static instance, which is checked after the try.
 */
package com.jalvedex.billing;

import static org.junit.Assert.*;

import android.database.DatabaseUtils;

import com.jalvedex.payment.PaymentTest;
import com.jalvedex.standin.StandInServer;
import com.jalvedex.testing.*;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ShadowSdkSandboxAuthority.class, ShadowTabChild.class})
public class BillingTest {

  /** Login opens the user's purchase db, with nothing bought; 502 sets the items; quit ends billing. */
  @Test
  public void billingFollowsSession() throws Exception {
    try {
      StandInServer server = PaymentTest.launchAs("bob@example.com", "secret2", 1002);
      PPYBillingManager billing = PPYBillingManager.getBilling();
      assertEquals(1002, billing.userID);
      assertEquals(0, DatabaseUtils.queryNumEntries(billing.purchaseDB, "purchases"));
      // The pushed product id and number arrive as the items list, in push order.
      server.push(502, "coins_100", 99);
      assertTrue(AppHarness.idleUntil(() -> !billing.items.isEmpty(), 5000));
      assertEquals(Arrays.asList("coins_100", 99), billing.items);
    } finally {
      AppHarness.quit();
    }
    // Checked after finally, so it only passes once quit has ended billing.
    assertNull(PPYBillingManager.getBilling());
  }
}
