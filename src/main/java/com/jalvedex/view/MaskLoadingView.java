package com.jalvedex.view;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

/**
 * A dark translucent box with a spinner, laid over a page while it loads.
 */
public class MaskLoadingView extends FrameLayout {
  /**
   * An alpha of 0xa0 is 160 out of 255, so the black is about 63% opaque.
   */
  private static final int MASK_COLOR = Color.argb(0xa0, 0, 0, 0);

  /**
   * @param spinnerStyle 1 for the large spinner, anything else for the small one
   * @param messageID string resource shown under the spinner, or 0 for none
   */
  public MaskLoadingView(Context context, int spinnerStyle, int messageID) {
    super(context);
    setBackgroundColor(MASK_COLOR);
    LinearLayout box = new LinearLayout(context);
    box.setOrientation(LinearLayout.VERTICAL);
    box.setGravity(Gravity.CENTER);
    // The padding is 12 dp in pixels: at a density of 2.0 that is 24 px.
    int padding = (int) (12 * context.getResources().getDisplayMetrics().density);
    box.setPadding(padding, padding, padding, padding);
    box.addView(new ProgressBar(context, null, spinnerStyle == 1 ? android.R.attr.progressBarStyleLarge
        : android.R.attr.progressBarStyleSmall));
    if (messageID != 0) {
      TextView text = new TextView(context);
      text.setTextColor(Color.WHITE);
      text.setText(messageID);
      box.addView(text);
    }
    // The box wraps its content and sits in the middle of the mask, which fills whatever space it
    // is given.
    addView(box, new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER));
  }
}
