/* Stand-in server part for web pages: see StandInServer. */
package com.jalvedex.standin;

import org.json.JSONObject;

import java.util.Iterator;
import java.util.List;
import java.util.Vector;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * The app's pages: one plain page per name, the login page, the page updates (107) from the data
 * file's "pages", and photo uploads (71).
 */
class WebPages {
  /** The page names the app opens; each gets a plain page with its name as the heading. */
  private static final String[] PAGE_NAMES = { "static_home", "static_game", "static_papayaoffers",
      "static_mycircles", "static_friend_home", "static_userinfo", "static_more", "static_getpapayas",
      "static_pria143", "static_manage_chatgroup" };
  private static final AtomicInteger photoIds = new AtomicInteger(5000);

  static void register(StandInServer s) {
    for (String name : PAGE_NAMES) s.page(name, params -> plainPage(name));
    s.page("static_login", params -> "<html><body><h1>Sign in</h1>"
        + (params.containsKey("error") ? "<p id=\"error\">" + escape(params.get("error")) + "</p>" : "")
        + "<form onsubmit=\"_papaya_login.login(this.phone.value, this.password.value); return false;\">"
        + "<input name=\"phone\"><input name=\"password\" type=\"password\"><button>Sign in</button></form>"
        + "</body></html>");

    // 107 [name, version, ...] → 107 name, version, content for each newer page of the data file.
    s.on(107, (client, msg) -> {
      List<?> known = msg.size() > 1 && msg.get(1) instanceof List ? (List<?>) msg.get(1) : new Vector<Object>();
      JSONObject pages = s.data.optJSONObject("pages");
      Vector<Object> reply = new Vector<Object>();
      reply.add(107);
      if (pages != null) {
        for (Iterator<String> it = pages.keys(); it.hasNext(); ) {
          String name = it.next();
          JSONObject page = pages.getJSONObject(name);
          int have = known.indexOf(name);
          if (have < 0 || ((Number) known.get(have + 1)).intValue() < page.getInt("version")) {
            reply.add(name);
            reply.add(page.getInt("version"));
            reply.add(page.getString("content"));
          }
        }
      }
      client.send(reply.toArray());
    });

    // 71 "hashCode-uploadId", jpeg, format → 71 result, the same id, the photo id, its URL.
    s.on(71, (client, msg) -> {
      if (msg.size() > 2 && msg.get(1) instanceof String) {
        boolean ok = msg.get(2) instanceof byte[] && ((byte[]) msg.get(2)).length > 0;
        int pid = ok ? photoIds.incrementAndGet() : 0;
        client.send(71, ok ? 1 : 0, msg.get(1), pid, ok ? "photo_" + pid : "");
      }
    });
  }

  private static String plainPage(String heading) {
    return "<html><body><h1>" + escape(heading) + "</h1></body></html>";
  }

  private static String escape(String s) {
    return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
  }
}
