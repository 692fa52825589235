/* Stand-in for the PayPal mobile payments library's CheckoutButton: a plain button with a word on it. */
package com.paypal.android.MEP;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;

public class CheckoutButton extends LinearLayout {
  public CheckoutButton(Context context) {
    super(context);
    setGravity(Gravity.CENTER);
    setBackgroundColor(Color.rgb(0xFF, 0xC4, 0x39));
    setClickable(true);
    TextView label = new TextView(context);
    label.setText("PayPal");
    label.setTextColor(Color.rgb(0x00, 0x30, 0x87));
    label.setPadding(24, 12, 24, 12);
    addView(label);
  }
}
