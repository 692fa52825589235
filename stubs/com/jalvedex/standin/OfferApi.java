/*
 * Stand-in server part for the offer wall (PPYOffers): the offer API under /a/offer/ (logon,
 * notification, query, list, status, accept_encrypted, sr_accept, sr_config, referrer_report), the
 * SuperRewards offer feed the SR config points to (sr_feed, XML) and offer icons (icon, a tiny BMP
 * in the colour the data gives). Answers come from the "offers" key of standin-data.json and the
 * request.
 */
package com.jalvedex.standin;

import org.json.JSONArray;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class OfferApi {
  /** The parameters of the latest request of each page, by name without "offer/". */
  public static final Map<String, Map<String, String>> received = Collections.synchronizedMap(new HashMap<String, Map<String, String>>());
  /** Offers accepted through accept_encrypted, per user id; they show in that user's status list. */
  private static final String HOST = "http://sdkhost.example/a/offer/";
  private static final Map<String, List<JSONObject>> accepted = new HashMap<String, List<JSONObject>>();

  static void register(StandInServer s) {
    JSONObject d = s.data.optJSONObject("offers");
    page(s, "logon", p -> ok());
    page(s, "notification", p -> ok().put("notification", d.getString("notification")));
    page(s, "query", p -> {
      JSONObject q = new JSONObject(p.get("payload"));
      if (!"user_credit".equals(q.optString("api"))) return new JSONObject().put("status", 0).put("msg", "unknown api");
      String uid = q.optString("user_id");
      return ok().put("result", new JSONObject().put("user_id", uid).put("credit", d.getJSONObject("credit").optInt(uid, 0)));
    });
    page(s, "list", p -> listPage(d, p, Integer.parseInt(p.get("type")), "0".equals(p.get("type")) ? d.getJSONArray("apps") : new JSONArray()));
    page(s, "status", p -> {
      JSONArray all = new JSONArray(d.getJSONObject("status").optJSONArray(p.get("user_id")) == null ? "[]"
          : d.getJSONObject("status").getJSONArray(p.get("user_id")).toString());
      synchronized (accepted) {
        for (JSONObject o : accepted.getOrDefault(p.get("user_id"), new ArrayList<JSONObject>())) all.put(o);
      }
      return listPage(d, p, 2, all);
    });
    page(s, "accept_encrypted", p -> {
      JSONArray apps = d.getJSONArray("apps");
      for (int i = 0; i < apps.length(); i++) {
        JSONObject app = apps.getJSONObject(i);
        if (app.getString("offer_key").equals(p.get("offer_key"))) {
          synchronized (accepted) {
            accepted.computeIfAbsent(p.get("user_id"), k -> new ArrayList<JSONObject>())
                .add(new JSONObject(app.toString()).put("status", 0));
          }
          return ok().put("url", app.getString("url"));
        }
      }
      return new JSONObject().put("status", 0).put("msg", "no such offer");
    });
    page(s, "sr_accept", p -> ok().put("url", p.get("sr_url")));
    page(s, "sr_config", p -> {
      JSONObject sr = d.getJSONObject("sr");
      return ok().put("url", HOST + "sr_feed?h=" + sr.getString("key")).put("key", sr.getString("key"))
          .put("currency", sr.getString("currency")).put("separator", sr.getString("separator"))
          .put("single_price", sr.getInt("single_price")).put("multiple_prices", sr.getInt("multiple_prices"));
    });
    s.page("offer/sr_feed", p -> {
      record("sr_feed", p);
      JSONObject sr = d.getJSONObject("sr");
      JSONArray feed = sr.getJSONArray("feed");
      int size = d.getInt("pageSize"), page = Integer.parseInt(p.get("page"));
      StringBuilder x = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<sr:offers xmlns:sr=\"urn:superrewards:offers\"")
          .append(" n_pages=\"").append((feed.length() + size - 1) / size)
          .append("\" problems_page=\"").append(esc(sr.getString("problems_page"))).append("\">\n");
      for (int i = page * size; i < Math.min(feed.length(), (page + 1) * size); i++) {
        JSONObject o = feed.getJSONObject(i);
        x.append("<sr:offer>");
        for (String k : new String[] {"id", "name", "short_description", "description", "payout", "url"})
          if (o.has(k)) x.append("<sr:").append(k).append('>').append(esc(o.getString(k))).append("</sr:").append(k).append('>');
        if (o.has("icon")) x.append("<sr:icon>").append(esc(HOST + "icon?c=" + o.getString("icon"))).append("</sr:icon>");
        JSONArray prices = o.optJSONArray("prices");
        for (int j = 0; prices != null && j < prices.length(); j++) {
          JSONObject pr = prices.getJSONObject(j);
          x.append("<sr:price amount=\"").append(esc(pr.getString("amount"))).append("\" points=\"").append(pr.getInt("points"))
              .append("\" text=\"").append(esc(pr.getString("text"))).append("\"/>");
        }
        x.append("</sr:offer>\n");
      }
      return x.append("</sr:offers>\n").toString();
    });
    page(s, "referrer_report", p -> ok());
    s.page("offer/icon", p -> icon(Integer.parseInt(p.get("c"), 16)));
  }

  interface Answer {
    JSONObject answer(Map<String, String> params) throws Exception;
  }

  private static void page(StandInServer s, String name, Answer a) {
    s.page("offer/" + name, p -> {
      record(name, p);
      return a.answer(p).toString();
    });
  }

  private static void record(String name, Map<String, String> params) {
    received.put(name, new HashMap<String, String>(params));
  }

  private static JSONObject ok() throws Exception {
    return new JSONObject().put("status", 1);
  }

  /** One page of a list, pageSize offers a page; each icon colour becomes an icon url. */
  private static JSONObject listPage(JSONObject d, Map<String, String> p, int type, JSONArray all) throws Exception {
    int size = d.getInt("pageSize"), page = Integer.parseInt(p.get("page"));
    JSONArray offers = new JSONArray();
    for (int i = page * size; i < Math.min(all.length(), (page + 1) * size); i++) {
      JSONObject o = new JSONObject(all.getJSONObject(i).toString());
      if (o.has("icon")) o.put("icon", HOST + "icon?c=" + o.getString("icon"));
      offers.put(o);
    }
    return ok().put("type", type).put("page", page).put("total_page", Math.max(1, (all.length() + size - 1) / size))
        .put("currency", d.getString("currency")).put("offers", offers);
  }

  private static String esc(String s) {
    return s.replace("&", "&amp;").replace("<", "&lt;").replace("\"", "&quot;");
  }

  /**
   * A 4x4 24-bit BMP of one colour, with each colour channel halved: every byte of it is below
   * 0x80, so it passes unchanged through the page's UTF-8 text body.
   */
  private static String icon(int rgb) {
    byte[] b = new byte[102];
    b[0] = 'B'; b[1] = 'M'; b[2] = 102; b[10] = 54; b[14] = 40; b[18] = 4; b[22] = 4; b[26] = 1; b[28] = 24; b[34] = 48;
    for (int i = 54; i < 102; i += 3) {
      b[i] = (byte)((rgb & 0xFF) >> 1);
      b[i + 1] = (byte)((rgb >> 8 & 0xFF) >> 1);
      b[i + 2] = (byte)((rgb >> 16 & 0xFF) >> 1);
    }
    return new String(b, StandardCharsets.ISO_8859_1);
  }
}
