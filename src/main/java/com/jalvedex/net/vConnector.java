package com.jalvedex.net;

import com.jalvedex.utils.LangUtils;
import com.jalvedex.utils.LogUtils;
import com.jalvedex.utils.util;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.List;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * The app's socket connection to its server. Messages are util.dumps bytes, each sent as one
 * frame: a 4-byte big-endian length, then the bytes. A reader thread queues the frames that
 * arrive, so recv() never blocks. State 0 is disconnected, 2 connected; each change is told to
 * the delegate, also when the server closes the connection.
 */
public class vConnector {
  public static final int DISCONNECTED = 0;
  public static final int CONNECTED = 2;
  /**
   * In milliseconds, so 15 s. connect() blocks its caller for up to this long.
   */
  private static final int CONNECT_TIMEOUT = 15000;

  /** Hears each state change of a connector. */
  public static interface Delegate {
    void onConnectionStateUpdated(int oldState, int newState);
  }

  /** When the connection was made, in System.currentTimeMillis() time; 0 before. */
  public volatile long connected_time;

  private final Delegate delegate;
  private final ConcurrentLinkedQueue<byte[]> received = new ConcurrentLinkedQueue<byte[]>();
  private int state = DISCONNECTED;
  private Socket socket;
  private OutputStream out;

  private vConnector(Delegate delegate) {
    this.delegate = delegate;
  }

  /** A new, unconnected connector; type 0, a TCP socket, is the only kind. */
  public static vConnector getConnecter(int type, Delegate delegate) {
    return new vConnector(delegate);
  }

  public synchronized int state() {
    return state;
  }

  /** Connects and starts reading; on failure the state stays 0. */
  public void connect(String host, int port) {
    try {
      final Socket s = new Socket();
      s.connect(new InetSocketAddress(host, port), CONNECT_TIMEOUT);
      // socket and out change together under the lock, so send() and close() never see one without
      // the other.
      synchronized (this) {
        socket = s;
        out = s.getOutputStream();
        connected_time = System.currentTimeMillis();
      }
      Thread reader = new Thread("vConnector-reader") {
        public void run() {
          // The reader keeps its own socket, s. Once close() clears the fields, a later connect's
          // socket is not touched by this thread.
          read(s);
        }
      };
      // As a daemon thread, the reader never keeps the process alive by itself.
      reader.setDaemon(true);
      // The state becomes CONNECTED before the reader starts. If the server closes at once, the
      // delegate hears 0→2 before 2→0, never the reverse.
      setState(CONNECTED);
      reader.start();
    } catch (IOException e) {
      LogUtils.w("Failed to connect to %s:%d: %s", host, port, e);
    }
  }

  private void read(Socket s) {
    try {
      InputStream in = s.getInputStream();
      byte[] frame;
      while ((frame = readFrame(in)) != null) received.add(frame);
    } catch (IOException e) {
      // A close() made here makes the blocked read throw with the socket already closed. Only an
      // unexpected loss is logged.
      if (!s.isClosed()) LogUtils.w("connection lost: %s", e);
    }
    // The reader always ends here, both at end of stream and on error.
    close();
  }

  /** The next message that arrived, or null when none is waiting. */
  public byte[] recv() {
    // Frames come out in the order they arrived.
    return received.poll();
  }

  /** Sends list as one message; dropped when not connected, and a failed write closes. */
  public void send(List list) {
    byte[] data = util.dumps(list);
    OutputStream o;
    synchronized (this) {
      // The write happens outside this lock, so a slow write never blocks state() or close().
      o = out;
    }
    if (o == null) {
      LogUtils.w("not connected, dropped cmd %s", LangUtils.sget(list, 0));
      return;
    }
    try {
      // Locking the stream keeps two concurrent sends from mixing the length and body of their
      // frames.
      synchronized (o) {
        writeFrame(o, data);
      }
    } catch (IOException e) {
      LogUtils.w("Failed to send: %s", e);
      close();
    }
  }

  public void close() {
    Socket s;
    synchronized (this) {
      // Only the caller that still finds a socket closes it and reports DISCONNECTED. Repeated
      // closes from the reader, a failed send and the app report once.
      s = socket;
      socket = null;
      out = null;
    }
    if (s != null) {
      try {
        s.close();
      } catch (IOException ignore) {
      }
      setState(DISCONNECTED);
    }
  }

  private void setState(int newState) {
    int old;
    synchronized (this) {
      old = state;
      state = newState;
    }
    // The delegate is called outside the lock, so it may call back into this connector. A state
    // set to its own value is not reported.
    if (old != newState && delegate != null) delegate.onConnectionStateUpdated(old, newState);
  }

  /** Writes data as one frame: its length as a 4-byte big-endian int, then the bytes. */
  public static void writeFrame(OutputStream out, byte[] data) throws IOException {
    int n = data.length;
    // Big-endian: a length of 300 is written as 00 00 01 2C.
    out.write(new byte[] {(byte) (n >>> 24), (byte) (n >>> 16), (byte) (n >>> 8), (byte) n});
    out.write(data);
    out.flush();
  }

  /** Reads one frame that writeFrame wrote; null when the stream ends before a frame. */
  public static byte[] readFrame(InputStream in) throws IOException {
    // The first byte is read on its own, so an end between frames returns null. An end inside a
    // frame throws EOFException from DataInputStream.
    int first = in.read();
    if (first < 0) return null;
    DataInputStream din = new DataInputStream(in);
    // The bytes 00 00 01 2C give 300. A first byte of 0x80 or more makes n negative.
    int n = (first << 24) | (din.readUnsignedByte() << 16) | din.readUnsignedShort();
    if (n < 0) throw new IOException("bad frame length " + n);
    byte[] data = new byte[n];
    din.readFully(data);
    return data;
  }
}
