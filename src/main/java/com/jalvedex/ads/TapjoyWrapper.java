/*
 * Keeps the Tapjoy SDK instance created at startup and asks the SDK to finalize it on shutdown.
 * Both steps log failures instead of throwing.
 */
package com.jalvedex.ads;

import android.app.Application;

import com.jalvedex.Papaya;
import com.jalvedex.utils.LogUtils;
import com.tapjoy.TapjoyConnect;

public class TapjoyWrapper {

  /**
   * Stays null if initialize() failed or has not run, so getTapjoyConnectInstance() can answer
   * null.
   */
  private static TapjoyConnect tapjoyConnectInstance;

  public static TapjoyConnect getTapjoyConnectInstance() {
    return tapjoyConnectInstance;
  }

  private TapjoyWrapper() {
    super();
  }

  public static void initialize(Application applicationContext) {
    try {
      tapjoyConnectInstance = TapjoyConnect.getTapjoyConnectInstance(applicationContext);
    } catch (Exception e) {
      LogUtils.w("Failed to initialize tapjoy sdk:" + e);
    }
  }

  /**
   * Looks the instance up again through the SDK instead of using the stored field.
   */
  public static void destroy() {
    try {
      TapjoyConnect.getTapjoyConnectInstance(Papaya.getApplicationContext()).finalize();
    } catch (Exception e) {
      LogUtils.w("Failed to destroy tapjoy:" + e);
    }
  }

}
