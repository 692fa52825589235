/* Stand-in for the PayPal mobile payments library's PayPalActivity. No payment service here: it answers cancelled. */
package com.paypal.android.MEP;

import android.app.Activity;
import android.os.Bundle;

import com.jalvedex.utils.LogUtils;

public class PayPalActivity extends Activity {
  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    LogUtils.i("paypal payment %s: cancelled", getIntent().getSerializableExtra("com.paypal.android.PAYPAL_PAYMENT"));
    setResult(RESULT_CANCELED);
    finish();
  }
}
