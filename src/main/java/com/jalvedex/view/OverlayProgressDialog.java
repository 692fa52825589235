package com.jalvedex.view;

import android.content.Context;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import com.jalvedex.utils.ViewUtils;

/** An overlay dialog with a spinning wheel before its title, for work under way. */
public class OverlayProgressDialog extends OverlayCustomDialog {
  public OverlayProgressDialog(Context context) {
    super(context);
    ProgressBar progress = new ProgressBar(context);
    progress.setIndeterminate(true);
    LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewUtils.rp(28), ViewUtils.rp(28));
    lp.rightMargin = ViewUtils.rp(6);
    // Index 0 puts the wheel ahead of whatever titleContent already holds, so it shows before the
    // title.
    titleContent.addView(progress, 0, lp);
  }
}
