package com.jalvedex.view;

import android.content.DialogInterface;

import com.jalvedex.web.PPYWebView;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Fills a dialog with a page's list: json {"title": ..., "items": [labels], "callback": name}.
 * Picking an item dismisses the dialog and calls callback(index) in the page.
 */
public class WebListDialogWrapper {
  private final CustomDialog dialog;

  public WebListDialogWrapper(CustomDialog dialog, final PPYWebView webView, JSONObject json) {
    this.dialog = dialog;
    // A null json or a missing items array gives an empty list. optString turns non-string items
    // into their string form.
    JSONArray items = json == null ? null : json.optJSONArray("items");
    String[] labels = new String[items == null ? 0 : items.length()];
    for (int i = 0; i < labels.length; i++)
      labels[i] = items.optString(i);
    final String callback = json == null ? "" : json.optString("callback");
    if (json != null && json.has("title"))
      dialog.setTitle(json.optString("title"));
    dialog.setItems(labels, new DialogInterface.OnClickListener() {
      @Override
      public void onClick(DialogInterface d, int which) {
        // With an empty or missing callback, a pick only dismisses the dialog. which is the item's
        // index in items.
        if (callback.length() > 0)
          webView.callJSFunc("%s(%d)", callback, which);
      }
    });
  }

  public CustomDialog getDialog() {
    return dialog;
  }
}
