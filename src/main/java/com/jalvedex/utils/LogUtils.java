package com.jalvedex.utils;

import android.util.Log;

import com.jalvedex.base.PapayaConfig;

/**
 * Logs through android.util.Log under PapayaConfig.TAG. Messages are String.format patterns,
 * formatted only when arguments are given; levels below PapayaConfig.MIN_LOG_LEVEL are dropped.
 */
public class LogUtils {
  public static void d(String format, Object... args) {
    log(Log.DEBUG, null, format, args);
  }

  /** A warning that only development builds (PapayaConfig.DEV_BUILD) log. */
  public static void dw(String format, Object... args) {
    if (PapayaConfig.DEV_BUILD) log(Log.WARN, null, format, args);
  }

  public static void e(String format, Object... args) {
    log(Log.ERROR, null, format, args);
  }

  public static void e(Throwable t, String format, Object... args) {
    log(Log.ERROR, t, format, args);
  }

  public static void i(String format, Object... args) {
    log(Log.INFO, null, format, args);
  }

  public static void w(String format, Object... args) {
    log(Log.WARN, null, format, args);
  }

  public static void w(Throwable t, String format, Object... args) {
    log(Log.WARN, t, format, args);
  }

  private static void log(int priority, Throwable t, String format, Object... args) {
    // Compared with Log's priorities, VERBOSE 2 up to ASSERT 7. With a MIN_LOG_LEVEL of Log.WARN
    // (5), d and i are dropped.
    if (priority < PapayaConfig.MIN_LOG_LEVEL) return;
    // Without args the message is not formatted, so a '%' in concatenated text is logged as is.
    String msg = args == null || args.length == 0 ? format : String.format(format, args);
    // The stack trace goes on its own lines after the message.
    if (t != null) msg = msg + '\n' + Log.getStackTraceString(t);
    Log.println(priority, PapayaConfig.TAG, msg);
  }
}
