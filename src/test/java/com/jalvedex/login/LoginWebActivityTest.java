/*
 * Drives the login screen end to end under Robolectric. The harness server and app start, the
 * login intent is caught among the started activities, and the page URL and the script it serves
 * are checked. A second screen built with an "error" extra shows how the message rides on the URL.
 * The page's JavaScript interface then signs in, both screens must close, and the session picks up
 * the account.
 */
package com.jalvedex.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.jalvedex.Papaya;
import com.jalvedex.testing.AppHarness;
import com.jalvedex.testing.ShadowSdkSandboxAuthority;
import com.jalvedex.testing.ShadowTabChild;

import java.io.InputStream;
import java.net.URL;
import java.util.Scanner;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ShadowSdkSandboxAuthority.class, ShadowTabChild.class})
public class LoginWebActivityTest {
  // Runs after each test so the app started through AppHarness does not carry into the next one.
  @After
  public void tearDown() {
    AppHarness.quit();
  }

  @Test
  public void loginPageSignsInAndCloses() throws Exception {
    AppHarness.server();
    AppHarness.launch();
    // With no stored account the session opens the login page.
    Intent[] started = new Intent[1];
    // getNextStartedActivity consumes each intent, so other started activities are skipped and
    // only the login intent is kept. The one-element array lets the lambda store it, and the wait
    // gives up after 8000.
    assertTrue(AppHarness.idleUntil(() -> {
      Intent i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
      if (i != null && LoginWebActivity.class.getName().equals(i.getComponent().getClassName())) started[0] = i;
      return started[0] != null;
    }, 8000));
    LoginWebActivity login = Robolectric.buildActivity(LoginWebActivity.class, started[0]).setup().get();
    String url = shadowOf(login.getController().getWebView()).getLastLoadedUrl();
    assertEquals("http://sdkhost.example/a/static_login", url);
    // The \A delimiter reads the whole page as one token, which shows the served page calls the
    // login function that the interface exposes.
    try (InputStream in = new URL(url).openStream()) {
      assertTrue(new Scanner(in).useDelimiter("\\A").next().contains("_papaya_login.login("));
    }

    // The "error" extra goes to the page.
    LoginWebActivity failed = Robolectric.buildActivity(LoginWebActivity.class,
        new Intent().putExtra("error", "Wrong password")).setup().get();
    // The space in the message is form-encoded as '+'.
    assertEquals("http://sdkhost.example/a/static_login?error=Wrong+password",
        shadowOf(failed.getController().getWebView()).getLastLoadedUrl());

    // The page's script signs in; once logged in, every login page closes.
    ((LoginWebActivity.LoginScript) shadowOf(login.getController().getWebView()).getJavascriptInterface("_papaya_login"))
        .login("alice@example.com", "secret1");
    assertTrue(AppHarness.idleUntil(() -> login.isFinishing() && failed.isFinishing(), 8000));
    assertEquals("alice@example.com", Papaya.getSession().getPhone());
    assertEquals(1001, Papaya.getSession().getUserID());
  }
}
