/*
 * Sets up the PPYOffers SDK with a config built from PapayaConfig keys, and opens its offer screen
 * for the current user. Both calls catch and log any exception, so offer failures never reach the
 * caller.
 */
package com.jalvedex.ads;

import android.content.Context;

import com.jalvedex.Papaya;
import com.jalvedex.base.PapayaConfig;
import com.jalvedex.offer.PPYOffers;
import com.jalvedex.utils.LogUtils;

public class OfferSDKWrapper {
  private OfferSDKWrapper() {
  }

  public static void initialize(Context applicationContext) {
    try {
      PPYOffers.initWithConfig(applicationContext, new PPYOffers.Config() {
        @Override
        public String getApiKey() {
          return PapayaConfig.OFFER_KEY;
        }

        @Override
        public boolean enableReferral() {
          return false;
        }

        @Override
        public String getPreferredLanguage() {
          // The two fixed literals never match, so this always answers "en".
          return "zh_CN".equals("en") ? "zh_CN" : "en";
        }

        @Override
        public String getSRIdentifier() {
          return PapayaConfig.SR_KEY;
        }
      });
    } catch (Exception e) {
      LogUtils.w("Failed to init PPYOffers: " + e);
    }
  }

  public static void show(Context ctx) {
    if (ctx != null) {
      try {
        // The session's user id is passed as a string to tie offers to that user; any exception is
        // only logged.
        PPYOffers.show(ctx, String.valueOf(Papaya.getSession().getUserID()));
      } catch (Exception e) {
        LogUtils.e("Failed to show PPYOffers");
      }
    }
  }
}
