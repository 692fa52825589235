/* Stand-in for the Everbadge connect SDK's Everbadge activity. Local only: it logs its start and closes. */
package com.everbadge.connect;

import android.app.Activity;
import android.os.Bundle;

import com.jalvedex.utils.LogUtils;

public class Everbadge extends Activity {
  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    LogUtils.i("everbadge started");
    finish();
  }
}
