package com.jalvedex.utils;

import android.util.Base64;

import com.jalvedex.base.PapayaConfig;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.TreeMap;

/** URL, HTTP and JSON helpers. A relative URL is a name under PapayaConfig.DEFAULT_WEB_HOST. */
public class WebUtils {
  /**
   * 30 seconds, applied separately to the connect and to each read.
   */
  private static final int TIMEOUT = 30000;

  /** WebUtils keeps no state between calls; Papaya.quit calls this with the other teardowns. */
  public static void clear() {
  }

  /**
   * url with params appended as an encoded query, in key order so that the same params always
   * give the same URL; a null value is sent empty.
   */
  public static String compositeUrl(String url, Map<String, Object> params) {
    if (params == null || params.isEmpty()) return url;
    StringBuilder sb = new StringBuilder(url);
    // Extends an existing query: "a?x=1" with {b: "c d", a: null} gives "a?x=1&a=&b=c+d".
    char sep = url.indexOf('?') < 0 ? '?' : '&';
    try {
      // The TreeMap sorts the keys, and a null key throws NullPointerException.
      for (Map.Entry<String, Object> e : new TreeMap<String, Object>(params).entrySet()) {
        Object v = e.getValue();
        sb.append(sep).append(URLEncoder.encode(e.getKey(), "UTF-8")).append('=')
            .append(v == null ? "" : URLEncoder.encode(v.toString(), "UTF-8"));
        sep = '&';
      }
    } catch (UnsupportedEncodingException e) {
      throw new IllegalStateException(e); // UTF-8 always exists
    }
    return sb.toString();
  }

  /** The body of a GET of url as UTF-8 text, or null when the request fails. */
  public static String contentFromURL(URL url) {
    HttpURLConnection conn = null;
    try {
      conn = (HttpURLConnection) url.openConnection();
      conn.setConnectTimeout(TIMEOUT);
      conn.setReadTimeout(TIMEOUT);
      int code = conn.getResponseCode();
      // Any 2xx code passes, 204 included; a 304 or 404 is logged and gives null.
      if (code / 100 != 2) {
        LogUtils.w("GET %s answered %d", url, code);
        return null;
      }
      return IOUtils.stringFromStream(conn.getInputStream());
    } catch (IOException e) {
      LogUtils.w("GET %s failed: %s", url, e);
      return null;
    } finally {
      // Also runs after the early null return.
      if (conn != null) conn.disconnect();
    }
  }

  /** The URL of spec, resolved against the web host; null when it is malformed. */
  public static URL createURL(String spec) {
    try {
      // A relative spec resolves against DEFAULT_WEB_URL; an absolute spec keeps its own host.
      return new URL(PapayaConfig.DEFAULT_WEB_URL, spec);
    } catch (MalformedURLException e) {
      LogUtils.w("invalid url %s", spec);
      return null;
    }
  }

  /** No cipher: the text goes out as URL-safe Base64 of its UTF-8 bytes. */
  public static String encrypt(String text) {
    // Anyone can decode this. URL_SAFE uses '-' and '_' in place of '+' and '/', and the padding
    // stays: "hi" gives "aGk=". NO_WRAP keeps the result on one line.
    return text == null ? null
        : Base64.encodeToString(text.getBytes(StandardCharsets.UTF_8), Base64.URL_SAFE | Base64.NO_WRAP);
  }

  /**
   * The values of a JSON array, or the one value of any other JSON text, as an argument array
   * (JSON null becomes null); null when the text is not JSON.
   */
  public static Object[] parseJsonAsArray(String json) {
    try {
      // Only the first JSON value in the text is read; empty text throws and gives null.
      Object v = new JSONTokener(json).nextValue();
      // "5" gives {5} and "null" gives {null}; a JSON object becomes one JSONObject element.
      if (!(v instanceof JSONArray)) return new Object[] {v == JSONObject.NULL ? null : v};
      JSONArray a = (JSONArray) v;
      Object[] args = new Object[a.length()];
      // JSON null becomes Java null, so "[1,null]" gives {1, null}; nested arrays stay JSONArray.
      for (int i = 0; i < args.length; i++) args[i] = a.isNull(i) ? null : a.get(i);
      return args;
    } catch (JSONException e) {
      LogUtils.w("invalid json %s", json);
      return null;
    }
  }

  /** The JSON object in json, or null when it is not one. */
  public static JSONObject parseJsonObject(String json) {
    try {
      return new JSONObject(json);
    } catch (JSONException e) {
      LogUtils.w("invalid json object %s", json);
      return null;
    }
  }
}
