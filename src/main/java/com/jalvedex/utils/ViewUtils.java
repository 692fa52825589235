package com.jalvedex.utils;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.Toast;

import com.jalvedex.PPYActivityManager;
import com.jalvedex.Papaya;
import com.jalvedex.base.PapayaThread;
import com.jalvedex.base.RR;
import com.jalvedex.base.Session;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;

/**
 * View and main-thread helpers: a Handler on the main looper, toasts, dp scaling, view tree
 * edits, and the camera and gallery picks shared by the chat and web photo uploads.
 */
public class ViewUtils {
  /** Delay of runInHandlerThreadDelay: long enough for a closing dialog to finish first. */
  private static final long HANDLER_DELAY = 300;
  /** How many times in all the "press Menu for more" tip is shown. */
  private static final int MORE_TIP_MAX = 3;

  /**
   * A single Handler on the main looper, made on first use and again after destroy().
   */
  private static Handler handler;
  /**
   * Reset by initialize, so the tip can show once in each run.
   */
  private static boolean moreTipShown = false;

  private ViewUtils() {
  }

  /**
   * Makes the main handler at start and lets the more tip show again in this run.
   */
  public static void initialize() {
    handler();
    moreTipShown = false;
  }

  /** Drops what is still queued on the handler; the next use makes a new one. */
  public static synchronized void destroy() {
    if (handler != null) {
      // A null token removes every queued callback and message, including delayed posts that have
      // not run yet.
      handler.removeCallbacksAndMessages(null);
      handler = null;
    }
  }

  private static synchronized Handler handler() {
    if (handler == null || handler.getLooper() != Looper.getMainLooper())
      handler = new Handler(Looper.getMainLooper());
    return handler;
  }

  public static boolean isMainThread() {
    return Looper.myLooper() == Looper.getMainLooper();
  }

  /** Runs at once on the main thread, otherwise posts to it. */
  public static void runInHandlerThread(Runnable r) {
    // On the main thread it runs at once, so the caller sees the effect before returning; from
    // other threads it is queued.
    if (isMainThread())
      r.run();
    else
      post(r);
  }

  /** Always queues, a little later, even when called on the main thread. */
  public static void runInHandlerThreadDelay(Runnable r) {
    // HANDLER_DELAY is 300 ms.
    postDelayed(r, HANDLER_DELAY);
  }

  public static void post(Runnable r) {
    handler().post(r);
  }

  public static void postDelayed(Runnable r, long delayMillis) {
    handler().postDelayed(r, delayMillis);
  }

  /**
   * Runs the callable on the main thread and waits for its result. A failure, or an interrupted
   * wait, gives defaultValue.
   */
  public static <T> T callInHandlerThread(Callable<T> callable, T defaultValue) {
    try {
      // On the main thread the callable runs directly: posting it and then waiting in get() would
      // block the very thread that has to run it.
      if (isMainThread())
        return callable.call();
      FutureTask<T> task = new FutureTask<T>(callable);
      post(task);
      // Blocks the caller until the main thread has run the task; an exception from the callable
      // arrives wrapped in ExecutionException and gives defaultValue.
      return task.get();
    } catch (Exception e) {
      LogUtils.e(e, "Failed to callInHandlerThread");
      return defaultValue;
    }
  }

  public static View find(Activity activity, String name) {
    return activity.findViewById(RR.id(name));
  }

  /** Scales a size in dp to pixels of this screen. */
  public static int rp(int dp) {
    float density = Papaya.getApplicationContext().getResources().getDisplayMetrics().density;
    // Rounds to the nearest pixel: 3 dp at density 1.5 is 4.5, and adding 0.5 gives 5 pixels.
    return (int) (dp * density + 0.5f);
  }

  /** Shows a toast from any thread; it is posted to the main thread. */
  public static void showToast(final String text, final int duration) {
    runInHandlerThread(new Runnable() {
      public void run() {
        try {
          Toast.makeText(Papaya.getApplicationContext(), text, duration).show();
        } catch (Exception e) {
          LogUtils.e(e, "Failed to show toast " + text);
        }
      }
    });
  }

  /**
   * Tells a signed-in user once per run that the Menu key opens More, and only the first few
   * runs; the count is kept in the PapayaThread.RMS_PRESS_MENU_CNT record.
   */
  public static void showMoreTipToast() {
    Session session = Papaya.getSession();
    if (moreTipShown || session == null || !session.isLoggedIn())
      return;
    // Set before the record is read, so a failing record still counts as shown in this run.
    moreTipShown = true;
    int count = 0;
    try {
      if (util.exist(PapayaThread.RMS_PRESS_MENU_CNT))
        count = LangUtils.intValue(util.loads(util.read(PapayaThread.RMS_PRESS_MENU_CNT)), 0);
    } catch (Exception e) {
      LogUtils.w(e, "Failed to read the more tip count");
    }
    if (count < MORE_TIP_MAX) {
      // Stored before the toast shows. The tip appears in the first MORE_TIP_MAX (3) runs with a
      // login, and a stored 3 stops it.
      util.write(PapayaThread.RMS_PRESS_MENU_CNT, util.dumps(count + 1));
      showToast(Papaya.getString("base_moretip"), Toast.LENGTH_LONG);
    }
  }

  public static WindowManager getWindowManager(Context context) {
    return (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
  }

  public static void removeFromSuperView(View view) {
    if (view != null) {
      ViewParent parent = view.getParent();
      if (parent instanceof ViewGroup)
        ((ViewGroup) parent).removeView(view);
    }
  }

  /** Moves child from any former parent into parent. */
  public static void addView(ViewGroup parent, View child) {
    addView(parent, child, false);
  }

  /** As addView(parent, child), and toFront raises child above its new siblings. */
  public static void addView(ViewGroup parent, View child, boolean toFront) {
    // A view that has a parent cannot be added again, so it is detached first; addView would
    // otherwise throw IllegalStateException.
    removeFromSuperView(child);
    parent.addView(child);
    if (toFront)
      child.bringToFront();
  }

  public static void openExternalUri(Context context, String uri) {
    try {
      PPYActivityManager.startActivity(context, new Intent(Intent.ACTION_VIEW, Uri.parse(uri)));
    } catch (Exception e) {
      LogUtils.e(e, "Failed to open uri " + uri);
    }
  }

  /** A slide in from the side gravity names (top by default), by the view's own size. */
  public static Animation makeSlideAnimation(int gravity) {
    float fromX = 0, fromY = 0;
    // BOTTOM starts one view height below and CENTER_VERTICAL starts level. Anything else, TOP or
    // none, starts one height above.
    switch (gravity & Gravity.VERTICAL_GRAVITY_MASK) {
      case Gravity.BOTTOM:
        fromY = 1;
        break;
      case Gravity.CENTER_VERTICAL:
        break;
      default:
        fromY = -1;
    }
    switch (gravity & Gravity.HORIZONTAL_GRAVITY_MASK) {
      // A horizontal side counts only when the view is vertically centred: CENTER_VERTICAL | LEFT
      // slides in from one width to the left, and Gravity.CENTER does not move at all.
      case Gravity.LEFT:
        fromX = fromY == 0 ? -1 : 0;
        break;
      case Gravity.RIGHT:
        fromX = fromY == 0 ? 1 : 0;
        break;
    }
    // The fractions are of the view's own size, and the slide ends at its laid-out place.
    return new TranslateAnimation(Animation.RELATIVE_TO_SELF, fromX, Animation.RELATIVE_TO_SELF, 0,
        Animation.RELATIVE_TO_SELF, fromY, Animation.RELATIVE_TO_SELF, 0);
  }

  /** Asks the camera app for a picture; getCameraBitmap reads the result. */
  public static void startCameraActivity(Activity activity, int requestCode) {
    PPYActivityManager.startActivityForResult(activity, new Intent(MediaStore.ACTION_IMAGE_CAPTURE), requestCode);
  }

  /** Asks for an image from the gallery; the result's data is its Uri. */
  public static void startGalleryActivity(Activity activity, int requestCode) {
    PPYActivityManager.startActivityForResult(activity,
        new Intent(Intent.ACTION_GET_CONTENT).setType("image/*"), requestCode);
  }

  /**
   * The camera's answer: the bitmap in its "data" extra, or else the image at its Uri, scaled to
   * fit maxWidth x maxHeight. Null when there is none.
   */
  public static Bitmap getCameraBitmap(Activity activity, Intent data, int maxWidth, int maxHeight, boolean filter) {
    if (data == null)
      return null;
    Bundle extras = data.getExtras();
    // The "data" extra is checked first; without a bitmap there, the result's Uri is decoded.
    Object bm = extras == null ? null : extras.get("data");
    if (bm instanceof Bitmap)
      return fit((Bitmap) bm, maxWidth, maxHeight, filter);
    if (data.getData() != null)
      return createScaledBitmap(activity.getContentResolver(), data.getData(), maxWidth, maxHeight, filter);
    return null;
  }

  /**
   * Decodes the image at uri, subsampled while it is at least twice the bounds, then scaled to fit
   * maxWidth x maxHeight keeping its aspect. Null when it cannot be read.
   */
  public static Bitmap createScaledBitmap(ContentResolver resolver, Uri uri, int maxWidth, int maxHeight, boolean filter) {
    InputStream in = null;
    try {
      BitmapFactory.Options opts = new BitmapFactory.Options();
      // The first pass reads only the size and allocates no pixels.
      opts.inJustDecodeBounds = true;
      in = resolver.openInputStream(uri);
      BitmapFactory.decodeStream(in, null, opts);
      // The bounds pass has consumed the stream, so the image is opened again for the real decode.
      in.close();
      int sample = 1;
      // Doubles while the halved image still covers both bounds, so the decoded image stays at
      // least the bounds and fit only scales down. Example: 4000x3000 for 800x600 gives sample 4,
      // a 1000x750 decode, then 800x600 after fit.
      while (opts.outWidth / (sample * 2) >= maxWidth && opts.outHeight / (sample * 2) >= maxHeight)
        sample *= 2;
      opts = new BitmapFactory.Options();
      opts.inSampleSize = sample;
      in = resolver.openInputStream(uri);
      Bitmap bm = BitmapFactory.decodeStream(in, null, opts);
      return bm == null ? null : fit(bm, maxWidth, maxHeight, filter);
    } catch (Exception e) {
      LogUtils.e(e, "Failed to decode bitmap " + uri);
      return null;
    } finally {
      try {
        if (in != null)
          in.close();
      } catch (Exception ignore) {
      }
    }
  }

  private static Bitmap fit(Bitmap bm, int maxWidth, int maxHeight, boolean filter) {
    int w = bm.getWidth(), h = bm.getHeight();
    // Already within the bounds, so the same object is returned unscaled.
    if (w <= maxWidth && h <= maxHeight)
      return bm;
    // The smaller ratio keeps the aspect: 4000x3000 into 800x800 gives scale 0.2 and 800x600.
    float scale = Math.min((float) maxWidth / w, (float) maxHeight / h);
    // Math.max keeps each side at least 1 pixel for very thin images.
    Bitmap ret = Bitmap.createScaledBitmap(bm, Math.max(1, (int) (w * scale)), Math.max(1, (int) (h * scale)), filter);
    // The source is recycled once a new bitmap exists, so callers must use only the returned one.
    if (ret != bm)
      bm.recycle();
    return ret;
  }

  /** Null when the bitmap cannot be compressed. */
  public static byte[] compressBitmap(Bitmap bm, Bitmap.CompressFormat format, int quality) {
    try {
      ByteArrayOutputStream out = new ByteArrayOutputStream();
      // A false result from compress also gives null.
      if (bm.compress(format, quality, out))
        return out.toByteArray();
    } catch (Exception e) {
      LogUtils.e(e, "Failed to compress bitmap");
    }
    return null;
  }

  /**
   * Called at quit after the views are gone: bitmap memory is freed only when the collector
   * finalizes its owners, so this runs it now.
   */
  public static void forceClearBitmap() {
    System.gc();
    System.runFinalization();
  }
}
