package com.jalvedex.offer.core;

import android.app.Activity;

import com.jalvedex.base.PapayaConfig;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Urls of the offer API and null-safe reads of its JSON replies. The API lives under the app's
 * web host: API name "list" is PapayaConfig.DEFAULT_WEB_HOST + "offer/list". A reply succeeds when
 * its "status" is 1; a failed one may explain itself in "msg".
 */
public final class JsonUtils {
  private JsonUtils() {
  }

  /** The url of an offer API with the SDK's request parameters and the given ones. */
  public static String buildUrl(String api, Map params) {
    // buildUrl("list", {page=2}) gives DEFAULT_WEB_HOST + "offer/list", then requestParams, then
    // "page=2". baseParams are never added.
    return appendParams(PapayaConfig.DEFAULT_WEB_HOST + "offer/" + api, params, false, true);
  }

  /** Same as appendParams: a full url with parameters added. */
  public static String buildUrl(String url, Map params, boolean withBaseParams, boolean withRequestParams) {
    return appendParams(url, params, withBaseParams, withRequestParams);
  }

  /**
   * Adds the parameters to the url's query, each key and value encoded; null values are left
   * out. withBaseParams adds OfferManager.baseParams first, withRequestParams adds
   * OfferManager.requestParams.
   */
  public static String appendParams(String url, Map params, boolean withBaseParams, boolean withRequestParams) {
    StringBuilder sb = new StringBuilder(url);
    // '?' goes in only when the url has no query yet; every later pair is joined with '&'.
    boolean first = url.indexOf('?') < 0;
    if (withBaseParams && OfferManager.baseParams != null) {
      // baseParams go in as their string form, without encoding.
      sb.append(first ? '?' : '&').append(OfferManager.baseParams);
      first = false;
    }
    // requestParams are encoded and filtered like params.
    if (withRequestParams)
      first = append(sb, OfferManager.requestParams, first);
    // params come last. A key also present in requestParams appears twice.
    append(sb, params, first);
    return sb.toString();
  }

  /**
   * Returns whether no pair has been written yet, so the next group picks '?' or '&'.
   */
  private static boolean append(StringBuilder sb, Map params, boolean first) {
    if (params != null) {
      for (Iterator it = params.entrySet().iterator(); it.hasNext();) {
        Map.Entry entry = (Map.Entry)it.next();
        // Null values are skipped. A null key is still written, as "null": {a="x y", b=null} adds
        // "a=x+y".
        if (entry.getValue() == null)
          continue;
        sb.append(first ? '?' : '&').append(encode(String.valueOf(entry.getKey())))
          .append('=').append(encode(String.valueOf(entry.getValue())));
        first = false;
      }
    }
    return first;
  }

  /** UTF-8 url encoding; null gives "". */
  public static String encode(String s) {
    try {
      return s == null ? "" : URLEncoder.encode(s, "UTF-8");
    } catch (Exception e) {
      // Java always supports UTF-8, so this should never run; s is returned unencoded.
      return s;
    }
  }

  public static InputStream openStream(URL url) throws IOException {
    // A url with a scheme other than http or https throws ClassCastException here. fetch catches
    // it and returns null.
    HttpURLConnection conn = (HttpURLConnection)url.openConnection();
    // 20 s to connect and 30 s per read. The caller owns the stream and must close it.
    conn.setConnectTimeout(20000);
    conn.setReadTimeout(30000);
    return conn.getInputStream();
  }

  /** The body of a GET of the url, or null when it fails. */
  public static String fetch(String url) {
    try {
      // readString closes the stream.
      return IoUtils.readString(openStream(new URL(url)));
    } catch (Exception e) {
      OfferLog.log(e, "Failed to fetch %s", url);
      return null;
    }
  }

  public static boolean isSuccess(JSONObject json) {
    // A missing or non-numeric status reads as 0, so the reply fails.
    return json != null && json.optInt("status", 0) == 1;
  }

  /**
   * True for a successful reply. Otherwise an alert titled errorTitle shows on the activity,
   * with the server's "msg" when it sent one.
   */
  public static boolean checkResponse(Activity activity, JSONObject json, String errorTitle) {
    if (isSuccess(json))
      return true;
    // For a null reply, "msg" is null and the alert has no message.
    Dialogs.showAlert(activity, android.R.drawable.ic_dialog_alert, errorTitle, getString(json, "msg"));
    return false;
  }

  /** The string under the key; null when the object, the key or its value is missing. */
  public static String getString(JSONObject json, String key) {
    // isNull is true both for a missing key and a JSON null. A number comes back as text: 5 gives
    // "5".
    return json == null || json.isNull(key) ? null : json.optString(key);
  }

  public static String optString(JSONObject json, String key, String defaultValue) {
    String s = getString(json, key);
    return s == null ? defaultValue : s;
  }

  /** The int under the key; 0 when it is missing or not a number. */
  public static int getInt(JSONObject json, String key) {
    return optInt(json, key, 0);
  }

  public static int optInt(JSONObject json, String key, int defaultValue) {
    // A value that is not a number also gives the default.
    return json == null ? defaultValue : json.optInt(key, defaultValue);
  }

  public static JSONObject getObject(JSONObject json, String key) {
    return json == null ? null : json.optJSONObject(key);
  }

  public static JSONObject getObject(JSONArray array, int index) {
    return array == null ? null : array.optJSONObject(index);
  }

  public static JSONArray getArray(JSONObject json, String key) {
    return json == null ? null : json.optJSONArray(key);
  }
}
