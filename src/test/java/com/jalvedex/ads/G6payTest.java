/*
 * Checks that G6payWrapper.initialize sends its install-confirm request only when the manifest
 * metadata has both an app id and a non-empty secret.
 */
package com.jalvedex.ads;

import static org.junit.Assert.*;

import android.content.Context;
import android.os.Bundle;

import com.jalvedex.base.PapayaConfig;
import com.jalvedex.testing.AppHarness;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class G6payTest {

  /**
   * Each request shows up as a logged failure, so counting log lines for app id 42 counts the
   * requests made.
   */
  private static long pings() {
    return ShadowLog.getLogs().stream().filter(i -> i.msg.contains("www.g6pay.com/api/installconfirm?")
        && i.msg.contains("app_id=42") && i.msg.contains("failed")).count();
  }

  /** Only an app id with a secret pings; the outside host does not resolve, and that is logged. */
  @Test
  public void pingsOnlyWithAppIdAndSecret() throws Exception {
    Context app = RuntimeEnvironment.getApplication();
    Bundle saved = PapayaConfig.MANIFEST_METADATA;
    try {
      // Swaps in a bundle of its own; the finally block puts the original back for other tests.
      PapayaConfig.MANIFEST_METADATA = new Bundle();
      PapayaConfig.MANIFEST_METADATA.putString("g6pay_secret", "s3cret");
      G6payWrapper.initialize(app); // no app id
      PapayaConfig.MANIFEST_METADATA.putInt("g6pay_appid", 42);
      PapayaConfig.MANIFEST_METADATA.putString("g6pay_secret", "");
      G6payWrapper.initialize(app); // no secret
      PapayaConfig.MANIFEST_METADATA.putString("g6pay_secret", "s3cret");
      G6payWrapper.initialize(app);
      assertTrue(AppHarness.idleUntil(() -> pings() > 0, 5000));
      // Waits a little longer so a late second request would still be counted before the count is
      // checked.
      Thread.sleep(300);
      assertEquals(1L, pings());
    } finally {
      PapayaConfig.MANIFEST_METADATA = saved;
    }
  }
}
