/* Stand-in server part for payments: see StandInServer. */
package com.jalvedex.standin;

import com.jalvedex.utils.LogUtils;

import org.json.JSONArray;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Map;

/**
 * Amazon single-use payment pages, the install-referrer report, the PayPal transaction (500) and
 * the Facebook sign-in command (10001).
 * Amazon transactions are kept in data under "amazonTransactions", by caller reference; reported
 * referrers under "referrers".
 */
class PaymentPages {
  private static int lastReference;

  static void register(StandInServer s) {
    // A new caller reference for one payment of price (dollars) for papayas.
    s.page("amazon_create_call_reference", params -> {
      String reference;
      synchronized (PaymentPages.class) {
        reference = "ppy-" + params.get("papayas") + "-" + (++lastReference);
      }
      transactions(s).put(reference, new JSONObject()
          .put("price", params.get("price")).put("papayas", params.get("papayas")));
      return reference;
    });
    s.page("amazon_save_request_transaction", params -> {
      JSONObject t = transaction(s, params);
      if (t == null) return "0";
      t.put("token", params.get("token")).put("transaction_id", params.get("transaction_id"));
      return "1";
    });
    s.page("amazon_update_status", params -> {
      JSONObject t = transaction(s, params);
      if (t == null) return "0";
      t.put("status", params.get("status"));
      return "1";
    });
    // Records the referrer of an install (r, base64 as WebUtils.encrypt sends it); "1" tells the app
    // not to send it again, so a report without a referrer is answered "0".
    s.page("referrer_report", params -> {
      LogUtils.i("stand-in referrer report from %s", params.get("package"));
      String r = params.get("r");
      String referrer = r == null ? "" : new String(Base64.getUrlDecoder().decode(r), StandardCharsets.UTF_8);
      if (referrer.isEmpty()) return "0";
      synchronized (s.data) {
        if (!s.data.has("referrers")) s.data.put("referrers", new JSONArray());
        s.data.getJSONArray("referrers").put(referrer);
      }
      return "1";
    });
    // A PayPal transaction id to credit. The stand-in cannot confirm it with PayPal, so it only
    // keeps it, in data under "paypalTransactions", and credits nothing.
    s.on(500, (client, msg) -> {
      synchronized (s.data) {
        if (!s.data.has("paypalTransactions")) s.data.put("paypalTransactions", new JSONArray());
        s.data.getJSONArray("paypalTransactions").put(String.valueOf(msg.get(1)));
      }
    });
    // Facebook sign-in: the access token of a known Facebook user answers that account's phone and
    // password, which the app then logs in with.
    s.on(10001, (client, msg) -> {
      String phone = s.data.optJSONObject("facebookTokens").optString(String.valueOf(msg.get(1)), null);
      for (int i = 0; phone != null && i < s.data.getJSONArray("accounts").length(); i++) {
        JSONObject a = s.data.getJSONArray("accounts").getJSONObject(i);
        if (phone.equals(a.getString("phone")))
          client.send(10001, a.getInt("userId"), phone, a.getString("password"));
      }
    });
  }

  private static synchronized JSONObject transactions(StandInServer s) throws Exception {
    if (!s.data.has("amazonTransactions")) s.data.put("amazonTransactions", new JSONObject());
    return s.data.getJSONObject("amazonTransactions");
  }

  private static JSONObject transaction(StandInServer s, Map<String, String> params) throws Exception {
    return transactions(s).optJSONObject(String.valueOf(params.get("caller_reference")));
  }
}
