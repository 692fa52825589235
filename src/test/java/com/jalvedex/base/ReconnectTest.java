package com.jalvedex.base;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.content.DialogInterface;
import android.view.View;
import android.view.WindowManager;

import com.jalvedex.Papaya;
import com.jalvedex.standin.StandInServer;
import com.jalvedex.testing.AppHarness;
import com.jalvedex.testing.ShadowSdkSandboxAuthority;
import com.jalvedex.testing.ShadowTabChild;
import com.jalvedex.view.OverlayCustomDialog;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** A lost connection, the reconnect, the reconnect overlay and cmd 201. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ShadowSdkSandboxAuthority.class, ShadowTabChild.class})
public class ReconnectTest {
  // Filled from the connection thread and read by the test, so additions are synchronized.
  private final List<String> heard = new ArrayList<String>();

  private final PotpConnectionDelegate delegate = new PotpConnectionDelegate() {
    public void onConnectionEstablished() {
      synchronized (heard) {
        heard.add("established");
      }
    }

    public void onConnectionLost() {
      synchronized (heard) {
        heard.add("lost");
      }
    }
  };

  @After
  public void tearDown() {
    AppHarness.quit();
  }

  /** Waits until the client has logged in again and the delegate has heard lost, then established. */
  private void assertReconnectedAndLoggedIn(StandInServer server) {
    // Both conditions are needed: a login alone can come before the delegate has heard both
    // events.
    assertTrue(AppHarness.idleUntil(() -> server.requests().contains("cmd 0") && heard.size() == 2, 10000));
    assertEquals(Arrays.asList("lost", "established"), heard);
    assertEquals(2, Papaya.papaya.con.state());
    // Cleared so each step sees only its own events and requests.
    heard.clear();
    server.clearRequests();
  }

  /** The attached overlay dialog that shows message, or null. */
  private static OverlayCustomDialog overlay(String message) {
    // Overlays are added to the window manager itself, not to an activity.
    Object wm = Papaya.getApplicationContext().getSystemService(Context.WINDOW_SERVICE);
    for (View v : ((ShadowWindowManagerImpl) Shadow.extract(wm)).getViews()) {
      // A dialog with no parent is no longer attached and is skipped.
      if (v instanceof OverlayCustomDialog && v.getParent() != null
          && message.equals(((OverlayCustomDialog) v).getMessageView().getText().toString())) {
        return (OverlayCustomDialog) v;
      }
    }
    return null;
  }

  @Test
  public void lostConnectionIsHeardThenReconnectedOrAskedAbout() throws Exception {
    LoginTest.storeAccount("alice@example.com", "secret1");
    StandInServer server = LoginTest.launch();
    assertTrue(AppHarness.idleUntil(() -> server.requests().contains("cmd 82"), 10000));
    Papaya.papaya.addConnectionDelegate(delegate);
    server.clearRequests();
    // Robolectric's default network has no type name, on which the overlay's network check fails
    ConnectivityManager cm = (ConnectivityManager) Papaya.getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
    shadowOf(cm).setActiveNetworkInfo(null);

    // cmd 201 moves the client to the host it names
    server.push(201, PapayaConfig.DEFAULT_HOST);
    assertReconnectedAndLoggedIn(server);

    // lost 5 s or more after connecting: the thread reconnects and logs in again
    Papaya.papaya.con.connected_time -= 5000;
    server.dropClients();
    assertReconnectedAndLoggedIn(server);

    // lost sooner: the reconnect overlay asks, and the thread waits
    server.dropClients();
    String tryAgain = Papaya.getString("base_tryconnect");
    // The connection thread is paused while the overlay asks.
    assertTrue(AppHarness.idleUntil(() -> overlay(tryAgain) != null && Papaya.papaya.paused, 10000));
    // Only "lost" so far: nothing reconnects until the user answers.
    assertEquals(Arrays.asList("lost"), heard);
    heard.clear();

    // Yes resumes: once 5 s have passed since that connection, the thread reconnects
    Papaya.papaya.con.connected_time -= 5000;
    OverlayCustomDialog dlg = overlay(tryAgain);
    assertTrue(AppHarness.idleUntil(() -> dlg.getVisibility() == View.VISIBLE, 5000)); // laid out again, still a toast window
    assertEquals(WindowManager.LayoutParams.TYPE_TOAST, ((WindowManager.LayoutParams) dlg.getLayoutParams()).type);
    assertNotNull(dlg.getButton(DialogInterface.BUTTON1));
    dlg.getButton(DialogInterface.BUTTON1).performClick();
    // The helper expects lost, then established, in one list.
    heard.add("lost"); // already heard above
    assertReconnectedAndLoggedIn(server);
  }
}
