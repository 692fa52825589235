/*
 * Robolectric test of AccountManagerWrapper2x over the shadow account manager, and of the report
 * AppManager sends after login. A handler for the report command is registered before launch, so
 * the message is kept whenever it arrives. Two accounts of different types are added, a login is
 * stored and the app launched, and tearDown quits the app after every test. The test then checks
 * the wrapper's listing and type filter, and the order in which commands 0, 112 and the report
 * reach the server.
 */
package com.jalvedex.service;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;

import com.jalvedex.Papaya;
import com.jalvedex.base.StartAndQuitTest;
import com.jalvedex.standin.StandInServer;
import com.jalvedex.testing.AppHarness;
import com.jalvedex.testing.ShadowSdkSandboxAuthority;
import com.jalvedex.testing.ShadowTabChild;
import com.jalvedex.testing.ShadowTabGroup;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.List;
import java.util.Vector;
import java.util.concurrent.atomic.AtomicReference;

/** AccountManagerWrapper2x, and AppManager's report after login. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ShadowSdkSandboxAuthority.class, ShadowTabChild.class, ShadowTabGroup.class})
public class ServiceTest {
  @After
  public void tearDown() {
    AppHarness.quit();
  }

  @Test
  @SuppressWarnings("unchecked")
  public void accountsAndReportAfterLogin() throws Exception {
    StandInServer server = AppHarness.server();
    AtomicReference<Vector<Object>> report = new AtomicReference<>();
    // The handler keeps the report message so the wait below can poll for it.
    server.on(AppManager.CMD_REPORT, (client, msg) -> report.set(msg));
    server.clearRequests();
    AccountManager am = AccountManager.get(RuntimeEnvironment.getApplication());
    shadowOf(am).addAccount(new Account("bea@example.com", "com.example"));
    shadowOf(am).addAccount(new Account("bea", "com.example.chat"));
    StartAndQuitTest.storeLogin();
    AppHarness.launch();

    AccountManagerWrapper2x wrapper = new AccountManagerWrapper2x();
    assertEquals(2, wrapper.listAccounts().length);
    AppAccount[] chat = wrapper.listAccountsByType("com.example.chat");
    assertEquals("bea", chat[0].name);
    assertEquals(1, chat.length);
    // An unknown type gives an empty array, not null.
    assertEquals(0, wrapper.listAccountsByType("com.example.none").length);

    assertTrue(AppHarness.idleUntil(() -> report.get() != null, 10000));
    assertTrue(Papaya.getSession().isLoggedIn());
    List<String> requests = server.requests();
    // indexOf gives the first occurrence, or -1 when absent; the report must come after command
    // 112, which comes after command 0.
    assertTrue(requests.indexOf("cmd 0") < requests.indexOf("cmd 112"));
    assertTrue(requests.indexOf("cmd 112") < requests.indexOf("cmd " + AppManager.CMD_REPORT));
    // Element 1 of the report is the list of installed packages, which includes the app's own.
    assertTrue(((List<Object>) report.get().get(1)).contains("com.jalvedex")); // installed packages
  }
}
