package com.jalvedex.web;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;

import com.jalvedex.Papaya;
import com.jalvedex.base.RR;
import com.jalvedex.base.TitleActivity;
import com.jalvedex.payment.PaypalWrapper;
import com.jalvedex.utils.LangUtils;
import com.jalvedex.utils.ViewUtils;
import com.jalvedex.view.TakePhotoBridge;

import edu.umd.cs.findbugs.annotations.CheckForNull;

/**
 * Shows the app's pages: the home, circle and games tabs, and pages opened by link. The
 * "init_url" extra is the first page. Photo results for the page come back here, and so do the
 * results of ExternalWebActivity (and AmazonActivity) and of PayPal's payment.
 */
public class WebActivity extends TitleActivity implements PotpPhotoUploadHelper.Delegate {
    private WebViewController controller;
    private int pendingUploadID;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // createContentView needs the controller's layout, so the controller is made before
        // super.onCreate.
        controller = new WebViewController(this, this);
        super.onCreate(savedInstanceState);
        // Listed from here until onDestroy, so upload results reach the page for this activity's
        // whole life.
        PotpPhotoUploadHelper.register(this);
        // initialUrl() may be null.
        openUrl(initialUrl());
    }

    /** The first page: the "init_url" extra. */
    @CheckForNull
    protected String initialUrl() {
        return getIntent().getStringExtra(WebConstants.Extras.INIT_URL);
    }

    @Override
    protected View createContentView(Bundle savedState) {
        View contentView = super.createContentView(savedState);
        ((ViewGroup) contentView.findViewById(RR.id("title"))).addView(controller.getContentLayout(),
                new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        return contentView;
    }

    public WebViewController getController() {
        return controller;
    }

    /** Loads a page name (resolved under the web host) or a full URL. */
    public void openUrl(@CheckForNull String url) {
        controller.openUrl(url);
    }

    public void enableRemoteDebug() {
        controller.getWebView().enableRemoteDebug();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // A game started from this page answers to it (e.g. the quit dialog's joingametable).
        Papaya.getWebGameBridge().setWebView(controller.getWebView());
    }

    @Override
    public void onDestroy() {
        // Unregistered before the controller closes, so no upload result calls into a closed web
        // view.
        PotpPhotoUploadHelper.unregister(this);
        controller.close();
        super.onDestroy();
    }

    /** Starts the camera (source 0) or the gallery for a photo to upload under uploadID. */
    void takeUploadPhoto(int uploadID, int source) {
        // Only one id is kept. A second takeUploadPhoto before the first result comes back makes
        // both report under the later id.
        pendingUploadID = uploadID;
        if (source == 0)
            ViewUtils.startCameraActivity(this, WebConstants.IntentRequest.UPLOAD_CAMERA);
        else
            ViewUtils.startGalleryActivity(this, WebConstants.IntentRequest.UPLOAD_PICS);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
        case WebConstants.IntentRequest.TAKE_PHOTO_CAMERA:
        case WebConstants.IntentRequest.TAKE_PHOTO_GALLERY:
            WebTakePhotoHelper.onPhotoTaken(this, requestCode, resultCode, data);
            break;
        case WebConstants.IntentRequest.BRIDGE_PHOTO_CAMERA:
        case WebConstants.IntentRequest.BRIDGE_PHOTO_GALLERY:
            TakePhotoBridge.onPhotoTaken(this, requestCode, resultCode, data);
            break;
        case WebConstants.IntentRequest.UPLOAD_CAMERA:
        case WebConstants.IntentRequest.UPLOAD_PICS:
            if (resultCode == RESULT_OK && data != null) {
                // Uploads are bounded to 480 by 480 and sent as JPEG quality 75.
                Bitmap bm = requestCode == WebConstants.IntentRequest.UPLOAD_CAMERA
                        ? ViewUtils.getCameraBitmap(this, data, 480, 480, true)
                        : ViewUtils.createScaledBitmap(getContentResolver(), data.getData(), 480, 480, true);
                if (bm != null) {
                    PotpPhotoUploadHelper.upload(this, pendingUploadID,
                            ViewUtils.compressBitmap(bm, Bitmap.CompressFormat.JPEG, 75));
                    // break happens only when there is a bitmap. A cancel, missing data or an
                    // unreadable picture falls through to the failure report.
                    break;
                }
            }
            // The page hears photoUploaded(id, 0, 0) at once, with no request sent.
            onImageUploadFailed(pendingUploadID);
            break;
        case WebConstants.IntentRequest.PAYPAL_FINISH:
            PaypalWrapper.onActivityFinished(resultCode, data);
            break;
        case WebConstants.IntentRequest.EXTERNAL_URL:
            // ExternalWebActivity's page closed with a page to go to or a script to run here.
            if (resultCode == RESULT_OK && data != null) {
                String url = data.getStringExtra("url");
                String script = data.getStringExtra("script");
                // When both are given, the url wins and the script is not run.
                if (LangUtils.isNotEmpty(url))
                    openUrl(url);
                else if (LangUtils.isNotEmpty(script))
                    controller.getWebView().callJS(script);
            }
            break;
        default:
            break;
        }
    }

    @Override
    public void onImageUploaded(int uploadID, int photoID) {
        // This may be called off the main thread; callJSFunc posts the script there. photoID is 0
        // when the server gives none.
        controller.getWebView().callJSFunc("photoUploaded(%d, 1, %d)", uploadID, photoID);
    }

    @Override
    public void onImageUploadFailed(int uploadID) {
        controller.getWebView().callJSFunc("photoUploaded(%d, 0, 0)", uploadID);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back steps through the page history first. Only with no history left does the default
        // handling leave the activity.
        if (keyCode == KeyEvent.KEYCODE_BACK && controller.getWebView().canGoBack()) {
            controller.getWebView().goBack();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }
}
