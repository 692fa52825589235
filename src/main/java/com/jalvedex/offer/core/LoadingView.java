/*
 * A horizontal row on a dark alert frame showing a fixed-size spinner followed by a localized
 * loading label, with every size converted from dp through Dialogs.dpToPx.
 */
package com.jalvedex.offer.core;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

public final class LoadingView extends LinearLayout {
  private ProgressBar progressBar;
  private TextView messageView;

  public LoadingView(Context context) {
    super(context);
    setBackgroundResource(android.R.drawable.alert_dark_frame);
    this.progressBar = new ProgressBar(context);
    // The label comes from Messages, so loadMessages must have run first or the key appears
    // wrapped in exclamation marks.
    this.messageView = new TextView(context, null, android.R.attr.textAppearanceMedium);
    this.messageView.setBackgroundColor(Color.TRANSPARENT);
    this.messageView.setText(Messages.getString("LoadingView.loading"));
    this.messageView.setGravity(Gravity.CENTER);
    // The spinner is 28dp square with a 5dp margin on every side.
    LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(Dialogs.dpToPx(28), Dialogs.dpToPx(28));
    lp.setMargins(Dialogs.dpToPx(5), Dialogs.dpToPx(5), Dialogs.dpToPx(5), Dialogs.dpToPx(5));
    addView(this.progressBar, lp);
    // The text takes its own width and the full row height.
    lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT);
    lp.rightMargin = Dialogs.dpToPx(5);
    addView(this.messageView, lp);
  }
}
