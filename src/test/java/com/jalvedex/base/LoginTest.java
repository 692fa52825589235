package com.jalvedex.base;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.jalvedex.Papaya;
import com.jalvedex.login.LoginWebActivity;
import com.jalvedex.standin.StandInServer;
import com.jalvedex.testing.AppHarness;
import com.jalvedex.testing.ShadowSdkSandboxAuthority;
import com.jalvedex.testing.ShadowTabChild;
import com.jalvedex.utils.IOUtils;
import com.jalvedex.utils.util;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;
import java.util.Vector;

/** Connect and log in, through the app's own start. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ShadowSdkSandboxAuthority.class, ShadowTabChild.class})
public class LoginTest {
  /**
   * Stores a record before the app starts. It goes to this test's application directly: until
   * Papaya.initialize runs, util would still use the application of an earlier test.
   */
  static void store(String name, Object... values) throws Exception {
    // Mode 0 is private; it overwrites any earlier record of that name.
    try (OutputStream out = RuntimeEnvironment.getApplication().openFileOutput(name, 0)) {
      out.write(util.dumps(new Vector<Object>(Arrays.asList(values))));
    }
  }

  /** Stores an account as the login screen would, so the app logs in with it at start. */
  static void storeAccount(String phone, String pass) throws Exception {
    // The same layout as the login record: phone as a string, password as UTF-8 bytes.
    store(PapayaThread.RMS_LOGIN, phone, pass.getBytes(StandardCharsets.UTF_8));
  }

  /** Starts the app and waits until it is connected and has sent its login (or opened LoginWebActivity). */
  static StandInServer launch() {
    StandInServer server = AppHarness.server();
    server.clearRequests();
    AppHarness.launch();
    return server;
  }

  /** The next LoginWebActivity start, waited for. */
  static Intent nextLoginScreen() {
    // A one-element array, so the lambda can hand the intent out.
    Intent[] found = new Intent[1];
    AppHarness.idleUntil(() -> {
      Intent i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
      // Other activity starts are consumed and skipped until a LoginWebActivity start turns up.
      while (i != null && !LoginWebActivity.class.getName().equals(i.getComponent().getClassName())) {
        i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
      }
      found[0] = i;
      return i != null;
    }, 10000);
    assertNotNull("LoginWebActivity did not open", found[0]);
    return found[0];
  }

  @After
  public void tearDown() {
    // Quit after every test, so the next one starts the app anew.
    AppHarness.quit();
  }

  @Test
  public void storedAccountLogsInSendsTheLoginCommandsAndSavesTheLogin() throws Exception {
    // a fresh registration record (name, phone, password); the login is saved only once it succeeds
    store(PapayaThread.RMS_REGISTER, "Ali", "alice@example.com", "secret1".getBytes(StandardCharsets.UTF_8));
    StandInServer server = launch();
    assertTrue(AppHarness.idleUntil(() -> server.requests().contains("cmd 82"), 10000));

    Session session = Papaya.getSession();
    assertTrue(session.isLoggedIn());
    assertEquals("Alice", session.getDispname());
    assertEquals(1001, session.getUserID());
    assertEquals(2, Papaya.papaya.con.state());
    List<String> r = server.requests();
    int login = r.indexOf("cmd 0");
    // Login (cmd 0) comes first, then 77, 112, 300 and 82 in that order. The message lists every
    // request on failure.
    assertTrue(r.toString(), login >= 0 && login < r.indexOf("cmd 77") && r.indexOf("cmd 77") < r.indexOf("cmd 112")
        && r.indexOf("cmd 112") < r.indexOf("cmd 300") && r.indexOf("cmd 300") < r.indexOf("cmd 82"));
    // The user ID the server returned is stored as well.
    assertEquals(1001, IOUtils.loadPotpStorage("papayauserid"));
    assertEquals("alice@example.com", ((List<?>) IOUtils.loadPotpStorage(PapayaThread.RMS_LOGIN)).get(0));
  }

  @Test
  public void failedLoginOpensTheLoginScreenWithTheReasonAndWipesTheRecords() throws Exception {
    storeAccount("alice@example.com", "wrong");
    store(PapayaThread.RMS_FACT, "a fact");
    StandInServer server = launch();
    Intent screen = nextLoginScreen(); // the stand-in answers a wrong password with code 1
    assertEquals(Papaya.getString("base_failreason1"), screen.getStringExtra("error"));
    assertFalse(Papaya.getSession().isLoggedIn());
    assertFalse(util.exist(PapayaThread.RMS_LOGIN));
    assertFalse(util.exist(PapayaThread.RMS_FACT));

    // Indexed by failure code. Code 1 is checked above, so its slot is null. Code 3 shows the
    // server's own text.
    String[] reasons = {Papaya.getString("base_failreason"), null, Papaya.getString("base_failreason2"),
        "Account suspended"};
    // Each push is a cmd 0 answer with that code. Every one must open the login screen again.
    for (int code : new int[] {0, 2, 3}) {
      server.push(0, code, "Account suspended");
      assertEquals(reasons[code], nextLoginScreen().getStringExtra("error"));
    }
  }

  @Test
  public void withNoStoredAccountTheLoginScreenOpens() {
    StandInServer server = launch();
    Intent screen = nextLoginScreen();
    assertNull(screen.getStringExtra("error"));
    // With no stored account no login command is sent.
    assertFalse(server.requests().contains("cmd 0"));
  }
}
