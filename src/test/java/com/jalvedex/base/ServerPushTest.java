/*
 * Logs in with a stored account, then has the server push one command of each kind and waits for
 * its effect in the app. The effects covered are toasts, the stored fact, a compressed wrapper
 * command, an app URL, a notification that is shown then cleared, and a tab badge. Every check
 * polls with AppHarness.idleUntil, because a push takes effect asynchronously after the server
 * sends it. The teardown quits the app so the next test starts its own.
 */
package com.jalvedex.base;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import com.jalvedex.Papaya;
import com.jalvedex.standin.StandInServer;
import com.jalvedex.testing.AppHarness;
import com.jalvedex.testing.ShadowSdkSandboxAuthority;
import com.jalvedex.testing.ShadowTabChild;
import com.jalvedex.utils.IOUtils;
import com.jalvedex.utils.util;
import com.jalvedex.view.TabBarContentView;
import com.jalvedex.view.TabItem;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Vector;
import java.util.zip.DeflaterOutputStream;

/** What the server pushes reaches its place in the app. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ShadowSdkSandboxAuthority.class, ShadowTabChild.class})
public class ServerPushTest {
  @After
  public void tearDown() {
    AppHarness.quit();
  }

  // Depth-first search of the view tree for the first TabBarContentView; returns null if there is
  // none.
  private static TabBarContentView findTabs(View v) {
    if (v instanceof TabBarContentView) return (TabBarContentView) v;
    // The instanceof test in the loop condition ends the loop at once for a leaf view.
    for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
      TabBarContentView t = findTabs(((ViewGroup) v).getChildAt(i));
      if (t != null) return t;
    }
    return null;
  }

  @Test
  public void pushesShowToastsStoreFactsAndUrlsNotifyAndSetBadges() throws Exception {
    // The stored account makes the launch log in without the login screen.
    LoginTest.storeAccount("alice@example.com", "secret1");
    StandInServer server = AppHarness.server();
    server.clearRequests();
    EntryActivity entry = AppHarness.launch().get();
    // cmd 82 comes last in the login sequence, so every push below is sent only after login has
    // finished.
    assertTrue(AppHarness.idleUntil(() -> server.requests().contains("cmd 82"), 10000));

    server.push(19, "Hello from 19");
    assertTrue(AppHarness.idleUntil(() -> "Hello from 19".equals(ShadowToast.getTextOfLatestToast()), 5000));
    // Command 99 takes an integer before the text, 0 here, and still shows the text as a toast.
    server.push(99, 0, "Hello from 99");
    assertTrue(AppHarness.idleUntil(() -> "Hello from 99".equals(ShadowToast.getTextOfLatestToast()), 5000));

    server.push(36, "Papayas have black seeds");
    assertTrue(AppHarness.idleUntil(() -> "Papayas have black seeds".equals(Papaya.papaya.funnyfact), 5000));
    // The fact is kept in funnyfact and also persisted to RMS_FACT as a one-element list.
    assertEquals(Arrays.asList("Papayas have black seeds"), IOUtils.loadPotpStorage(PapayaThread.RMS_FACT));

    // Command 1000 wraps another command. Its payload is a zlib-deflated dump of the inner command
    // 36 with its text, so the app must inflate and unpack it and run the inner command, changing
    // funnyfact as a plain 36 would.
    ByteArrayOutputStream zipped = new ByteArrayOutputStream();
    try (DeflaterOutputStream z = new DeflaterOutputStream(zipped)) {
      z.write(util.dumps(new Vector<Object>(Arrays.asList(36, "Zipped fact"))));
    }
    server.push(1000, 1, zipped.toByteArray());
    assertTrue(AppHarness.idleUntil(() -> "Zipped fact".equals(Papaya.papaya.funnyfact), 5000));

    // Command 602 maps app id 42 to a URL in Papaya.appUrlInfo.
    server.push(602, 42, "http://sdkhost.example/a/app42");
    assertTrue(AppHarness.idleUntil(() -> "http://sdkhost.example/a/app42".equals(Papaya.appUrlInfo.get(42)), 5000));

    // 63 shows a notice (enable_notification is 1 in the manifest); an empty one clears it
    NotificationManager nm = (NotificationManager) Papaya.getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);
    // The title is sent as UTF-8 bytes while the text is a string; the shown notification must
    // hold both as text in its extras.
    server.push(63, new Vector<Object>(Arrays.asList("New gifts".getBytes(StandardCharsets.UTF_8), 3,
        "You have 3 gifts", "static_gifts")));
    assertTrue(AppHarness.idleUntil(() -> shadowOf(nm).getAllNotifications().size() == 1, 5000));
    Notification n = shadowOf(nm).getAllNotifications().get(0);
    assertEquals("New gifts", n.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
    assertEquals("You have 3 gifts", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
    // An empty vector for 63 cancels the notice, leaving no notifications.
    server.push(63, new Vector<Object>());
    assertTrue(AppHarness.idleUntil(() -> shadowOf(nm).getAllNotifications().isEmpty(), 5000));

    // 322 sets the badges on the tab bar
    server.push(322, EntryActivity.TAB_CHAT, "3");
    // The push names the tab by TAB_CHAT, while the view is found by its index IDX_CHAT; the badge
    // only becomes visible once the push is handled.
    TabItem.BadgeView badge = findTabs(entry.getWindow().getDecorView()).getTabItem(EntryActivity.IDX_CHAT).getBadgeView();
    assertTrue(AppHarness.idleUntil(() -> badge.getVisibility() == View.VISIBLE, 5000));
    assertEquals("3", badge.getText().toString());
  }
}
