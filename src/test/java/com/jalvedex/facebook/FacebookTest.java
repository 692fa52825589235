package com.jalvedex.facebook;

import static org.junit.Assert.*;

import com.jalvedex.Papaya;
import com.jalvedex.standin.StandInServer;
import com.jalvedex.testing.*;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ShadowSdkSandboxAuthority.class, ShadowTabChild.class})
public class FacebookTest {

  /**
   * With a session and no saved account, the app signs in with the token (10001), and the server's
   * answer logs it in; logout ends the session.
   */
  @Test
  public void signsInWithFacebookSession() throws Exception {
    FacebookWrapper.setSession("fb-token-carol");
    try {
      StandInServer server = AppHarness.server();
      server.clearRequests();
      AppHarness.launch();
      assertTrue(AppHarness.idleUntil(() -> Papaya.getSession().getUserID() == 1003, 10000));
      assertEquals("cmd 10001", server.requests().get(server.requests().indexOf("cmd 0") - 1));
      Papaya.getSession().logout();
      assertFalse(FacebookWrapper.isSessionValid());
      assertNull(FacebookWrapper.getAccessToken());
    } finally {
      FacebookWrapper.logout();
      AppHarness.quit();
    }
  }
}
