/*
 * Shows a dialog-like panel as its own toast-type window through the WindowManager, outside any
 * Activity, with an optional icon, title, message, list, custom view and up to three buttons. The
 * nested Builder collects the settings. Its create() runs the constructor, which inflates the
 * layout, then fills the parts and, when items or an adapter are given, swaps a list into the
 * content area. show() first runs updateVisibility() to drop empty sections and adds the view
 * while it is GONE. onAttachedToWindow() then posts the real visibility and window params. Button
 * clicks, list item clicks and a cancelable back key hide the window and call the matching
 * listener.
 */
package com.jalvedex.view;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.PixelFormat;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.ScrollView;

import com.jalvedex.PPYActivityManager;
import com.jalvedex.Papaya;
import com.jalvedex.base.PapayaConfig;
import com.jalvedex.base.RR;
import com.jalvedex.utils.LangUtils;
import com.jalvedex.utils.LogUtils;
import com.jalvedex.utils.ViewUtils;

/**
 * The FrameLayout is the window root, and the inflated layout sits inside it with a 15-unit margin
 * on each side. The class is also the click handler for all three buttons.
 */
public class OverlayCustomDialog extends FrameLayout implements View.OnClickListener {
  /**
   * Used to add, update and remove this view. show(Context) replaces it when given a non-null
   * context.
   */
  protected WindowManager wm;
  protected View childView;

  LinearLayout titleContent;
  ImageView iconView;
  DynamicTextView titleView;
  LinearLayout content;
  DynamicTextView messageView;
  ScrollView scrollView;
  FrameLayout customContent;
  LinearLayout buttonContent;
  Button positiveButton;
  Button neutralButton;
  Button negativeButton;

  /**
   * Stored by setButton and called from onClick and the back-key handler. Any of them may be null,
   * and then a click only hides the dialog.
   */
  OnClickListener positiveListener;
  OnClickListener negativeListener;
  OnClickListener neutralListener;

  /**
   * Null until initListView runs. updateVisibility counts a non-null list as content even when the
   * message is empty.
   */
  ListView listView;
  int iconID;
  Drawable iconDrawable;
  View customView;
  /**
   * Copied into every fresh window params object, so changing alpha or gravity before show()
   * changes the window.
   */
  protected float alpha = 0.95f;
  protected int gravity = Gravity.CENTER;
  /**
   * Read only by the back-key handler. It has no effect on button or item clicks.
   */
  boolean cancelable = true;

  public interface OnClickListener {
    /**
     * This method will be invoked when a button in the dialog is clicked.
     * 
     * @param dialog
     *          The dialog that received the click.
     * @param which
     *          The button that was clicked (e.g.
     *          {@link DialogInterface#BUTTON1}) or the position
     *          of the item clicked.
     */
    void onClick(OverlayCustomDialog dialog, int which);
  }

  /**
   * Every part is looked up by resource name. A missing part is logged and left null, and since
   * scrollView and the three buttons are used right here, a missing one of those throws
   * NullPointerException in this constructor.
   */
  public OverlayCustomDialog(Context context) {
    super(context);
    wm = ViewUtils.getWindowManager(context);

    LayoutInflater inflater = getLayoutInflater();
    childView = inflater.inflate(RR.layoutID("custom_dialog"), null);
    LayoutParams rlp = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
    rlp.leftMargin = ViewUtils.rp(15);
    rlp.rightMargin = ViewUtils.rp(15);
    rlp.topMargin = ViewUtils.rp(15);
    rlp.bottomMargin = ViewUtils.rp(15);
    addView(childView, rlp);

    titleContent = findViewByName("dialog_title_content");
    iconView = findViewByName("dialog_icon");
    titleView = findViewByName("dialog_title");
    content = findViewByName("dialog_content");
    messageView = findViewByName("dialog_message");
    scrollView = findViewByName("dialog_scroll");
    scrollView.setFocusable(false);
    customContent = findViewByName("dialog_custom_content");
    buttonContent = findViewByName("dialog_button_content");
    positiveButton = findViewByName("dialog_button_positive");
    neutralButton = findViewByName("dialog_button_neutral");
    negativeButton = findViewByName("dialog_button_negative");

    // All three buttons route to onClick(View), which tells them apart by identity.
    positiveButton.setOnClickListener(this);
    neutralButton.setOnClickListener(this);
    negativeButton.setOnClickListener(this);
  }

  /**
   * The cast is unchecked, so a view of the wrong type fails with ClassCastException only where
   * the caller assigns the result.
   */
  private <T> T findViewByName(String id) {
    View ret = findViewById(RR.id(id));
    if (ret == null) {
      LogUtils.w("can't find view with id %s", id);
    }
    return (T) ret;
  }

  public void show() {
    show(null);
  }

  /**
   * A non-null context swaps the window manager before the add, so a later show can target another
   * context. Null keeps the current one.
   */
  public void show(Context context) {
    // Section visibility is settled before the add. The root is set GONE so it stays invisible
    // until the posted task in onAttachedToWindow picks its visibility.
    updateVisibility();
    setVisibility(View.GONE);

    try {
      // A view that is already attached is removed first, since adding the same view twice to a
      // window manager fails. Calling show on a showing dialog therefore re-adds it.
      if (getParent() != null) {
        wm.removeView(this);
      }
    } catch (Exception e) {
      LogUtils.e(e, "Failed to removeView in show");
    }

    if(context != null) {
      wm = ViewUtils.getWindowManager(context); 
    }

    try {
      if (wm != null) {
        WindowManager.LayoutParams lp = getWindowManagerLayoutParams();
        wm.addView(this, lp);
      } else {
        LogUtils.w("wm is null");
      }
    } catch (Exception e) {
      LogUtils.w(e, "Failed to showInContext");
    }
  }

  /**
   * Every exception is swallowed, so calling this when the dialog is not shown, or calling it
   * twice, does nothing.
   */
  public void hide() {
    try {
      setVisibility(View.GONE);
      if (wm != null && getParent() != null) {
        wm.removeView(this);
      }
    } catch (Exception e) {}
  }

  /**
   * Only disables the three buttons. Nothing that isLoading reads is changed.
   */
  public void showLoading() {
    positiveButton.setEnabled(false);
    neutralButton.setEnabled(false);
    negativeButton.setEnabled(false);
  }

  public void hideLoading() {
    positiveButton.setEnabled(true);
    neutralButton.setEnabled(true);
    negativeButton.setEnabled(true);
  }

  /**
   * Returns false here, so in the back-key handler the cancel branch depends on cancelable alone
   * unless a subclass overrides this.
   */
  public boolean isLoading() {
    return false;
  }

  @Override
  protected void onAttachedToWindow() {
    try {
      if (childView != null && wm != null && getParent() != null) {
        ViewUtils.post(new Runnable() {
          public void run() {
            if (getParent() != null) {
              // VISIBLE only while PPYActivityManager reports an active activity. Otherwise the
              // window stays attached but GONE.
              setVisibility(getPreferredVisibility());
              wm.updateViewLayout(OverlayCustomDialog.this, getWindowManagerLayoutParams());
            }
          }
        });
      }
      super.onAttachedToWindow();
    } catch (Exception e) {}
  }

  public ListView getListView() {
    return listView;
  }

  /**
   * Gets one of the buttons used in the dialog.
   * 
   * If a button does not exist in the dialog, null will be returned.
   * 
   * @param whichButton
   *          The identifier of the button that should be returned.
   *          For example, this can be {@link DialogInterface#BUTTON1}.
   * @return The button from the dialog, or null if a button does not exist.
   */
  public Button getButton(int whichButton) {
    // BUTTON1 maps to positive, BUTTON2 to negative and BUTTON3 to neutral. Any other value
    // returns null.
    Button button = null;
    switch (whichButton) {
      case DialogInterface.BUTTON1:
        button = positiveButton;
      break;
      case DialogInterface.BUTTON2:
        button = negativeButton;
      break;
      case DialogInterface.BUTTON3:
        button = neutralButton;
      break;
    }
    return button;
  }

  public DynamicTextView getTitleView() {
    return titleView;
  }

  public DynamicTextView getMessageView() {
    return messageView;
  }

  public void setTitle(int id) {
    titleView.setText(id);
  }

  public void setTitle(CharSequence title) {
    titleView.setText(title);
  }

  public void setMessage(int id) {
    getMessageView().setText(id);
  }

  public void setMessage(CharSequence message) {
    getMessageView().setText(message);
  }

  /**
   * Replaces any earlier custom view. Passing null just empties the container, and
   * updateVisibility then falls back to the message or list.
   */
  public void setView(View view) {
    this.customView = view;
    customContent.removeAllViews();
    if(customView != null) {
      customContent.addView(customView);
    }
  }

  public void setPositiveButton(CharSequence text, final OnClickListener listener) {
    setButton(DialogInterface.BUTTON1, text, listener);
  }

  public void setNegativeButton(CharSequence text, final OnClickListener listener) {
    setButton(DialogInterface.BUTTON2, text, listener);
  }

  public void setNeutralButton(CharSequence text, final OnClickListener listener) {
    setButton(DialogInterface.BUTTON3, text, listener);
  }

  /**
   * Set the text of one of the dialog's buttons and the listener to be
   * invoked when it is pressed.
   * 
   * @param whichButton
   *          Which button to set the listener on: BUTTON1, BUTTON2, BUTTON3.
   * @param text
   *          The text to display in the button.
   * @param listener
   *          The {@link OnClickListener} to use.
   */
  public void setButton(int whichButton, CharSequence text, final OnClickListener listener) {
    // An unknown identifier gives a null button, so the call does nothing. The listener is stored
    // under the same mapping getButton uses. Empty text makes updateVisibility hide that button
    // even when a listener is set.
    Button button = getButton(whichButton);
    if(button != null) {
      button.setText(text);
      switch (whichButton) {
        case DialogInterface.BUTTON1:
          positiveListener = listener;
        break;
        case DialogInterface.BUTTON2:
          negativeListener = listener;
        break;
        case DialogInterface.BUTTON3:
          neutralListener = listener;
        break;
      }
    }
  }

  /**
   * Both icon setters write the same ImageView, so whichever runs last is shown.
   */
  public void setIcon(int resId) {
    iconView.setImageResource(resId);
    iconID = resId;
  }

  public void setIcon(Drawable icon) {
    iconView.setImageDrawable(icon);
    iconDrawable = icon;
  }

  public void setTitleBgRes(int resid) {
    titleContent.setBackgroundResource(resid);
  }

  public void setTitleColor(int color) {
    titleView.setTextColor(color);
  }

  public boolean isCancelable() {
    return cancelable;
  }

  public void setCancelable(boolean cancelable) {
    this.cancelable = cancelable;
  }

  protected LayoutInflater getLayoutInflater() {
    return LayoutInflater.from(getContext());
  }

  /**
   *
   * @param adapter
   *          The adapter used to supply the items.
   * @param onClickListener
   *          The {@link OnClickListener} to use.
   */
  void initListView(ListAdapter adapter, final OnClickListener onClickListener, final AdapterView.OnItemSelectedListener onItemSelectedListener) {
    // A fresh list is inflated from list_dialog on each call and replaces everything in content,
    // so calling again drops the previous list.
    listView = (ListView) getLayoutInflater().inflate(RR.layoutID("list_dialog"), null);
    listView.setAdapter(adapter);

    // When both listeners are given, only the item-selected listener is attached. Item clicks then
    // neither hide the dialog nor reach the click listener.
    if(onItemSelectedListener != null) {
      listView.setOnItemSelectedListener(onItemSelectedListener);
    } else if(onClickListener != null) {
      listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
        public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
          // The dialog is hidden before the listener runs. The listener receives the item
          // position, for example 2 for the third item.
          dismiss();
          onClickListener.onClick(OverlayCustomDialog.this, position);
        }
      });
    }

    content.removeAllViews();
    content.addView(listView);
  }

  /**
   * Dismiss the dialog.
   */
  private void dismiss() {
    hide();
  }

  /**
   * A custom view wins over the message and the list. Example: with no custom view, an empty
   * message and no list, content is GONE; with message text it is VISIBLE.
   */
  void updateVisibility() {
    // Visibility for content
    if(customView != null) {
      customContent.setVisibility(View.VISIBLE);
      content.setVisibility(View.GONE);
    } else {
      customContent.setVisibility(View.GONE);
      if(LangUtils.isEmpty(messageView.getText()) && listView == null) {
        content.setVisibility(View.GONE);
      } else {
        content.setVisibility(View.VISIBLE);
      }
    }

    // The button bar disappears only when all three texts are empty. Otherwise each button follows
    // its own text: only positive text set gives a bar holding one button.
    if(LangUtils.isEmpty(positiveButton.getText()) && LangUtils.isEmpty(neutralButton.getText()) && LangUtils.isEmpty(negativeButton.getText())) {
      buttonContent.setVisibility(View.GONE);
    } else {
      buttonContent.setVisibility(View.VISIBLE);
      positiveButton.setVisibility(LangUtils.isEmpty(positiveButton.getText()) ? View.GONE : View.VISIBLE);
      negativeButton.setVisibility(LangUtils.isEmpty(negativeButton.getText()) ? View.GONE : View.VISIBLE);
      neutralButton.setVisibility(LangUtils.isEmpty(neutralButton.getText()) ? View.GONE : View.VISIBLE);
    }
  }

  /**
   * Hides first, then calls the listener of the clicked button with its BUTTON1, BUTTON2 or
   * BUTTON3 identifier. A null listener still leaves the dialog hidden.
   */
  public void onClick(View v) {
    dismiss();

    if (v == positiveButton) {
      if (positiveListener != null)
        positiveListener.onClick(this, DialogInterface.BUTTON1);
    } else if (v == negativeButton) {
      if (negativeListener != null)
        negativeListener.onClick(this, DialogInterface.BUTTON2);
    } else if (v == neutralButton) {
      if (neutralListener != null)
        neutralListener.onClick(this, DialogInterface.BUTTON3);
    }
  }
  
  @Override
  public boolean dispatchKeyEvent(KeyEvent event) {
      // When no child consumes the key, event.dispatch(this) hands it to this view's own onKeyDown
      // or onKeyUp. That is how the back key reaches the handler below.
      return super.dispatchKeyEvent(event) ? true : event.dispatch(this);
  }

  @Override
  public boolean onKeyDown(int keyCode, KeyEvent event) {
    // Back on a cancelable dialog calls the negative listener first and hides after, which is the
    // reverse of a button click. A non-cancelable dialog whose title equals the base_stilllogin
    // string hides and opens the connect-exit overlay. Any other non-cancelable dialog lets the
    // key fall through to super.
    if (keyCode == KeyEvent.KEYCODE_BACK) {
      if (!isLoading() && cancelable) {
        if (negativeListener != null)
          negativeListener.onClick(this, DialogInterface.BUTTON2);
        hide();
        return true;
      } else {
        if(getTitleView().getText().equals(Papaya.getApplicationContext().getString(RR.stringID("base_stilllogin")))) {
          hide();
          PPYActivityManager.showOverlayDialog(PPYActivityManager.DIALOG_TYPE_CONNECT_EXIT);
          return true;
        }
      }
    }
    return super.onKeyDown(keyCode, event);
  }

  private int getPreferredVisibility() {
    return PPYActivityManager.getActiveActivity() != null ? View.VISIBLE : View.GONE;
  }

  /**
   * Builds a fresh params object on every call, as a toast window. It dims what lies behind
   * to 40% and applies the instance alpha, 0.95 by default.
   */
  private WindowManager.LayoutParams getWindowManagerLayoutParams() {
    WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
    // The toast type is part of the params, so show() and the later layout update agree on it.
    lp.type = WindowManager.LayoutParams.TYPE_TOAST;
    lp.width = WindowManager.LayoutParams.WRAP_CONTENT;
    lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
    lp.gravity = gravity;
    lp.windowAnimations = android.R.style.Animation_Dialog;
    lp.format = PixelFormat.TRANSLUCENT;
    lp.flags = WindowManager.LayoutParams.FLAG_DIM_BEHIND;
    lp.dimAmount = 0.4f;
    lp.alpha = alpha;
    return lp;
  }

  /**
   * Holds settings until create(). Every setter returns the builder for chaining, and the title
   * falls back to PapayaConfig.APP_LABEL when never set.
   */
  public static class Builder {
    Context ctx;

    CharSequence title = PapayaConfig.APP_LABEL;
    CharSequence message;
    int iconID;
    Drawable iconDrawable;
    CharSequence positiveButtonText;
    OnClickListener positiveButtonListener;
    CharSequence negativeButtonText;
    OnClickListener negativeButtonListener;
    CharSequence neutralButtonText;
    OnClickListener neutralButtonListener;
    OnClickListener onClickListener;
    AdapterView.OnItemSelectedListener onItemSelectedListener;
    CharSequence[] items;
    ListAdapter listAdapter;
    View customView;
    boolean cancelable = true;

    View.OnKeyListener onKeyListener;

    public Builder(Context context) {
      ctx = context;
    }

    public Builder setTitle(int titleId) {
      this.title = ctx.getText(titleId);
      return this;
    }

    public Builder setTitle(CharSequence title) {
      this.title = title;
      return this;
    }

    public Builder setMessage(int messageId) {
      this.message = ctx.getText(messageId);
      return this;
    }

    public Builder setMessage(CharSequence message) {
      this.message = message;
      return this;
    }

    public Builder setIcon(int iconId) {
      this.iconID = iconId;
      return this;
    }

    public Builder setIcon(Drawable icon) {
      this.iconDrawable = icon;
      return this;
    }

    public Builder setPositiveButton(int textId, final OnClickListener listener) {
      this.positiveButtonText = ctx.getText(textId);
      this.positiveButtonListener = listener;
      return this;
    }

    public Builder setPositiveButton(CharSequence text, final OnClickListener listener) {
      this.positiveButtonText = text;
      this.positiveButtonListener = listener;
      return this;
    }

    public Builder setNegativeButton(int textId, final OnClickListener listener) {
      this.negativeButtonText = ctx.getText(textId);
      this.negativeButtonListener = listener;
      return this;
    }

    public Builder setNegativeButton(CharSequence text, final OnClickListener listener) {
      this.negativeButtonText = text;
      this.negativeButtonListener = listener;
      return this;
    }

    public Builder setNeutralButton(int textId, final OnClickListener listener) {
      this.neutralButtonText = ctx.getText(textId);
      this.neutralButtonListener = listener;
      return this;
    }

    public Builder setNeutralButton(CharSequence text, final OnClickListener listener) {
      this.neutralButtonText = text;
      this.neutralButtonListener = listener;
      return this;
    }

    public Builder setCancelable(boolean cancelable) {
      this.cancelable = cancelable;
      return this;
    }

    public Builder setOnKeyListener(View.OnKeyListener onKeyListener) {
      this.onKeyListener = onKeyListener;
      return this;
    }

    public Builder setItems(int itemsId, final OnClickListener listener) {
      this.items = ctx.getResources().getTextArray(itemsId);
      this.onClickListener = listener;
      return this;
    }

    /**
     * Set a list of items to be displayed in the dialog as the content, you will
     * be notified of the selected item via the supplied listener.
     *
     * @param items
     *          the items to be displayed.
     * @param listener
     *          notify of item selecteds.
     */
    public Builder setItems(CharSequence[] items, final OnClickListener listener) {
      this.items = items;
      this.onClickListener = listener;
      return this;
    }

    /**
     * Set a list of items, which are supplied by the given {@link ListAdapter}, to
     * be displayed in the dialog as the content, you will be notified of the
     * selected item via the supplied listener.
     *
     * @param adapter
     *          The {@link ListAdapter} to supply the list of items
     * @param listener
     *          notify of item selecteds.
     */
    public Builder setAdapter(final ListAdapter adapter, final OnClickListener listener) {
      this.listAdapter = adapter;
      this.onClickListener = listener;
      return this;
    }

    public Builder setOnItemSelectedListener(final AdapterView.OnItemSelectedListener listener) {
      this.onItemSelectedListener = listener;
      return this;
    }

    public Builder setView(View view) {
      this.customView = view;
      return this;
    }

    /**
     * Builds a new dialog on each call, copying the collected values into it.
     */
    public OverlayCustomDialog create() {
      OverlayCustomDialog d = new OverlayCustomDialog(ctx);

      d.titleView.setText(title);
      // The drawable is applied after the resource id, so when both are set the drawable is the
      // one shown.
      if(iconID != 0)
        d.setIcon(iconID);
      if(iconDrawable != null)
        d.setIcon(iconDrawable);
      d.setView(customView);
      d.setMessage(message);
      if(positiveButtonText != "")
        d.setButton(DialogInterface.BUTTON1, positiveButtonText, positiveButtonListener);
      else
        d.positiveButton.setVisibility(View.GONE);
      if(negativeButtonText != "")
        d.setButton(DialogInterface.BUTTON2, negativeButtonText, negativeButtonListener);
      else
        d.negativeButton.setVisibility(View.GONE);
      if(neutralButtonText != "")
        d.setButton(DialogInterface.BUTTON3, neutralButtonText, neutralButtonListener);
      else
        d.neutralButton.setVisibility(View.GONE);
      d.setCancelable(cancelable);
      if(onKeyListener != null)
        d.setOnKeyListener(onKeyListener);
      // Plain items become an ArrayAdapter on the platform select_dialog_item row only when no
      // adapter was given. An explicit adapter wins over items.
      if((listAdapter == null) && (items != null)) {
        listAdapter = new ArrayAdapter<CharSequence>(ctx, android.R.layout.select_dialog_item, android.R.id.text1, items);
      }
      // setItems and setAdapter write the same click listener field, so whichever was called last
      // decides which listener is used.
      if(listAdapter != null)
        d.initListView(listAdapter, onClickListener, onItemSelectedListener);
      return d;
    }

    /**
     * Creates the dialog and shows it at once with show(), which keeps the window manager taken
     * from the builder's context.
     */
    public OverlayCustomDialog show() {
      OverlayCustomDialog dialog = create();
      dialog.show();
      return dialog;
    }
  }
}
