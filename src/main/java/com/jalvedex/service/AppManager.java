package com.jalvedex.service;

import android.content.Context;
import android.content.pm.PackageInfo;

import com.jalvedex.Papaya;
import com.jalvedex.utils.LogUtils;

import java.util.List;
import java.util.Vector;

/**
 * Knows the apps installed on the device and reports them to the server once a login has
 * succeeded (Session calls sendReport).
 */
public class AppManager {
  /**
   * The report's command; it follows the device report (112) that login sends just before. The
   * server sends no answer.
   */
  public static final int CMD_REPORT = 113;

  /**
   * Cleared and refilled only by initialize, so sendReport sends an empty list before the first
   * initialize.
   */
  private static final Vector<Object> installedPackages = new Vector<Object>();

  /** Reads the installed packages' names. */
  public static void initialize(Context context) {
    synchronized (installedPackages) {
      // Cleared before listing, so a failed listing leaves an empty list rather than the previous
      // one.
      installedPackages.clear();
      try {
        List<PackageInfo> packages = context.getPackageManager().getInstalledPackages(0);
        for (PackageInfo p : packages)
          installedPackages.add(p.packageName);
      } catch (Exception e) {
        LogUtils.w(e, "Failed to list installed packages");
      }
    }
  }

  /** Sends CMD_REPORT with the list of installed package names. */
  public static void sendReport() {
    Vector<Object> packages;
    synchronized (installedPackages) {
      // Copied under the lock, so the send runs unlocked and never sees a half-refilled list.
      packages = new Vector<Object>(installedPackages);
    }
    Papaya.send(CMD_REPORT, packages);
  }
}
