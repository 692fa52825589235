package com.jalvedex.offer.core;

import android.content.Context;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

/**
 * A row with a spinner and the localized "loading" text on the dark alert frame.
 */
public final class LoadingView extends LinearLayout {
  private ProgressBar progressBar;
  private TextView messageView;

  public LoadingView(Context context) {
    super(context);
    setBackgroundResource(android.R.drawable.alert_dark_frame);
    this.progressBar = new ProgressBar(context);
    this.messageView = new TextView(context, null, android.R.attr.textAppearanceMedium);
    this.messageView.setBackgroundColor(0);
    this.messageView.setText(Messages.getString("LoadingView.loading"));
    // 17 is Gravity.CENTER, which centers the text both ways.
    this.messageView.setGravity(17);
    LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(Dialogs.dpToPx(28), Dialogs.dpToPx(28));
    lp.setMargins(Dialogs.dpToPx(5), Dialogs.dpToPx(5), Dialogs.dpToPx(5), Dialogs.dpToPx(5));
    addView(this.progressBar, lp);
    // -2 and -1 are WRAP_CONTENT and MATCH_PARENT: the text takes its own width and the full row
    // height.
    lp = new LinearLayout.LayoutParams(-2, -1);
    lp.rightMargin = Dialogs.dpToPx(5);
    addView(this.messageView, lp);
  }
}
