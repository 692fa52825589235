package com.jalvedex.offer.core;

import com.jalvedex.offer.SROfferListActivity;

import org.json.JSONObject;

/**
 * Hears the "sr_config" reply of an SR offer list: it fills the list's OfferConfig, shows the
 * currency tip and loads the first page. A failed reply shows an alert and ends the loading.
 */
public final class ConfigCallback implements HttpTask.Listener {
  /**
   * HttpTask holds its listener weakly. This callback must be referenced elsewhere, or the reply
   * may be dropped.
   */
  private final SROfferListActivity activity;

  public ConfigCallback(SROfferListActivity activity) {
    this.activity = activity;
  }

  @Override
  public void onResult(HttpTask task, Object result) {
    // result is null when the fetch failed. checkResponse treats null as a failure.
    JSONObject json = (JSONObject)result;
    if (!JsonUtils.checkResponse(activity, json, Messages.getString("OfferListActivity.alert_title_failed_load_offer"))) {
      SROfferListActivity.hideLoading(activity);
      return;
    }
    OfferConfig config = new OfferConfig();
    // url and key are null when the reply lacks them.
    config.url = JsonUtils.getString(json, "url");
    config.apiKey = JsonUtils.getString(json, "key");
    config.currency = JsonUtils.optString(json, "currency", "");
    // Without "separator", OfferConfig's own default stays.
    config.separator = JsonUtils.optString(json, "separator", config.separator);
    // Each flag is true only for exactly 1; a missing or non-numeric value reads as 0, so false.
    config.allowMultiplePrices = JsonUtils.getInt(json, "multiple_prices") == 1;
    config.singlePricePerOffer = JsonUtils.getInt(json, "single_price") == 1;
    config.debug = JsonUtils.getInt(json, "debug") == 1;
    activity.srConfig = config;
    activity.summaryView.setText(DeviceInfo.format(Messages.getString("OfferListActivity.tip_finish_open"), config.currency));
    activity.refresh();
  }
}
