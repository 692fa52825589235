/*
 * Lays out TabItem views in a horizontal row with equal weights and tracks which one is selected.
 * Clicking a tab selects it through setFocusedTab() and then reports its index to the
 * OnTabSelectionListener. The selected index also sets the child drawing order and triggers
 * redraws when that tab's drawable state changes.
 */
package com.jalvedex.view;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.LinearLayout;

import com.jalvedex.utils.ViewUtils;

import java.util.ArrayList;

public class TabBarContentView extends LinearLayout {
  private static final int DEFAULT_HEIGHT = 63;
  
  private ArrayList<TabItem> tabs = new ArrayList<TabItem>();

  private int mSelectedTab = 0;
  private OnTabSelectionListener onTabSelectionListener;

  public interface OnTabSelectionListener {
    void onTabSelected(TabBarContentView bar, int index);
  }

  public TabBarContentView(Context context) {
    super(context);
    initTabBar();
  }

  private class TabClickListener implements OnClickListener {
    int index;
    
    private TabClickListener(int idx) {
      index = idx;
    }
    
    @Override
    public void onClick(View v) {
      setFocusedTab(tabs.indexOf(v));
      if (onTabSelectionListener != null) {
        onTabSelectionListener.onTabSelected(TabBarContentView.this, index);
      }     
    }
  }
  public void addTab(Drawable drawable, String text) {
    TabItem item = new TabItem(getContext());
    item.getImageView().setImageDrawable(drawable);    
    item.getTextView().setText(text);
    
    LayoutParams lp = new LayoutParams(LayoutParams.WRAP_CONTENT, ViewUtils.rp(DEFAULT_HEIGHT), 1.0f);
    lp.setMargins(0, 0, 0, 0);
    item.setLayoutParams(lp);
    item.setFocusable(true);
    item.setClickable(true);
    // The index is the list size before adding, so the first tab gets 0, and the listener always
    // reports that fixed index.
    item.setOnClickListener(new TabClickListener(tabs.size()));
    tabs.add(item);
    addView(item);
  }
  
  public TabItem getTabItem(int index) {
    return tabs.get(index);
  }
  
  public int getTabCount() {
    return tabs.size();
  }

  public OnTabSelectionListener getOnTabSelectionListener() {
    return onTabSelectionListener;
  }

  public void setOnTabSelectionListener(OnTabSelectionListener listener) {
    onTabSelectionListener = listener;
  }

  /**
   * Out-of-range indexes are ignored. Otherwise every tab is deselected before the chosen one is
   * selected, so exactly one tab ends up marked.
   */
  public void setFocusedTab(int idx) {
    if (idx < 0 || idx >= tabs.size())
      return;

    for (TabItem b : tabs)
      b.setSelected(false);

    tabs.get(idx).setSelected(true);
    mSelectedTab = idx;
  }

  protected void initTabBar() {
    setOrientation(HORIZONTAL);
    setMinimumHeight(ViewUtils.rp(DEFAULT_HEIGHT));
  }

  @Override
  protected int getChildDrawingOrder(int childCount, int i) {
    // Draws the selected tab last, on top, and moves later tabs forward by one. Example: with 4
    // children and tab 1 selected, slots 0, 1, 2, 3 draw children 0, 2, 3, 1.
    return (i == childCount - 1) ? mSelectedTab : (i >= mSelectedTab) ? i + 1
        : i;
  }

  @Override
  public void childDrawableStateChanged(View child) {
    // The size check keeps tabs.get(mSelectedTab) from failing before any tab is added.
    if (tabs.size() > 0 && child == tabs.get(mSelectedTab))
        invalidate();
    super.childDrawableStateChanged(child);
  }
}
