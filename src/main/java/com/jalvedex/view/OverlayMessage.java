/*
 * Shows a child view as a small toast-type window, near the top by default, that hides itself
 * after a timeout or when tapped. show() adds the view through the WindowManager and schedules a
 * HideTask. onAttachedToWindow() then updates the window to be non-focusable and not touch-modal
 * and plays a slide animation chosen from the gravity. hide() and the tap handler both cancel the
 * pending task and detach the view.
 */
package com.jalvedex.view;

import android.content.Context;
import android.graphics.PixelFormat;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.LayoutAnimationController;
import android.widget.FrameLayout;

import com.jalvedex.utils.CancelableTask;
import com.jalvedex.utils.LogUtils;
import com.jalvedex.utils.ViewUtils;

public class OverlayMessage extends FrameLayout implements View.OnClickListener {
  public static final int DEFAULT_TIMEOUT = 5000;
  protected OnClickListener onClickListener;

  protected HideTask hideTask;
  protected int hideTimeout = DEFAULT_TIMEOUT;

  protected int gravity = Gravity.TOP;
  protected float alpha = 0.95f;

  protected WindowManager wm;
  protected View childView;

  public OverlayMessage(Context context, View childView) {
    super(context);
    wm = ViewUtils.getWindowManager(context);
    this.childView = childView;
    LayoutParams lp = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
    addView(childView, lp);
    // The view listens to its own clicks, and the setOnClickListener override stores a caller's
    // listener instead of replacing this one. A tap therefore always hides the message before the
    // caller is told.
    super.setOnClickListener(this);
  }

  @Override
  public void setOnClickListener(OnClickListener l) {
    this.onClickListener = l;
  }

  public int getGravity() {
    return gravity;
  }

  public void setGravity(int gravity) {
    this.gravity = gravity;
  }

  public int getHideTimeout() {
    return hideTimeout;
  }

  /**
   * A value of 0 or less turns off auto-hide for later shows.
   */
  public void setHideTimeout(int hideTimeout) {
    this.hideTimeout = hideTimeout;
  }

  public void show() {
    show(null);
  }

  public void show(Context context) {
    try {
      // Detaching first keeps the add below from failing when the message is already showing.
      if (getParent() != null) {
        wm.removeView(this);
      }
    } catch (Exception e) {}

    if(context != null) {
      wm = ViewUtils.getWindowManager(context); 
    }
  
    try {
      if (wm != null) {
        WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
        lp.width = WindowManager.LayoutParams.WRAP_CONTENT;
        lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
        // verticalMargin is a fraction of the screen height, so 0.08 moves the window 8% in from
        // the gravity edge.
        lp.verticalMargin = 0.08f;
        lp.alpha = alpha;
        lp.gravity = gravity;
        lp.windowAnimations = android.R.style.Animation_Toast;
        lp.format = PixelFormat.TRANSLUCENT;
        lp.type = WindowManager.LayoutParams.TYPE_TOAST;
        wm.addView(this, lp);
      } else {
        LogUtils.w("wm is null");
      }
    } catch (Exception e) {
      LogUtils.w(e, "Failed to showInContext");
    }
    // Any earlier timer is cancelled, so showing again restarts the countdown. With the default
    // 5000, a re-show at 3 s hides at 8 s rather than at 5 s.
    CancelableTask.cancelTask(hideTask);
    if(hideTimeout > 0) {
      hideTask = new HideTask();
      ViewUtils.postDelayed(hideTask, hideTimeout);
    }
  }

  public void hide() {
    CancelableTask.cancelTask(hideTask);
    try {
      if (wm != null && getParent() != null)
        wm.removeView(this);
    } catch (Exception e) {}
  }

  @Override
  protected void onAttachedToWindow() {
    try {
      super.onAttachedToWindow();
      // The params are rebuilt with FLAG_NOT_FOCUSABLE and FLAG_NOT_TOUCH_MODAL, which the params
      // used in show() lack, so touches outside the message go to the windows behind.
      if(childView != null && wm != null) {
        WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
        lp.width = WindowManager.LayoutParams.WRAP_CONTENT;
        lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
        lp.gravity = gravity;
        lp.windowAnimations = android.R.style.Animation_Toast;
        lp.verticalMargin = 0.08f;
        lp.format = PixelFormat.TRANSLUCENT;
        lp.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE |
          WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL;
        lp.alpha = alpha;
        wm.updateViewLayout(this, lp);
        Animation anim = ViewUtils.makeSlideAnimation(gravity);
        anim.setDuration(667);
        LayoutAnimationController lc = new LayoutAnimationController(anim);
        setLayoutAnimation(lc);
        startLayoutAnimation();
      }
    } catch (Exception e) {
      LogUtils.w(e, "Failed to onAttachedToWindow");
    }
  }

  public void onClick(View v) {
    try {
      hide();
      if(onClickListener != null) {
        onClickListener.onClick(this);
      }
    } catch (Exception e) {
    }
  }

  /**
   * Posted by show() and cancelled through CancelableTask.cancelTask by both show() and hide().
   */
  private class HideTask extends CancelableTask {
    @Override
    protected void runTask() {
      hide();
    }
  }
}
