/*
 * Every setter writes into views inflated from the layout and then calls updateVisibility, which
 * hides each part that has nothing to show. Builder collects values and applies them in create in
 * a fixed order.
 */
package com.jalvedex.view;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.jalvedex.base.RR;
import com.jalvedex.utils.LangUtils;

/**
 * An activity dialog in the app's own look, on the "custom_dialog" layout that
 * OverlayCustomDialog also uses: title with icon, message or list or custom view, and up to three
 * buttons. A button or list item calls its listener and then dismisses the dialog.
 */
public class CustomDialog extends Dialog implements View.OnClickListener {
  private final LinearLayout titleContent;
  private final ImageView iconView;
  private final TextView titleView;
  private final LinearLayout content;
  private final TextView messageView;
  private final FrameLayout customContent;
  private final LinearLayout buttonContent;
  private final Button positiveButton;
  private final Button neutralButton;
  private final Button negativeButton;
  private DialogInterface.OnClickListener positiveListener;
  private DialogInterface.OnClickListener negativeListener;
  private DialogInterface.OnClickListener neutralListener;
  private View customView;
  private ListView listView;

  public CustomDialog(Context context) {
    super(context);
    // Android requires window features to be requested before setContentView.
    requestWindowFeature(Window.FEATURE_NO_TITLE);
    setContentView(RR.layoutID("custom_dialog"));
    titleContent = (LinearLayout) findViewById(RR.id("dialog_title_content"));
    iconView = (ImageView) findViewById(RR.id("dialog_icon"));
    titleView = (TextView) findViewById(RR.id("dialog_title"));
    content = (LinearLayout) findViewById(RR.id("dialog_content"));
    messageView = (TextView) findViewById(RR.id("dialog_message"));
    customContent = (FrameLayout) findViewById(RR.id("dialog_custom_content"));
    buttonContent = (LinearLayout) findViewById(RR.id("dialog_button_content"));
    positiveButton = (Button) findViewById(RR.id("dialog_button_positive"));
    neutralButton = (Button) findViewById(RR.id("dialog_button_neutral"));
    negativeButton = (Button) findViewById(RR.id("dialog_button_negative"));
    // All three buttons share this dialog's onClick, which tells them apart by identity.
    positiveButton.setOnClickListener(this);
    neutralButton.setOnClickListener(this);
    negativeButton.setOnClickListener(this);
    updateVisibility();
  }

  @Override
  public void setTitle(CharSequence title) {
    // super.setTitle also sets the window title; the visible title comes from titleView.
    super.setTitle(title);
    titleView.setText(title);
    updateVisibility();
  }

  /**
   * Does not change visibility, so the icon appears only when there is title text to show the
   * title row.
   */
  public void setIcon(int resId) {
    iconView.setImageResource(resId);
  }

  public void setMessage(CharSequence message) {
    messageView.setText(message);
    updateVisibility();
  }

  /** Shows view in place of the message or list; null removes it. */
  public void setView(View view) {
    customView = view;
    // Only one custom view is held at a time; a new one replaces the old.
    customContent.removeAllViews();
    if (view != null)
      customContent.addView(view);
    updateVisibility();
  }

  public View getCustomView() {
    return customView;
  }

  /** Lists items in place of the message; a tap calls listener with the item's position. */
  public void setItems(CharSequence[] items, final DialogInterface.OnClickListener listener) {
    // Each call builds a new ListView, dropping any earlier list.
    listView = new ListView(getContext());
    listView.setAdapter(new ArrayAdapter<CharSequence>(getContext(), android.R.layout.select_dialog_item,
        android.R.id.text1, items));
    listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
      public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
        if (listener != null)
          listener.onClick(CustomDialog.this, position);
        dismiss();
      }
    });
    // The content area, including the message view, is replaced by the list. A later setMessage
    // changes text that is no longer shown here, although updateVisibility still reads it.
    content.removeAllViews();
    content.addView(listView);
    updateVisibility();
  }

  public ListView getListView() {
    return listView;
  }

  /** which is DialogInterface.BUTTON_POSITIVE, BUTTON_NEGATIVE or BUTTON_NEUTRAL. */
  public void setButton(int which, CharSequence text, DialogInterface.OnClickListener listener) {
    // An unknown which changes nothing but still refreshes visibility.
    switch (which) {
      case DialogInterface.BUTTON_POSITIVE:
        positiveButton.setText(text);
        positiveListener = listener;
        break;
      case DialogInterface.BUTTON_NEGATIVE:
        negativeButton.setText(text);
        negativeListener = listener;
        break;
      case DialogInterface.BUTTON_NEUTRAL:
        neutralButton.setText(text);
        neutralListener = listener;
        break;
    }
    updateVisibility();
  }

  public Button getButton(int which) {
    switch (which) {
      case DialogInterface.BUTTON_POSITIVE:
        return positiveButton;
      case DialogInterface.BUTTON_NEGATIVE:
        return negativeButton;
      case DialogInterface.BUTTON_NEUTRAL:
        return neutralButton;
    }
    // Returns null for any value other than the three button constants.
    return null;
  }

  public void onClick(View v) {
    if (v == positiveButton && positiveListener != null)
      positiveListener.onClick(this, DialogInterface.BUTTON_POSITIVE);
    else if (v == negativeButton && negativeListener != null)
      negativeListener.onClick(this, DialogInterface.BUTTON_NEGATIVE);
    else if (v == neutralButton && neutralListener != null)
      neutralListener.onClick(this, DialogInterface.BUTTON_NEUTRAL);
    // The dialog closes on every button tap, including a button without a listener.
    dismiss();
  }

  /** Shows only the parts that have something: title, custom view or else message/list, buttons. */
  private void updateVisibility() {
    // The title row shows only when the title has text.
    titleContent.setVisibility(LangUtils.isEmpty(titleView.getText()) ? View.GONE : View.VISIBLE);
    customContent.setVisibility(customView != null ? View.VISIBLE : View.GONE);
    // A custom view takes precedence: the message or list area is hidden whenever one is set, even
    // if it has content.
    content.setVisibility(customView == null && (listView != null || !LangUtils.isEmpty(messageView.getText()))
        ? View.VISIBLE : View.GONE);
    positiveButton.setVisibility(LangUtils.isEmpty(positiveButton.getText()) ? View.GONE : View.VISIBLE);
    negativeButton.setVisibility(LangUtils.isEmpty(negativeButton.getText()) ? View.GONE : View.VISIBLE);
    neutralButton.setVisibility(LangUtils.isEmpty(neutralButton.getText()) ? View.GONE : View.VISIBLE);
    // The button bar is hidden only when all three buttons are hidden.
    buttonContent.setVisibility(positiveButton.getVisibility() == View.GONE && negativeButton.getVisibility() == View.GONE
        && neutralButton.getVisibility() == View.GONE ? View.GONE : View.VISIBLE);
  }

  /** Fills a CustomDialog in the manner of AlertDialog.Builder. */
  public static class Builder {
    private final Context context;
    private CharSequence title;
    private CharSequence message;
    /**
     * A value of 0 means no icon; create leaves the icon unset then.
     */
    private int iconID;
    private View view;
    private CharSequence[] items;
    private DialogInterface.OnClickListener itemsListener;
    private CharSequence positiveText;
    private DialogInterface.OnClickListener positiveListener;
    private CharSequence negativeText;
    private DialogInterface.OnClickListener negativeListener;

    public Builder(Context context) {
      this.context = context;
    }

    public Builder setTitle(int titleId) {
      title = context.getText(titleId);
      return this;
    }

    public Builder setTitle(CharSequence title) {
      this.title = title;
      return this;
    }

    public Builder setIcon(int iconId) {
      iconID = iconId;
      return this;
    }

    public Builder setMessage(CharSequence message) {
      this.message = message;
      return this;
    }

    public Builder setView(View view) {
      this.view = view;
      return this;
    }

    public Builder setItems(CharSequence[] items, DialogInterface.OnClickListener listener) {
      this.items = items;
      itemsListener = listener;
      return this;
    }

    public Builder setPositiveButton(CharSequence text, DialogInterface.OnClickListener listener) {
      positiveText = text;
      positiveListener = listener;
      return this;
    }

    public Builder setNegativeButton(CharSequence text, DialogInterface.OnClickListener listener) {
      negativeText = text;
      negativeListener = listener;
      return this;
    }

    /**
     * The message is set before the items, so any items replace it, and the custom view comes
     * last, which hides both. The neutral button is never set here, so it keeps no text and stays
     * hidden. A button whose text was never given stays hidden.
     */
    public CustomDialog create() {
      CustomDialog d = new CustomDialog(context);
      d.setTitle(title);
      if (iconID != 0)
        d.setIcon(iconID);
      d.setMessage(message);
      if (items != null)
        d.setItems(items, itemsListener);
      d.setView(view);
      d.setButton(DialogInterface.BUTTON_POSITIVE, positiveText, positiveListener);
      d.setButton(DialogInterface.BUTTON_NEGATIVE, negativeText, negativeListener);
      return d;
    }

    /**
     * Creates a new dialog on each call.
     */
    public CustomDialog show() {
      CustomDialog d = create();
      d.show();
      return d;
    }
  }
}
