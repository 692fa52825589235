/*
 * Takes a photo for a page across the activity-result round trip. show() asks for camera or
 * pictures and, once the user picks one, keeps the page's web view and config in static fields.
 * WebActivity passes the matching result to onPhotoTaken, which reads and clears those fields,
 * scales and saves the picture, and calls the page back. Only one pick can wait at a time, since a
 * later pick overwrites the fields.
 */
package com.jalvedex.view;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;

import com.jalvedex.CacheManager;
import com.jalvedex.Papaya;
import com.jalvedex.utils.IOUtils;
import com.jalvedex.utils.LogUtils;
import com.jalvedex.utils.ViewUtils;
import com.jalvedex.web.PPYWebView;
import com.jalvedex.web.WebConstants;

import java.io.File;

import org.json.JSONObject;

/**
 * A page's photo pick where the user chooses camera or pictures in a dialog. The picture is saved
 * in the web cache and the page's callback(id, 1, contentUrl) is called, or callback(id, 0, null)
 * when there is none. config: id, callback, width, height (128 each by default), format ("png" or
 * JPEG), quality (35 by default).
 */
public class TakePhotoBridge {
  private static PPYWebView webView;
  private static JSONObject config;

  private TakePhotoBridge() {
  }

  public static void show(final PPYWebView view, final JSONObject cfg) {
    final Activity activity = view.getOwnerActivity();
    // Without an activity no dialog is shown and the page gets no callback at all.
    if (activity == null)
      return;
    CharSequence[] items = { Papaya.getString("web_up_photo_camera"), Papaya.getString("web_up_photo_pictures") };
    new CustomDialog.Builder(activity).setItems(items, new DialogInterface.OnClickListener() {
      @Override
      public void onClick(DialogInterface dialog, int which) {
        // Stored only when an item is picked, so only a pick sets up a result to be matched.
        webView = view;
        config = cfg;
        if (which == 0)
          ViewUtils.startCameraActivity(activity, WebConstants.IntentRequest.BRIDGE_PHOTO_CAMERA);
        else
          ViewUtils.startGalleryActivity(activity, WebConstants.IntentRequest.BRIDGE_PHOTO_GALLERY);
      }
    }).show();
  }

  /** The camera or gallery result (BRIDGE_PHOTO_CAMERA / BRIDGE_PHOTO_GALLERY). */
  public static void onPhotoTaken(Activity activity, int requestCode, int resultCode, Intent data) {
    PPYWebView view = webView;
    JSONObject cfg = config;
    // Cleared before any work, so a second result finds nothing and returns without a callback.
    clear();
    if (view == null || cfg == null)
      return;
    String callback = cfg.optString("callback");
    String id = cfg.optString("id", "");
    String url = null;
    try {
      if (resultCode == Activity.RESULT_OK && data != null) {
        int width = cfg.optInt("width", 128);
        int height = cfg.optInt("height", 128);
        Bitmap bm = requestCode == WebConstants.IntentRequest.BRIDGE_PHOTO_CAMERA
            ? ViewUtils.getCameraBitmap(activity, data, width, height, true)
            : ViewUtils.createScaledBitmap(activity.getContentResolver(), data.getData(), width, height, true);
        if (bm != null) {
          // The name depends only on id, so a later photo with the same id replaces the earlier
          // file.
          File file = CacheManager.getWebCache().getCacheFile("__pria_bridge_" + id);
          // Any format other than exactly "png", including a missing one, saves JPEG.
          boolean png = "png".equals(cfg.optString("format"));
          IOUtils.saveBitmap(bm, file, png ? Bitmap.CompressFormat.PNG : Bitmap.CompressFormat.JPEG, cfg.optInt("quality", 35));
          url = WebConstants.CONTENT_WEB_CACHE_PREFIX + file.getName();
        }
      }
    } catch (Exception e) {
      LogUtils.e(e, "Failed to process bridge photo");
    }
    // id and url go in as quoted script strings, while callback is inserted as written. With id
    // "a", a saved photo gives callback("a", 1, "<prefix>__pria_bridge_a"); a cancelled pick, null
    // bitmap or exception gives callback("a", 0, null).
    if (url != null)
      view.callJSFunc("%s(%s, 1, %s)", callback, JSONObject.quote(id), JSONObject.quote(url));
    else
      view.callJSFunc("%s(%s, 0, null)", callback, JSONObject.quote(id));
  }

  public static void clear() {
    webView = null;
    config = null;
  }
}
