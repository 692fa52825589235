/*
 * Stand-in for the app's own server (socket on 1237, web host on 80). It is not the real server:
 * it answers the client's requests from stubs/standin-data.json and the request, encoding with the
 * app's own util.dumps/loads and framing with vConnector, so both ends share one format.
 */
package com.jalvedex.standin;

import com.jalvedex.net.vConnector;
import com.jalvedex.utils.LogUtils;
import com.jalvedex.utils.util;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;

public class StandInServer {
  public static final int SOCKET_PORT = 1237;
  public static final int WEB_PORT = 80;

  /** Handles one command that a client sent. */
  public interface Command {
    void handle(Client client, Vector<Object> msg) throws Exception;
  }

  /**
   * Answers one page or API name under /a/, or null for 404, as a name that no page claims gets.
   * The body's first characters pick the content type; an image (JPEG, PNG or BMP) is a body whose
   * characters are its bytes (ISO-8859-1).
   */
  public interface Page {
    String handle(Map<String, String> params) throws Exception;
  }

  private static StandInServer instance;

  public final JSONObject data;
  private final Map<Integer, Command> commands = new HashMap<Integer, Command>();
  private final Map<String, Page> pages = new HashMap<String, Page>();
  private final List<Command> closeHandlers = new ArrayList<Command>();
  private final List<Client> clients = new ArrayList<Client>();
  private final List<String> requests = new ArrayList<String>();
  private ServerSocket serverSocket;
  private HttpServer web;

  private StandInServer(JSONObject data) {
    this.data = data;
  }

  /** Starts the server once per process; later calls return the running one. */
  public static synchronized StandInServer start() throws Exception {
    if (instance == null) {
      // A server left by another class loader (another Robolectric sandbox) holds the ports: stop it first.
      Object other = System.getProperties().get(StandInServer.class.getName());
      if (other instanceof Runnable) ((Runnable) other).run();
      StandInServer s = new StandInServer(new JSONObject(new String(
          Files.readAllBytes(new File("stubs/standin-data.json").toPath()), StandardCharsets.UTF_8)));
      CoreCommands.register(s);
      ChatCommands.register(s);
      WebPages.register(s);
      PaymentPages.register(s);
      GameCommands.register(s);
      OfferApi.register(s);
      s.listen();
      instance = s;
      System.getProperties().put(StandInServer.class.getName(), (Runnable) s::stop);
    }
    return instance;
  }

  public static StandInServer get() {
    return instance;
  }

  public void on(int cmd, Command c) {
    commands.put(cmd, c);
  }

  public void page(String name, Page p) {
    pages.put(name, p);
  }

  /** Runs when a client's connection closes, after it has left clients(); msg is null. */
  public void onClose(Command c) {
    closeHandlers.add(c);
  }

  /** Sends a command to every connected client. */
  public void push(Object... msg) {
    for (Client c : clients()) c.send(msg);
  }

  public synchronized List<Client> clients() {
    return new ArrayList<Client>(clients);
  }

  /** The commands and page names received so far, as "cmd N" or "page NAME", oldest first. */
  public synchronized List<String> requests() {
    return new ArrayList<String>(requests);
  }

  public synchronized void clearRequests() {
    requests.clear();
  }

  /** Closes every client connection, as a server restart would. */
  public void dropClients() {
    for (Client c : clients()) c.close();
  }

  private synchronized void log(String r) {
    requests.add(r);
  }

  private void listen() throws Exception {
    InetAddress lo = InetAddress.getByName("127.0.0.1");
    serverSocket = new ServerSocket();
    serverSocket.setReuseAddress(true);
    serverSocket.bind(new InetSocketAddress(lo, SOCKET_PORT));
    Thread accept = new Thread("standin-accept") {
      public void run() {
        while (!serverSocket.isClosed()) {
          try {
            Client c = new Client(serverSocket.accept());
            synchronized (StandInServer.this) {
              clients.add(c);
            }
            c.start();
          } catch (Exception e) {
            if (!serverSocket.isClosed()) LogUtils.w(e, "stand-in accept failed");
          }
        }
      }
    };
    accept.setDaemon(true);
    accept.start();

    web = HttpServer.create(new InetSocketAddress(lo, WEB_PORT), 16);
    web.createContext("/a/", this::serve);
    web.start();
  }

  private void serve(HttpExchange ex) {
    try {
      String name = ex.getRequestURI().getPath().substring(3);
      Map<String, String> params = parse(ex.getRequestURI().getRawQuery());
      InputStream in = ex.getRequestBody();
      ByteArrayOutputStream body = new ByteArrayOutputStream();
      byte[] buf = new byte[4096];
      for (int n; (n = in.read(buf)) > 0; ) body.write(buf, 0, n);
      params.putAll(parse(body.toString("UTF-8")));
      log("page " + name);
      Page p = pages.get(name);
      String answer = p == null ? null : p.handle(params);
      String image = answer == null ? null : answer.startsWith("\u00FF\u00D8") ? "jpeg"
          : answer.startsWith("\u0089PNG") ? "png" : answer.startsWith("BM") ? "bmp" : null;
      byte[] out = answer == null ? new byte[0]
          : answer.getBytes(image != null ? StandardCharsets.ISO_8859_1 : StandardCharsets.UTF_8);
      String type = answer == null || answer.isEmpty() ? "text/plain"
          : image != null ? "image/" + image
          : answer.startsWith("<?xml") ? "text/xml"
          : answer.charAt(0) == '{' || answer.charAt(0) == '[' ? "application/json" : "text/html";
      ex.getResponseHeaders().set("Content-Type", image != null ? type : type + "; charset=utf-8");
      ex.sendResponseHeaders(answer == null ? 404 : 200, out.length == 0 ? -1 : out.length);
      if (out.length > 0) {
        OutputStream os = ex.getResponseBody();
        os.write(out);
        os.close();
      }
    } catch (Exception e) {
      LogUtils.w(e, "stand-in page failed");
      try {
        ex.sendResponseHeaders(500, -1);
      } catch (Exception ignore) {
      }
    } finally {
      ex.close();
    }
  }

  static Map<String, String> parse(String query) throws Exception {
    Map<String, String> m = new HashMap<String, String>();
    if (query == null || query.isEmpty()) return m;
    for (String kv : query.split("&")) {
      int eq = kv.indexOf('=');
      if (eq < 0) m.put(URLDecoder.decode(kv, "UTF-8"), "");
      else m.put(URLDecoder.decode(kv.substring(0, eq), "UTF-8"), URLDecoder.decode(kv.substring(eq + 1), "UTF-8"));
    }
    return m;
  }

  public synchronized void stop() {
    try {
      serverSocket.close();
    } catch (Exception ignore) {
    }
    web.stop(0);
    dropClients();
    instance = null;
    System.getProperties().remove(StandInServer.class.getName());
  }

  /** One connected app. */
  public class Client extends Thread {
    private final Socket socket;
    private final OutputStream out;
    /** Set by the login command. */
    public int userId;
    public String name;

    Client(Socket socket) throws Exception {
      super("standin-client");
      setDaemon(true);
      this.socket = socket;
      this.out = socket.getOutputStream();
    }

    public void run() {
      try {
        InputStream in = socket.getInputStream();
        byte[] frame;
        while ((frame = vConnector.readFrame(in)) != null) {
          @SuppressWarnings("unchecked")
          Vector<Object> msg = (Vector<Object>) util.loads(frame);
          int cmd = (Integer) msg.get(0);
          log("cmd " + cmd);
          Command c = commands.get(cmd);
          if (c != null) c.handle(this, msg);
        }
      } catch (Exception e) {
        if (!socket.isClosed()) LogUtils.w(e, "stand-in client failed");
      } finally {
        close();
      }
    }

    public void send(Object... msg) {
      Vector<Object> v = new Vector<Object>();
      for (Object o : msg) v.add(o);
      try {
        synchronized (out) {
          vConnector.writeFrame(out, util.dumps(v));
        }
      } catch (Exception e) {
        LogUtils.w(e, "stand-in send failed");
      }
    }

    public void close() {
      try {
        socket.close();
      } catch (Exception ignore) {
      }
      boolean removed;
      synchronized (StandInServer.this) {
        removed = clients.remove(this);
      }
      for (int i = 0; removed && i < closeHandlers.size(); i++) {
        try {
          closeHandlers.get(i).handle(this, null);
        } catch (Exception e) {
          LogUtils.w(e, "stand-in close handler failed");
        }
      }
    }
  }

  /** Runs the server alone until the process is stopped. */
  public static void main(String[] args) throws Exception {
    start();
    Thread.currentThread().join();
  }
}
