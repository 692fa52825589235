package com.jalvedex.view;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.Window;

import com.jalvedex.web.WebViewController;

/**
 * A dialog showing one page, e.g. a link a game opens. The page's close() dismisses it, and
 * dismissing it destroys its web view.
 */
public class WebDialog extends Dialog {
  private final WebViewController controller;

  public WebDialog(Context context) {
    super(context);
    requestWindowFeature(Window.FEATURE_NO_TITLE);
    controller = new WebViewController(context, this);
    setContentView(controller.getContentLayout());
    // Every way the dialog goes away comes through here, so the controller is closed however the
    // dialog is dismissed.
    setOnDismissListener(new DialogInterface.OnDismissListener() {
      @Override
      public void onDismiss(DialogInterface dialog) {
        controller.close();
      }
    });
  }

  public WebViewController getController() {
    return controller;
  }
}
