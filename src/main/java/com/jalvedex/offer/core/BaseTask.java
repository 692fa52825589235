package com.jalvedex.offer.core;

import org.json.JSONObject;

/**
 * Fetches its url and hands the reply on as a JSONObject, or null when the fetch or the parse
 * fails.
 */
public class BaseTask extends HttpTask {
  public BaseTask(HttpTask.Listener listener, String url) {
    super(listener, url);
  }

  @Override
  protected Object runInBackground() {
    String body = JsonUtils.fetch(url);
    // fetch has already logged the failure; the listener just gets null.
    if (body == null)
      return null;
    try {
      return new JSONObject(body);
    } catch (Exception e) {
      OfferLog.log(e, "Invalid json from %s", url);
      return null;
    }
  }
}
