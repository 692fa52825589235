/*
 * Static glue around the PayPal MEP library. It lazily creates one shared PayPal instance, places
 * a single checkout button at absolute coordinates over a web view, starts payment through
 * PayPalActivity with request code 8, and turns the activity result into a send or a log entry.
 * The static checkoutButton tracks the one button on screen; showing a new one removes the old,
 * and hideButton removes it only from the view it is given.
 */
package com.jalvedex.payment;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.AbsoluteLayout;

import com.jalvedex.PPYActivityManager;
import com.jalvedex.Papaya;
import com.jalvedex.utils.LogUtils;
import com.jalvedex.utils.ViewUtils;
import com.jalvedex.utils.WebUtils;
import com.jalvedex.view.CustomDialog;
import com.jalvedex.view.WebListDialogWrapper;
import com.jalvedex.web.PPYWebView;
import com.paypal.android.MEP.CheckoutButton;
import com.paypal.android.MEP.PayPal;
import com.paypal.android.MEP.PayPalActivity;
import com.paypal.android.MEP.PayPalPayment;

import edu.umd.cs.findbugs.annotations.CheckForNull;

public class PaypalWrapper {
  
  private PaypalWrapper() {
  }
  
  private static PayPal payPal;
  private static CheckoutButton checkoutButton;
    
  public static void initialize(Context appContext) {
  }
  
  public static CheckoutButton getPaymentButton(Activity activity, int textStyle, int payType) {
    long begin = System.currentTimeMillis();
    
    // This local shadows the static field, so this method itself never changes the tracked button.
    CheckoutButton checkoutButton;
    // The PayPal instance is created on the first call, with shipping turned off, and reused by
    // every later call.
    if (payPal == null) {
      payPal = PayPal.initWithAppID((Papaya.getApplicationContext()), "YOUR_PAYPAL_APP_ID", 1);
      payPal.setShippingEnabled(false);
    }           
    checkoutButton = payPal.getPaymentButton(textStyle, activity, payType);
    
    LogUtils.i("getPaymentButton time %dms", (System.currentTimeMillis() - begin));    
    
    return checkoutButton;
  }
  
  public static void showCheckoutButton(@CheckForNull final PPYWebView webView, final int style, final int x, final int y, final String json) { 
    if (webView == null) return;
    try {
      final Activity activity = webView.getOwnerActivity();
      if (activity == null) return;
      // Only one button is kept: any earlier one is detached before the new button replaces the
      // static reference.
      if (checkoutButton != null)
        ViewUtils.removeFromSuperView(checkoutButton);
      checkoutButton = getPaymentButton(activity, style, 1);
      // x and y are absolute offsets inside the web view.
      checkoutButton.setLayoutParams(new AbsoluteLayout.LayoutParams(
          AbsoluteLayout.LayoutParams.WRAP_CONTENT, AbsoluteLayout.LayoutParams.WRAP_CONTENT, x, y));
      ViewUtils.addView(webView, checkoutButton, true);
      checkoutButton.setOnClickListener(new View.OnClickListener() {
        public void onClick(View v) {
          // Each click builds a new dialog from the json text given when the button was shown.
          final WebListDialogWrapper dialogWrapper = new WebListDialogWrapper(new CustomDialog.Builder(activity).create(), webView, WebUtils.parseJsonObject(json));
          dialogWrapper.getDialog().show();
        }
      });
    } catch (Exception e) {
      LogUtils.e(e, "Failed in showCheckoutButton");
    }
  }
  
  public static void showPayment(Activity activity, final float price, final String currencyCode) {
    if (activity == null) return;
    try {
      PayPalPayment newPayment = new PayPalPayment();
      newPayment.setAmount(price);
      newPayment.setCurrency(currencyCode);
      newPayment.setRecipient("billing@merchant.example");
      newPayment.setItemDescription("buy credits");
      newPayment.setMerchantName("Sample Merchant");
      Intent paypalIntent = new Intent((Papaya.getApplicationContext()), PayPalActivity.class);
      paypalIntent.putExtra("com.paypal.android.PAYPAL_PAYMENT", newPayment);
      // The caller's result handling must match request code 8 to recognize this payment.
      PPYActivityManager.startActivityForResult(activity, paypalIntent, 8);
    } catch (Exception e) {
      LogUtils.e(e, "Failed in showPayment");
    }
  }
  
  public static void hideButton(View webView) {
    try {
      // Removes the button only when its parent is this exact view, so hiding from a different web
      // view leaves it in place.
      if (checkoutButton != null && checkoutButton.getParent() == webView) {
        ViewUtils.removeFromSuperView(checkoutButton);
        checkoutButton = null;
      }
    } catch (Exception e) {
      LogUtils.e(e, "Failed in hideButton");
    }
  }
  
  public static void onActivityFinished(int resultCode, Intent data) {
    // -1 is Activity.RESULT_OK, which sends the transaction ID with code 500; 2 is only logged as
    // a failure; any other code, including 0 for cancel, is ignored.
    switch(resultCode) {
      case -1:
        try {
          // A null data intent throws here and is logged by the catch below.
          String transactionID = data.getStringExtra("com.paypal.android.TRANSACTION_ID");
          Papaya.papaya.send(500, transactionID);
        } catch (Exception e) {
          LogUtils.e(e, "Failed in onActivityFinished");
        }
        break;
        
      case 2:
        try {
          String error_id = data.getStringExtra("com.paypal.android.ERROR_ID");
          String error_message = data.getStringExtra("com.paypal.android.ERROR_MESSAGE");
          LogUtils.w("paypal failed:%s,%s", error_id, error_message);
        } catch (Exception e) {
          LogUtils.e(e, "Failed in onActivityFinished");
        }
        
        break;
    }
  }
}
