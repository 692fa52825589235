/*
 * A bottom-bar tab built in code as a vertical stack: a fixed-size frame with the icon and a badge
 * over its top right corner, then a one-line label. The background follows the view's own selected
 * and pressed states, so the bar only needs to call setSelected. Callers set the picture, text and
 * count through the three getters.
 */
package com.jalvedex.view;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.jalvedex.utils.LangUtils;
import com.jalvedex.utils.ViewUtils;

/**
 * One tab of TabBarContentView: an icon with a badge on its top right corner, and a label below.
 * The selected tab has a lighter background.
 */
public class TabItem extends LinearLayout {
  private final ImageView imageView;
  private final TextView textView;
  private final BadgeView badgeView;

  public TabItem(Context context) {
    super(context);
    setOrientation(VERTICAL);
    setGravity(Gravity.CENTER);
    // A StateListDrawable uses the first state set that matches, so selected wins over pressed.
    // The empty set matches any state, so it has to be added last as the default.
    StateListDrawable bg = new StateListDrawable();
    bg.addState(new int[] { android.R.attr.state_selected }, new ColorDrawable(0xFF546E7A));
    bg.addState(new int[] { android.R.attr.state_pressed }, new ColorDrawable(0xFF455A64));
    bg.addState(new int[0], new ColorDrawable(0xFF263238));
    setBackgroundDrawable(bg);

    FrameLayout top = new FrameLayout(context);
    imageView = new ImageView(context);
    top.addView(imageView, new FrameLayout.LayoutParams(ViewUtils.rp(32), ViewUtils.rp(32), Gravity.CENTER));
    badgeView = new BadgeView(context);
    top.addView(badgeView, new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT,
        Gravity.TOP | Gravity.RIGHT));
    // The 48 by 38 frame leaves 8 units beside the centered 32 by 32 icon on each side and 3 above
    // it, so the badge pinned to the frame's top right sits partly outside the icon.
    addView(top, new LayoutParams(ViewUtils.rp(48), ViewUtils.rp(38)));

    textView = new TextView(context);
    textView.setTextColor(Color.WHITE);
    textView.setTextSize(12);
    textView.setSingleLine(true);
    textView.setGravity(Gravity.CENTER);
    addView(textView, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
  }

  public ImageView getImageView() {
    return imageView;
  }

  public TextView getTextView() {
    return textView;
  }

  public BadgeView getBadgeView() {
    return badgeView;
  }

  /** A small red label with a count or mark; hidden while it has no value. */
  public static class BadgeView extends TextView {
    public BadgeView(Context context) {
      super(context);
      setTextColor(Color.WHITE);
      setTextSize(11);
      setGravity(Gravity.CENTER);
      setMinWidth(ViewUtils.rp(18));
      int pad = ViewUtils.rp(4);
      setPadding(pad, 0, pad, 0);
      GradientDrawable bg = new GradientDrawable();
      bg.setColor(0xFFD32F2F);
      bg.setCornerRadius(ViewUtils.rp(9));
      setBackgroundDrawable(bg);
      // Stays hidden until setBadgeValue gives it a value.
      setVisibility(View.GONE);
    }

    public void setBadgeValue(String value) {
      setText(value);
      // A value that LangUtils.isEmpty accepts hides the badge again, so clearing it removes the
      // red mark as well as the text.
      setVisibility(LangUtils.isEmpty(value) ? View.GONE : View.VISIBLE);
    }
  }
}
