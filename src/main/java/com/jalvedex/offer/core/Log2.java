package com.jalvedex.offer.core;

import android.util.Log;

/**
 * The offer SDK's logger, tag "PPYOffers". A message is formatted with its arguments only when
 * there are some, so text holding a '%' is logged as it is.
 */
public class Log2 {
  static final String TAG = "PPYOffers";

  /**
   * Protected so OfferLog can extend it.
   */
  protected Log2() {
  }

  public static void log(String format, Object... args) {
    Log.d(TAG, text(format, args));
  }

  public static void log(Throwable t, String message) {
    // The message is logged as it is, never formatted.
    Log.d(TAG, message, t);
  }

  public static void log(Throwable t, String format, Object... args) {
    Log.d(TAG, text(format, args), t);
  }

  public static void warn(String format, Object... args) {
    Log.w(TAG, text(format, args));
  }

  public static void error(Throwable t, String format, Object... args) {
    Log.e(TAG, text(format, args), t);
  }

  private static String text(String format, Object[] args) {
    // A null args array also logs format as it is.
    return args == null || args.length == 0 ? format : DeviceInfo.format(format, args);
  }
}
