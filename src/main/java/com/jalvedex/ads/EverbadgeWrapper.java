/*
 * Starts the Everbadge activity through PPYActivityManager during startup and logs any exception,
 * so the startup sequence goes on without it.
 */
package com.jalvedex.ads;

import android.content.Context;
import android.content.Intent;

import com.everbadge.connect.Everbadge;
import com.jalvedex.PPYActivityManager;
import com.jalvedex.utils.LogUtils;

import edu.umd.cs.findbugs.annotations.NonNull;

public class EverbadgeWrapper {
  public static void initialize(@NonNull Context ctx) {
    try {
      PPYActivityManager.startActivity(new Intent(ctx, Everbadge.class));
    } catch (Exception e) {
      LogUtils.e(e, "Failed to initialize Everbadge");
    }
  }

}
