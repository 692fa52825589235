/*
 * Stacks a full-width tab row, 63 scaled units high, above a 5-unit strip drawn with
 * tab_bottom_bg. getTabsView() exposes the row so callers can add tabs and listen for selection.
 */
package com.jalvedex.view;

import android.content.Context;
import android.view.View;
import android.widget.LinearLayout;

import com.jalvedex.base.RR;
import com.jalvedex.utils.ViewUtils;

public class TabBar extends LinearLayout {
  private TabBarContentView contentView;
  private View bottomView;
  
  public TabBar(Context context) {
    super(context);
    setOrientation(LinearLayout.VERTICAL);
    
    contentView = new TabBarContentView(context);
    LayoutParams lp = new LayoutParams(LayoutParams.FILL_PARENT,
        ViewUtils.rp(63));
    addView(contentView, lp);
    
    bottomView = new View(context);
    bottomView.setBackgroundResource(RR.drawableID("tab_bottom_bg"));
    LayoutParams bottomLp = new LayoutParams(LayoutParams.FILL_PARENT,
      ViewUtils.rp(5));
    addView(bottomView, bottomLp);
  }
  
  public TabBarContentView getTabsView() {
    return contentView;
  }
}
