/* Stand-in for the Tapjoy connect SDK's TapjoyConnect. Local only: it records and logs what the app asks. */
package com.tapjoy;

import android.content.Context;

import com.jalvedex.utils.LogUtils;

import java.util.ArrayList;
import java.util.List;

/** One connection per application; it records "connect", "actionComplete:ID" and "finalize". */
public class TapjoyConnect {
  /** What this stand-in was asked, oldest first. */
  public static final List<String> recorded = new ArrayList<String>();

  private static TapjoyConnect instance;

  private TapjoyConnect(Context appContext) {
    LogUtils.i("tapjoy connected for %s", appContext.getPackageName());
    recorded.add("connect");
  }

  /** Connects on first use; later calls answer the same connection until it is finalized. */
  public static synchronized TapjoyConnect getTapjoyConnectInstance(Context context) {
    if (instance == null)
      instance = new TapjoyConnect(context.getApplicationContext());
    return instance;
  }

  /** Reports that the user completed the pay-per-action with this id. */
  public void actionComplete(String actionId) {
    LogUtils.i("tapjoy action complete: %s", actionId);
    recorded.add("actionComplete:" + actionId);
  }

  /** Ends the connection; the next getTapjoyConnectInstance connects again. */
  @Override
  public void finalize() {
    synchronized (TapjoyConnect.class) {
      if (instance == this) instance = null;
    }
    recorded.add("finalize");
  }
}
