package com.jalvedex.chat;

import com.jalvedex.net.vConnector;
import com.jalvedex.utils.util;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Vector;

/** A second user on the stand-in server: a bare socket that logs in, sends commands and keeps what it gets. */
class Peer implements AutoCloseable {
  final List<Vector<Object>> got = Collections.synchronizedList(new ArrayList<Vector<Object>>());
  private final Socket socket;
  private final OutputStream out;

  Peer(String phone, String password) throws Exception {
    socket = new Socket("127.0.0.1", 1237);
    out = socket.getOutputStream();
    final InputStream in = socket.getInputStream();
    // Stops when readFrame returns null or throws, for example once the socket closes. Errors are
    // swallowed.
    Thread t = new Thread(() -> {
      try {
        byte[] f;
        while ((f = vConnector.readFrame(in)) != null) {
          @SuppressWarnings("unchecked") Vector<Object> v = (Vector<Object>) util.loads(f);
          got.add(v);
        }
      } catch (Exception ignore) {
      }
    });
    // Daemon, so a blocked read can't keep the test JVM alive.
    t.setDaemon(true);
    t.start();
    send(0, 6, 144, phone, password.getBytes("UTF-8"), -1, "market", 320, "en", 470);
    // The result is ignored, so a login with no answer within 5 s still returns a Peer.
    await(0);
  }

  void send(Object... msg) throws Exception {
    Vector<Object> v = new Vector<Object>();
    Collections.addAll(v, msg);
    // Holds the lock so frames sent from several threads don't interleave on the socket.
    synchronized (out) {
      vConnector.writeFrame(out, util.dumps(v));
    }
  }

  /** The first command numbered cmd that arrived (waiting up to 5 s), or null. */
  Vector<Object> await(int cmd) throws Exception {
    return await(cmd, "");
  }

  /** The first command numbered cmd whose text holds part (waiting up to 5 s), or null. */
  Vector<Object> await(int cmd, String part) throws Exception {
    // 250 rounds of 20 ms make the 5 s wait.
    for (int i = 0; i < 250; i++) {
      // A synchronized list must be locked by hand while it is iterated.
      synchronized (got) {
        // Matches stay in got, so a later call can return the same message. An empty part matches
        // any text.
        for (Vector<Object> v : got) if ((Integer) v.get(0) == cmd && v.toString().contains(part)) return v;
      }
      Thread.sleep(20);
    }
    return null;
  }

  @Override
  public void close() throws Exception {
    socket.close();
  }
}
