/*
 * Static helpers that gather device facts and format values. buildTelephonyInfo and
 * buildSystemInfo each fill a fresh JSONObject and log failures instead of throwing, so callers
 * may get a partial object. loadDuid reads the Android ID and stores it in the shared static DUID;
 * buildSystemInfo calls it, so building system info also refreshes DUID. The network check reads
 * OfferManager.appContext rather than an argument, so that context must be set first. format
 * reuses one Formatter per thread.
 */
package com.jalvedex.offer.core;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.view.Display;
import android.view.WindowManager;
import android.widget.TextView;

import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.Enumeration;
import java.util.Formatter;
import java.util.List;
import java.util.Locale;

import org.json.JSONObject;

public final class DeviceInfo {

  /**
   * Last value returned by loadDuid; stays null until loadDuid has run once.
   */
  public static String DUID = null;

  public static class ItemHolder {
    public RemoteImageView image;
    public TextView titleView;
    public TextView subtitleView;
    public TextView detailView;
  }

  /**
   * Returns false when OfferManager.appContext is unset or no active network is connected, and
   * true if the check itself throws.
   */
  public static boolean isOnline() {
    return isNetworkAvailable(null);
  }

  /**
   * Numbers are cut by intValue, so 3.9 gives 3; strings go through Integer.parseInt, so "12"
   * gives 12 while "12a" or " 12" give defaultValue; any other type also gives defaultValue.
   */
  public static int toInt(Object value, int defaultValue) {
    if (value == null) {
      return defaultValue;
    } else if (value instanceof Number) {
      return ((Number)value).intValue();
    } else if (value instanceof String) {
      return parseInt((String)value, defaultValue);
    } else {
      return defaultValue;
    }
  }

  /**
   * Keeps the first length characters and appends three dots, so truncate("abcdef", 4) gives
   * "abcd...", three longer than length. Null or short enough text comes back unchanged; length
   * must not be negative or substring throws.
   */
  public static String truncate(String text, int length) {
    if ((text != null) && (text.length() > length)) {
      return text.substring(0, length) + "...";
    }
    return text;
  }

  private DeviceInfo() {
  }

  public static JSONObject buildTelephonyInfo(JSONObject params, Context context) {
    JSONObject tee = new JSONObject();
    // Everything runs in one try, so a failure at any getter keeps the keys already put and skips
    // the rest.
    try {
      TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
      // putOpt drops a key whose value is null, so emptyToNull keeps blank fields out of the
      // result instead of storing empty strings.
      tee.putOpt("T.DeviceId", emptyToNull(tm.getDeviceId()));
      tee.putOpt("T.NetworkType", tm.getNetworkType());
      tee.putOpt("T.PhoneType", tm.getPhoneType());

      tee.putOpt("T.NetworkCountryIso", emptyToNull(tm.getNetworkCountryIso()));
      tee.putOpt("T.NetworkOperator", emptyToNull(tm.getNetworkOperator()));
      tee.putOpt("T.NetworkOperatorName", emptyToNull(tm.getNetworkOperatorName()));

      tee.putOpt("T.SimCountryIso", emptyToNull(tm.getSimCountryIso()));
      tee.putOpt("T.SimOperator", emptyToNull(tm.getSimOperator()));
      tee.putOpt("T.SimOperatorName", emptyToNull(tm.getSimOperatorName()));
      tee.putOpt("T.SubscriberId", emptyToNull(tm.getSubscriberId()));
    } catch (Exception e) {
      Log2.log(null, "Failed to get telephony info: " + e);
    }
    return tee;
  }

  public static JSONObject buildSystemInfo(JSONObject params, Context context) {
    JSONObject system_info = new JSONObject();
    try {
      // Also overwrites the static DUID as a side effect.
      system_info.putOpt("A_ID", loadDuid(context));
      system_info.putOpt("B.ID", Build.ID);
      system_info.putOpt("B.PRODUCT", Build.PRODUCT);
      system_info.putOpt("B.DEVICE", Build.DEVICE);
      system_info.putOpt("B.BOARD", Build.BOARD);
      system_info.putOpt("B.BRAND",  Build.BRAND);
      system_info.putOpt("B.MODEL", Build.MODEL);
      system_info.putOpt("B.TYPE",  Build.TYPE);
      system_info.putOpt("B.TAGS",  Build.TAGS);
      system_info.putOpt("B.V.INCREMENTAL", Build.VERSION.INCREMENTAL);
      system_info.putOpt("B.V.RELEASE", Build.VERSION.RELEASE);
      system_info.putOpt("B.V.SDK", Build.VERSION.SDK);

      system_info.putOpt("Locale", Locale.getDefault().toString());

      WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
      Display display = wm.getDefaultDisplay();
      // Raw pixel size of the default display as Display.getWidth and getHeight report it.
      system_info.putOpt("D.width", display.getWidth());
      system_info.putOpt("D.height", display.getHeight());

      system_info.putOpt("P.id", context.getApplicationContext().getPackageName());
      system_info.putOpt("P.v", "0.9.1");
      // Reads shared static configuration; if OfferManager.config is null the exception is caught
      // and the object keeps only the keys put before this line.
      system_info.putOpt("P.l", OfferManager.config.getPreferredLanguage());
    } catch (Exception e) {
      Log2.log(null, "Failed to get system info: " + e);
    }
    return system_info;
  }

  public static boolean hasMarketApp(Context context) {
    // Asks the package manager which activities can handle a store details view intent; true means
    // at least one can resolve it.
    Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.jalvedex.papayafree2"));
    List<ResolveInfo> marketList = context.getPackageManager().queryIntentActivities(i, 0);
    return (marketList != null) && (marketList.size() > 0);
  }

  private static boolean isNetworkAvailable(Context context) {
    try {
      // Uses the static app context, not the argument, so a null argument still works as long as
      // OfferManager.appContext is set.
      if (OfferManager.appContext == null) return false;

      ConnectivityManager connMgr = (ConnectivityManager)OfferManager.appContext.getSystemService(Context.CONNECTIVITY_SERVICE);
      if (connMgr == null) return false;

      NetworkInfo info = connMgr.getActiveNetworkInfo();
      return (info != null) && (info.isConnected());
    } catch (Exception e) {}
    // assume connected when the check itself fails
    return true;
  }

  public static boolean isNullOrEmpty(String s) {
    return (s == null) || (s.length() == 0);
  }

  private static String emptyToNull(String s) {
    return (s == null) || (s.length() == 0) ? null : s;
  }

  static final class FormatCache {
    StringBuilder buffer = new StringBuilder();
    Formatter formatter = new Formatter(buffer);
  }

  /**
   * One FormatCache per thread, because a Formatter and its StringBuilder must not be shared
   * between threads; reuse avoids a new Formatter on every call.
   */
  private static ThreadLocal formatters = new ThreadLocal();

  public static String format(String format, Object... args) {
    FormatCache cache = (FormatCache)formatters.get();
    if (cache == null) {
      cache = new FormatCache();
      formatters.set(cache);
    }
    cache.formatter.format(format, args);
    String result = cache.buffer.toString();
    // Clearing after reading lets the next call on this thread start from an empty buffer; without
    // it each result would include all earlier output.
    cache.buffer.setLength(0);
    return result;
  }

  public static String getLocalIpAddress() {
    try {
      // Returns the first non-loopback address in enumeration order, which may be IPv4 or IPv6;
      // null when none is found or enumeration throws.
      for (Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces(); en.hasMoreElements();) {
         NetworkInterface intf = en.nextElement();
         for (Enumeration<InetAddress> enumIpAddr = intf.getInetAddresses(); enumIpAddr.hasMoreElements();) {
             InetAddress inetAddress = enumIpAddr.nextElement();
             if (!inetAddress.isLoopbackAddress()) {
                 return inetAddress.getHostAddress();
             }
         }
      }
    } catch (Exception e) {
      Log2.log(null, "Failed to get local ip address: " + e);
    }
    return null;
  }

  public static String loadDuid(Context context) {
    String duid = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    // A null or empty Android ID becomes the fixed text emulator, so this method never returns
    // null or empty.
    if ((duid == null) || (duid.length() == 0)) {
      Log2.log(null, "duid is empty, may be running in emulator?");
      duid = "emulator";
    }
    return DUID = duid;
  }

  private static int parseInt(String s, int defaultValue) {
    try {
      // Integer.parseInt throws NumberFormatException on bad input; the catch turns that into
      // defaultValue.
      return (s == null) ? defaultValue : Integer.parseInt(s);
    } catch (Exception e) {
      return defaultValue;
    }
  }

}
