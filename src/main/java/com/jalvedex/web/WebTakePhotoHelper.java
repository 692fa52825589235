/*
 * Carries a page's request for a photo to a camera or gallery activity and returns the result to
 * the page's JavaScript. takePhoto stores the web view and config in static fields and starts the
 * activity. onPhotoTaken, fed the activity result, reads those fields, scales the image, saves it
 * into the web cache and calls the page callback. The callback gets either (id, 1, url) or (id, 0,
 * null). Both paths clear the fields, so only one request can be pending at a time, and each
 * takePhoto must be followed by one onPhotoTaken.
 */
package com.jalvedex.web;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;

import com.jalvedex.CacheManager;
import com.jalvedex.utils.IOUtils;
import com.jalvedex.utils.LogUtils;
import com.jalvedex.utils.ViewUtils;

import edu.umd.cs.findbugs.annotations.NonNull;

import java.io.File;

import org.json.JSONObject;

public class WebTakePhotoHelper {
    private static JSONObject S_CONFIG;
    private static PPYWebView S_WEBVIEW;
    
    private static final int SOURCE_CAMERA  = 0;
    private static final int SOURCE_GALLERY = 1;
    
    public static void takePhoto(@NonNull PPYWebView webView, @NonNull JSONObject config) {
        // A request still pending is only logged before being replaced, so its callback will not
        // be invoked.
        if (S_WEBVIEW != null || S_CONFIG != null) {
            LogUtils.dw("invalid states for takePhoto");
        }
        S_WEBVIEW = webView;
        S_CONFIG = config;
        
        try {
            Activity activity = webView.getOwnerActivity();
            if (activity != null) {
                // Source 0 or a missing key means camera; any other value opens the gallery.
                int source = config.optInt("source", SOURCE_CAMERA);
                if (source == SOURCE_CAMERA) {
                    ViewUtils.startCameraActivity(activity, WebConstants.IntentRequest.TAKE_PHOTO_CAMERA);
                } else {
                    ViewUtils.startGalleryActivity(activity, WebConstants.IntentRequest.TAKE_PHOTO_GALLERY);
                }
                // Returns with the static fields still set, for onPhotoTaken to read.
                return;
            }
        } catch (Exception e) {
            LogUtils.e(e, "Failed to start take picture");
        }
        // Nothing started, so no result comes: the page is told there is no photo.
        S_WEBVIEW = null;
        S_CONFIG  = null;
        // With callback "onPic" and id "a1", the page runs onPic("a1", 0, null); the id is quoted
        // as a JSON string.
        webView.callJSFunc("%s(%s, %d, null)", config.optString("callback"), JSONObject.quote(config.optString("id", "")), 0);
    }
    
    public static void onPhotoTaken(@NonNull Activity activity, int requestCode, int resultCode, 
            @NonNull Intent data) {
        try {
            if (S_WEBVIEW != null && S_CONFIG != null) {
                // A different activity is only logged; the result is still processed.
                if (activity != S_WEBVIEW.getOwnerActivity()) {
                    // Ignore now 
                    LogUtils.dw("activity is not equal!");
                }
                String callback = S_CONFIG.optString("callback");
                String id       = S_CONFIG.optString("id", "");
                if (resultCode == Activity.RESULT_OK) {
                    // The target size defaults to 128 by 128 when the config omits it.
                    int width  = S_CONFIG.optInt("width", 128);
                    int height = S_CONFIG.optInt("height", 128);
                    Bitmap bm = null;
                    // Only request code TAKE_PHOTO_CAMERA reads the camera result. Any other code
                    // treats data.getData() as a gallery image URI.
                    if (requestCode == WebConstants.IntentRequest.TAKE_PHOTO_CAMERA) {
                        bm = ViewUtils.getCameraBitmap(activity, data, width, height, true);
                    } else {
                        bm = ViewUtils.createScaledBitmap(
                                activity.getContentResolver(), data.getData(), width, height, true);
                    }
                    if (bm != null) {
                        // The cache key is derived from the page's id, so id "a1" gives
                        // "__pria_take_a1".
                        String key = "__pria_take_" + id;
                        File localFile = CacheManager.getWebCache().getCacheFile(key);
                        // Only the exact string "png" selects PNG; anything else saves as JPEG,
                        // with quality defaulting to 35.
                        boolean isPng = "png".equals(S_CONFIG.optString("format"));
                        IOUtils.saveBitmap(bm, localFile, 
                                isPng ? Bitmap.CompressFormat.PNG : Bitmap.CompressFormat.JPEG, S_CONFIG.optInt("quality", 35));
                        // The page receives the URL as the cache prefix plus the saved file's
                        // name.
                        S_WEBVIEW.callJSFunc("%s(%s, %d, %s)", callback, JSONObject.quote(id), 1, 
                                JSONObject.quote(WebConstants.CONTENT_WEB_CACHE_PREFIX + localFile.getName()));
                    } else {
                        S_WEBVIEW.callJSFunc("%s(%s, %d, null)", callback, JSONObject.quote(id), 0);
                    }
                } else {
                    S_WEBVIEW.callJSFunc("%s(%s, %d, null)", callback, JSONObject.quote(id), 0);
                }
            }else{
                LogUtils.e("webview or config is null");
            }
        } catch (Exception e) {
            LogUtils.e(e, "Failed to process taken picture");
            // Even when processing fails, the page still gets a 0 result before the fields are
            // cleared.
            S_WEBVIEW.callJSFunc("%s(%s, %d, null)", S_CONFIG.optString("callback"), JSONObject.quote(S_CONFIG.optString("id", "")), 0);
        }
        // Cleared on every path, so a later result without a new takePhoto only logs an error.
        S_WEBVIEW = null;
        S_CONFIG  = null;
    }
}
