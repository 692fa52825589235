/* Stand-in for the Fiksu app-tracking SDK's FiksuTrackingManager. Local only: it records and logs the events. */
package com.fiksu.asotracking;

import android.app.Activity;
import android.app.Application;

import com.jalvedex.utils.LogUtils;

import java.util.ArrayList;
import java.util.List;

public class FiksuTrackingManager {
  /** The events uploaded, oldest first: "launch:PACKAGE" or "purchase:USER:PRICE:CURRENCY". */
  public static final List<String> recorded = new ArrayList<String>();

  private FiksuTrackingManager() {
  }

  public static void uploadLaunchEvent(Application application) {
    LogUtils.i("fiksu launch event");
    recorded.add("launch:" + application.getPackageName());
  }

  public static void uploadPurchaseEvent(Activity activity, String username, double price, String currency) {
    LogUtils.i("fiksu purchase event: %s %s %s", username, price, currency);
    recorded.add("purchase:" + username + ":" + price + ":" + currency);
  }
}
