/*
 * Exercises vConnector against the harness server with no app around it. A connect moves the state
 * from 0 to 2, a login vector is sent, and replies are polled and decoded with util.loads. The
 * delegate records each state change as "old>new" into a list that is locked on every read and
 * write. Dropping the server's clients must bring every connection back to 0, and a failed connect
 * must leave the connector unchanged.
 */
package com.jalvedex.net;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.jalvedex.base.PapayaConfig;
import com.jalvedex.base.PapayaThread;
import com.jalvedex.testing.AppHarness;
import com.jalvedex.testing.ShadowSdkSandboxAuthority;
import com.jalvedex.testing.ShadowTabChild;
import com.jalvedex.utils.util;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Vector;

/** The socket connection and the login answers, without the app around them. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ShadowSdkSandboxAuthority.class, ShadowTabChild.class}) // the app tests' sandbox, which owns the server
public class ConnectorTest {
  private final List<String> changes = new ArrayList<String>();
  private final vConnector.Delegate delegate = (o, n) -> {
    synchronized (changes) {
      changes.add(o + ">" + n);
    }
  };

  // Polls recv up to 250 times, 20 ms apart, which is about 5 seconds, because recv returns null
  // while nothing has arrived. The bytes are then decoded into a Vector, and the test fails if
  // none come.
  private static Vector<?> next(vConnector con) throws Exception {
    for (int i = 0; i < 250; i++) {
      byte[] b = con.recv();
      if (b != null) return (Vector<?>) util.loads(b);
      Thread.sleep(20);
    }
    throw new AssertionError("no message");
  }

  // Builds the login message used by both tests; only phone and password vary, and the password
  // goes as UTF-8 bytes.
  private static List<Object> login(String phone, String pass) {
    return new Vector<Object>(Arrays.asList(0, 6, 144, phone, pass.getBytes(StandardCharsets.UTF_8), -1,
        "market", 320, "en", 470));
  }

  @Test
  public void connectsLogsInAndHearsTheServerClose() throws Exception {
    AppHarness.server();
    vConnector con = vConnector.getConnecter(0, delegate);
    assertEquals(0, con.state());
    con.connect(PapayaConfig.DEFAULT_HOST, PapayaThread.serverport);
    assertEquals(2, con.state());
    assertTrue(con.connected_time > 0);

    con.send(login("alice@example.com", "secret1"));
    Vector<?> reply = next(con);
    assertEquals(0, reply.get(0));
    assertTrue(reply.get(1) instanceof String);
    assertEquals(Arrays.asList("Alice", 1001), Arrays.asList(reply.get(3), reply.get(9)));
    Vector<?> contacts = next(con);
    assertEquals(2, contacts.get(0));
    List<?> updates = (List<?>) contacts.get(3);
    assertEquals(Arrays.asList(1002, 1003), Arrays.asList(updates.get(1), updates.get(4)));
    assertEquals("Bob", ((HashMap<?, ?>) updates.get(2)).get(1));
    assertEquals(13, next(con).get(0));

    // A second connection with a null delegate, so its state changes never reach the list.
    vConnector wrong = vConnector.getConnecter(0, null);
    wrong.connect(PapayaConfig.DEFAULT_HOST, PapayaThread.serverport);
    wrong.send(login("alice@example.com", "nope"));
    Vector<?> fail = next(wrong);
    assertEquals(Arrays.asList(0, 1), fail.subList(0, 2));
    assertTrue(fail.get(2) instanceof String);

    AppHarness.server().dropClients();
    // Waits up to about 5 seconds, stopping once the two states add up to 0.
    for (int i = 0; i < 250 && con.state() + wrong.state() != 0; i++) Thread.sleep(20);
    assertEquals(0, con.state());
    assertEquals(0, wrong.state());
    synchronized (changes) {
      // Only con reported, and only its two changes: the connect and the drop.
      assertEquals(Arrays.asList("0>2", "2>0"), changes);
    }
    assertNull(con.recv());
    con.close(); // closing again tells nothing new
    synchronized (changes) {
      assertEquals(2, changes.size());
    }
  }

  @Test
  public void failedConnectLeavesStateZeroAndTellsNothing() {
    vConnector con = vConnector.getConnecter(0, delegate);
    // The unresolvable host makes connect fail without throwing. The state never changes, so the
    // delegate is never called and connected_time stays 0.
    con.connect("unknown.example", PapayaThread.serverport);
    assertEquals(0, con.state());
    assertEquals(0, con.connected_time);
    con.send(new Vector<Object>(Arrays.asList(77))); // dropped, not thrown
    assertTrue(changes.isEmpty());
  }
}
