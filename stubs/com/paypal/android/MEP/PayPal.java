/* Stand-in for the PayPal mobile payments library's PayPal class. Local only: it records and logs what the app asks; no payment is made. */
package com.paypal.android.MEP;

import android.app.Activity;
import android.content.Context;

import com.jalvedex.utils.LogUtils;

import java.util.ArrayList;
import java.util.List;

public class PayPal {
  /** The calls made, oldest first: "init:APPID:ENV", "shipping:BOOL", "button:STYLE:TYPE". */
  public static final List<String> recorded = new ArrayList<String>();

  private boolean shippingEnabled = true;

  private PayPal() {
  }

  /** Initializes the library for this app id in the given environment. */
  public static PayPal initWithAppID(Context context, String appId, int environment) {
    LogUtils.i("paypal init %s, environment %d", appId, environment);
    recorded.add("init:" + appId + ":" + environment);
    return new PayPal();
  }

  public void setShippingEnabled(boolean enabled) {
    shippingEnabled = enabled;
    recorded.add("shipping:" + shippingEnabled);
  }

  /** A new checkout button for this activity. */
  public CheckoutButton getPaymentButton(int textStyle, Activity activity, int paymentType) {
    recorded.add("button:" + textStyle + ":" + paymentType);
    return new CheckoutButton(activity);
  }
}
