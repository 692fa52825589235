package com.jalvedex.utils;

import android.content.Context;
import android.os.Build;
import android.os.StatFs;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;

import com.jalvedex.offer.core.DeviceInfo;

import org.json.JSONObject;

/** Device facts, read once by initialize(). The ids stay null where the device gives none. */
public class SysUtils {
  /** Free space below this is logged as low. */
  private static final long MIN_FREE_SPACE = 1024 * 1024;

  /**
   * All fields stay null, or 0, until initialize runs.
   */
  public static String ANDROID_ID;
  /** The telephony device id if there is one, else ANDROID_ID. */
  public static String DEVICE_ID;
  public static String DEVICE_NAME;
  public static int HEIGHT;
  public static String MODEL_NAME;
  public static String TELE_DEVICE_ID;
  /** The Android release, e.g. "15". */
  public static String VERSION_NAME;
  public static int WIDTH;

  public static void initialize(Context ctx) {
    ANDROID_ID = Settings.Secure.getString(ctx.getContentResolver(), Settings.Secure.ANDROID_ID);
    try {
      // Throws SecurityException without the phone-state permission; that is caught, and
      // TELE_DEVICE_ID keeps its earlier value.
      TELE_DEVICE_ID = ((TelephonyManager) ctx.getSystemService(Context.TELEPHONY_SERVICE)).getDeviceId();
    } catch (Exception e) {
      LogUtils.w("Failed to read telephony device id: %s", e);
    }
    // Falls back to ANDROID_ID, which may also be null.
    DEVICE_ID = TELE_DEVICE_ID != null ? TELE_DEVICE_ID : ANDROID_ID;
    DEVICE_NAME = Build.DEVICE;
    MODEL_NAME = Build.MODEL;
    VERSION_NAME = Build.VERSION.RELEASE;
    DisplayMetrics dm = ctx.getResources().getDisplayMetrics();
    // Pixels in the orientation current at initialize; a later rotation does not update them.
    WIDTH = dm.widthPixels;
    HEIGHT = dm.heightPixels;
  }

  /** Logs a warning when the app's storage is nearly full. */
  public static void checkFreeSpace(Context ctx) {
    try {
      long free = new StatFs(ctx.getFilesDir().getPath()).getAvailableBytes();
      // MIN_FREE_SPACE is 1024 * 1024 = 1,048,576 bytes; this only logs and does not stop any
      // write.
      if (free < MIN_FREE_SPACE) LogUtils.w("low free space: %d bytes", free);
    } catch (Exception e) {
      LogUtils.w(e, "Failed to check free space");
    }
  }

  public static JSONObject getSystemInfo(JSONObject params, Context ctx) {
    return DeviceInfo.buildSystemInfo(params, ctx);
  }

  public static JSONObject getTelephonyInfo(JSONObject params, Context ctx) {
    return DeviceInfo.buildTelephonyInfo(params, ctx);
  }
}
