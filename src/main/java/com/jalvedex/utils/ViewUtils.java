package com.jalvedex.utils;

import android.app.*;
import android.content.*;
import android.graphics.*;
import android.graphics.drawable.*;
import android.net.Uri;
import android.os.*;
import android.view.*;
import android.view.animation.Animation;
import android.widget.*;
import android.webkit.WebView;
import org.json.*;
import java.io.*;
import java.lang.ref.*;
import java.net.*;
import java.security.SignatureException;
import java.util.*;
import java.util.concurrent.Callable;
import com.jalvedex.*;
import com.jalvedex.base.*;
import com.jalvedex.chat.*;
import com.jalvedex.game.*;
import com.jalvedex.net.*;
import com.jalvedex.offer.*;
import com.jalvedex.offer.core.*;
import com.jalvedex.utils.*;
import com.jalvedex.view.*;
import com.jalvedex.web.*;
import com.jalvedex.db.*;
import com.jalvedex.amazon.*;

public class ViewUtils {
  public static void addView(ViewGroup a0, View a1) {}
  public static void addView(ViewGroup a0, View a1, boolean a2) {}
  public static <T> T callInHandlerThread(Callable<T> a0, T a1) { return null; }
  public static byte[] compressBitmap(Bitmap a0, Bitmap.CompressFormat a1, int a2) { return null; }
  public static Bitmap createScaledBitmap(ContentResolver a0, Uri a1, int a2, int a3, boolean a4) { return null; }
  public static void destroy() {}
  public static View find(Activity a0, String a1) { return null; }
  public static void forceClearBitmap() {}
  public static Bitmap getCameraBitmap(Activity a0, Intent a1, int a2, int a3, boolean a4) { return null; }
  public static WindowManager getWindowManager(Context a0) { return null; }
  public static void initialize() {}
  public static boolean isMainThread() { return false; }
  public static Animation makeSlideAnimation(int a0) { return null; }
  public static void openExternalUri(Context a0, String a1) {}
  public static void post(Runnable a0) {}
  public static void postDelayed(Runnable a0, long a1) {}
  public static void removeFromSuperView(View a0) {}
  public static int rp(int a0) { return 0; }
  public static void runInHandlerThread(Runnable a0) {}
  public static void runInHandlerThreadDelay(Runnable a0) {}
  public static void showMoreTipToast() {}
  public static void showToast(String a0, int a1) {}
  public static void startCameraActivity(Activity a0, int a1) {}
  public static void startGalleryActivity(Activity a0, int a1) {}
}
