/*
 * Two private checks that both return false, plus a private static Dialog field.
 */
package com.jalvedex.payment;

import android.app.Dialog;

public class ZongWrapper {
  
  private static boolean isSimulationMode() {
    return false;
  }
  
  private static boolean isDebugMode() {
    return false;
  }
  
  private static Dialog dia;
}
