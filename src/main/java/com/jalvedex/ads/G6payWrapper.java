/*
 * Reports an install to the g6pay service from a new background thread, signing the request with
 * the manifest's app id and secret. Nothing is sent when either value is missing.
 */
package com.jalvedex.ads;

import android.content.Context;

import com.jalvedex.base.PapayaConfig;
import com.jalvedex.utils.IOUtils;
import com.jalvedex.utils.LangUtils;
import com.jalvedex.utils.LogUtils;
import com.jalvedex.utils.SysUtils;
import com.jalvedex.utils.WebUtils;

import edu.umd.cs.findbugs.annotations.NonNull;

import java.net.URL;
import java.util.HashMap;

public class G6payWrapper {
  public static void initialize(@NonNull final Context ctx) {
    // A missing g6pay_appid reads as 0 and becomes the string "0", which the check below treats as
    // not configured.
    final String appId = "" + PapayaConfig.MANIFEST_METADATA.getInt("g6pay_appid", 0);
    final String secret = PapayaConfig.MANIFEST_METADATA.getString("g6pay_secret");
    if ("0".equals(appId) || !LangUtils.isNotEmpty(secret))
      return;
    new Thread() {
      @Override
      public void run() {
        try {
          HashMap<String, Object> params = new HashMap<String, Object>();
          params.put("app_id", appId);
          params.put("phone_id", SysUtils.TELE_DEVICE_ID);
          // The signature is the SHA-256 of app id, device id and secret joined in that order; the
          // response is fetched and discarded.
          params.put("signature", IOUtils.sha256(appId + SysUtils.TELE_DEVICE_ID + secret));
          URL url = WebUtils.createURL(WebUtils.compositeUrl("http://www.g6pay.com/api/installconfirm", params));
          WebUtils.contentFromURL(url);
        } catch (Exception e) {
          LogUtils.w(e, "Failed to ping g6pay");
        }
      }
    }.start();
  }
}
