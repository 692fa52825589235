package com.jalvedex.facebook;

import static org.junit.Assert.*;

import com.jalvedex.Papaya;
import com.jalvedex.standin.StandInServer;
import com.jalvedex.testing.*;

import java.util.List;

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
    // Set before launch, so the start finds a session and no saved account.
    FacebookWrapper.setSession("fb-token-carol");
    try {
      StandInServer server = AppHarness.server();
      server.clearRequests();
      AppHarness.launch();
      // Sign-in takes a round trip with the server, hence the 10 s wait.
      assertTrue(AppHarness.idleUntil(() -> Papaya.getSession().getUserID() == 1003, 10000));
      List<String> sent = server.requests();
      // The token sign-in has to go out before the login command.
      assertTrue(sent.contains("cmd 10001") && sent.indexOf("cmd 10001") < sent.indexOf("cmd 0"));
      Papaya.getSession().logout();
      assertFalse(FacebookWrapper.isSessionValid());
      assertNull(FacebookWrapper.getAccessToken());
    } finally {
      // The session is static, so it is cleared even when an assertion fails.
      FacebookWrapper.logout();
      AppHarness.quit();
    }
  }
}
