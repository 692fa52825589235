/* Stand-in for the Google Analytics SDK's install-referrer receiver (AnalyticsReceiver). Local only: it records the referrer it gets. */
package com.google.android.apps.analytics;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.jalvedex.utils.LogUtils;

import java.util.ArrayList;
import java.util.List;

public class AnalyticsReceiver extends BroadcastReceiver {
  /** The referrer extra of each intent received, oldest first. */
  public static final List<String> recorded = new ArrayList<String>();

  @Override
  public void onReceive(Context context, Intent intent) {
    String referrer = intent.getStringExtra("referrer");
    LogUtils.i("GA referrer: %s", referrer);
    recorded.add(referrer);
  }
}
