/*
 * Boots and tears down the app's shared runtime and gives access to its resources. initialize()
 * runs once per process life: it sets up config, then utilities, then the protocol thread, session
 * and bridges. It then sets up caches, services and third-party SDKs, and starts the thread last.
 * quit() posts a UI-thread teardown that clears those same singletons and resets the flag so
 * initialize() can run again. The string, drawable and bitmap getters never return null. On a
 * failed lookup they answer an empty string or a shared sentinel, and log the failure. send()
 * forwards to the thread only while one exists.
 */
package com.jalvedex;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;

import com.jalvedex.ads.EverbadgeWrapper;
import com.jalvedex.ads.G6payWrapper;
import com.jalvedex.ads.OfferSDKWrapper;
import com.jalvedex.ads.TapjoyWrapper;
import com.jalvedex.analytics.ExceptionWrapper;
import com.jalvedex.analytics.FlurryWrapper;
import com.jalvedex.analytics.GATrackWrapper;
import com.jalvedex.analytics.PPYReferralReceiver;
import com.jalvedex.base.PapayaConfig;
import com.jalvedex.base.PapayaThread;
import com.jalvedex.base.RR;
import com.jalvedex.base.Session;
import com.jalvedex.base.TabBadgeValues;
import com.jalvedex.billing.PPYBillingManager;
import com.jalvedex.db.WebDatabaseManager;
import com.jalvedex.db.WebPageManager;
import com.jalvedex.facebook.FacebookWrapper;
import com.jalvedex.payment.PaypalWrapper;
import com.jalvedex.service.AppManager;
import com.jalvedex.service.NotifyingService;
import com.jalvedex.utils.AppUrlInfo;
import com.jalvedex.utils.BitmapCache;
import com.jalvedex.utils.LangUtils;
import com.jalvedex.utils.LogUtils;
import com.jalvedex.utils.SysUtils;
import com.jalvedex.utils.ViewUtils;
import com.jalvedex.utils.WebUtils;
import com.jalvedex.view.TakePhotoBridge;
import com.jalvedex.web.PotpPhotoUploadHelper;
import com.jalvedex.web.PotpWebGameBridge;
import com.jalvedex.web.WebViewManager;

import edu.umd.cs.findbugs.annotations.NonNull;

import java.util.List;

public class Papaya {
  /**
   * Set true only as the very last step of initialize(), so if any step throws partway, the flag
   * stays false and a later initialize() reruns every step.
   */
  private static boolean initialized = false;
  private static Application applicationContext;
  private static Session session;
  private static PotpWebGameBridge web_game_bridge;
  private static TabBadgeValues tab_badge_values;

  public static PapayaThread papaya = null;
  public static final AppUrlInfo appUrlInfo = new AppUrlInfo();

  /**
   * Sentinels handed back for a missing resource; the name-based getters detect failure by
   * identity comparison with them, so they are shared single instances.
   */
  private static final ColorDrawable NOT_FOUND_DRAWABLE = new ColorDrawable(Color.RED);
  private static final Bitmap NOT_FOUND_BITMAP = Bitmap.createBitmap(1, 1, Bitmap.Config.RGB_565);
  /**
   * Keyed by resource name; a failed decode stores NOT_FOUND_BITMAP too, so a missing name is
   * decoded only once and later served from the cache.
   */
  private static final BitmapCache resourceBitmapCache = new BitmapCache();

  public static boolean isInitialized() {
    return initialized;
  }

  @NonNull
  public static Application getApplicationContext() {
    // Before initialize() has stored a context, this falls back to the application singleton so
    // callers always get a non-null value.
    return applicationContext == null ? PPYApplication.getInstance() : applicationContext;
  }

  public static Session getSession() {
    return session;
  }

  public static PotpWebGameBridge getWebGameBridge() {
    return web_game_bridge;
  }

  public static TabBadgeValues getTabBadgeValues() {
    return tab_badge_values;
  }

  public static void initialize() {
    initialize(PPYApplication.getInstance());
  }

  public static void initialize(@NonNull Context context) {
    // Whatever context is passed, only its application context is kept, and the cast below
    // requires that to be an Application.
    Context ctx = context.getApplicationContext();
    if (!initialized) {
      long timing = System.currentTimeMillis();
      applicationContext = (Application) ctx;
      // Config is set up before every subsystem below, since they read PapayaConfig fields.
      PapayaConfig.setup(ctx);

      initializeUtils();
      initializePOTP();
      initializeCaches();
      initializeServices();
      initialize3rd();

      // The protocol thread starts only after session, caches, services and SDKs exist, so it
      // never runs against half-built state.
      postInitialize();

      LogUtils.i("initialization time: %dms", System.currentTimeMillis() - timing);
      LogUtils.i("version: %d, source %s, lang %s", PapayaConfig.VERSION, PapayaConfig.SOURCE, "en");
      initialized = true;
    }
  }

  public static void quit() {
    // The teardown below runs later on the UI thread, so the old state is still live for a short
    // time. The flag clears only at its end, so initialize() does nothing until then.
    if (PapayaConfig.ENABLE_NOTIFICATION) {
      LogUtils.i("start notifying service after quit");
      applicationContext.startService(new Intent(applicationContext, NotifyingService.class));
    }
    PPYActivityManager.hideAllOverlayDialogs();
    ViewUtils.post(new Runnable() {
      public void run() {
        PPYActivityManager.finishAllActivities();
        if (papaya != null) papaya.needquit = true;
        try {
          session.quit();
          // A fresh Session replaces the quit one, so getSession() still returns an object after
          // teardown.
          session = new Session();
          if (papaya != null && papaya.con != null) {
            papaya.con.close();
            papaya.con = null;
          }
        } catch (Exception e) {
          LogUtils.e(e, "Failed to saverms");
        }

        // Shared managers are cleared only after all activities are finished, so no screen is left
        // holding cleared state.
        CacheManager.destroy();
        WebViewManager.getInstance().clear();
        WebDatabaseManager.getInstance().clear();
        WebPageManager.getInstance().clear();
        WebUtils.clear();
        LangUtils.clear();
        PotpPhotoUploadHelper.clear();
        TakePhotoBridge.clear();
        web_game_bridge.clear();
        PPYActivityManager.clear();
        PPYBillingManager.destroy();
        TapjoyWrapper.destroy();
        ViewUtils.destroy();
        ViewUtils.forceClearBitmap();
        // Nulling the thread turns both send() overloads into no-ops until initialize() builds a
        // new one.
        papaya = null;
        initialized = false;
      }
    });
  }

  @NonNull
  public static String getString(String stringID) {
    // The int overload answers "" on any lookup failure; that empty result is what triggers this
    // log, which names the readable id.
    String ret = getString(RR.stringID(stringID));
    if (LangUtils.isEmpty(ret))
      LogUtils.e("Failed to get string: " + stringID);
    return ret;
  }

  @NonNull
  public static String getString(int id) {
    String ret;
    try {
      // If applicationContext is still null, this throws inside the try, so the method answers ""
      // instead of failing.
      ret = applicationContext.getResources().getString(id);
    } catch (Exception e) {
      LogUtils.e(e, "Failed to find string " + id);
      ret = "";
    }
    return ret;
  }

  @NonNull
  public static Drawable getDrawable(String id) {
    // A failed lookup comes back as the NOT_FOUND_DRAWABLE instance itself, which is how the
    // identity check below spots it.
    Drawable ret = getDrawable(RR.drawableID(id));
    if (ret == NOT_FOUND_DRAWABLE)
      LogUtils.e("Failed to get drawable: " + id);
    return ret;
  }

  @NonNull
  public static Drawable getDrawable(int id) {
    try {
      if (applicationContext != null) return applicationContext.getResources().getDrawable(id);
    } catch (Exception e) {
      LogUtils.e(e, "Failed to get drawable " + id);
    }
    return NOT_FOUND_DRAWABLE;
  }

  @NonNull
  public static BitmapDrawable getBitmapDrawable(@NonNull String id) {
    // Example: the first call for "icon" decodes and caches the result. If decoding failed, the
    // sentinel is cached, so later calls skip decoding but still log the error.
    Bitmap bm = resourceBitmapCache.get(id);
    if (bm == null) {
      bm = getBitmap(RR.drawableID(id));
      resourceBitmapCache.put(id, bm);
    }
    if (bm == NOT_FOUND_BITMAP)
      LogUtils.e("Can't decode bitmap from resource: " + id);
    // Each call wraps the one cached bitmap in a new drawable, so callers share the bitmap but not
    // the drawable.
    return new BitmapDrawable(bm);
  }

  @NonNull
  private static Bitmap getBitmap(int id) {
    try {
      Bitmap bm = applicationContext == null ? null : BitmapFactory.decodeResource(applicationContext.getResources(), id);
      // decodeResource answers null, not an exception, for a missing or undecodable resource.
      if (bm != null)
        return bm;
    } catch (Exception e) {
      LogUtils.e(e, "Failde to getBitmap: " + id);
    }
    return NOT_FOUND_BITMAP;
  }

  public static void send(int cmd, Object... args) {
    // Commands are dropped without notice while no thread exists: before initialize() and after
    // the quit() teardown.
    if (papaya != null)
      papaya.send(cmd, args);
  }

  public static void send(List data) {
    if (papaya != null) papaya.send(data);
  }

  private static void initializeUtils() {
    SysUtils.initialize(applicationContext);
    ViewUtils.initialize();
  }

  private static void initializePOTP() {
    try {
      // Any failure here ends initialize() with a RuntimeException, leaving initialized false.
      papaya = new PapayaThread();
      session = new Session();
      session.initialize();
      web_game_bridge = new PotpWebGameBridge();
      tab_badge_values = new TabBadgeValues();
    } catch (Exception e) {
      LogUtils.e("Failed to start POTP thread: " + e);
      throw new RuntimeException(e);
    }
  }

  private static void initializeCaches() {
    CacheManager.initialize(applicationContext);
    WebPageManager.getInstance().initialize(applicationContext);
    WebDatabaseManager.getInstance().initialize(applicationContext);
  }

  private static void initializeServices() {
    // A failure to start the service is only logged, so the sound, referral and app managers below
    // still initialize.
    try {
      if (PapayaConfig.ENABLE_NOTIFICATION) {
        LogUtils.i("initializing notifying service");
        applicationContext.startService(new Intent(applicationContext, NotifyingService.class));
      }
    } catch (Exception e) {
      LogUtils.w(e, "Failed to start NotifyingService");
    }
    SoundManager.initialize(applicationContext);
    PPYReferralReceiver.sendReferrerReport(applicationContext);
    AppManager.initialize(applicationContext);
  }

  private static void initialize3rd() {
    PPYBillingManager.initialize(applicationContext);

    FlurryWrapper.initialize(applicationContext);
    GATrackWrapper.initialize(applicationContext);
    PaypalWrapper.initialize(applicationContext);
    OfferSDKWrapper.initialize(applicationContext);
    TapjoyWrapper.initialize(applicationContext);
    FacebookWrapper.initialize(applicationContext);

    EverbadgeWrapper.initialize(applicationContext);
    G6payWrapper.initialize(applicationContext);
    ExceptionWrapper.register();
  }

  private static void postInitialize() {
    papaya.start();
    // The page update request is sent only after the thread has started.
    WebPageManager.getInstance().sendUpdateRequest();
    SysUtils.checkFreeSpace(applicationContext);
  }

  public static void shareToFriend(Context activity, String text) {
    // Does nothing until initialize() has set the context, or when the text is null or empty. The
    // chooser is started from the caller's context, not the application context.
    if (applicationContext != null && text != null && !text.equals("")) {
      Intent intent = new Intent(Intent.ACTION_SEND);
      intent.setType("text/plain");
      intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
      intent.putExtra(Intent.EXTRA_TEXT, text);
      activity.startActivity(Intent.createChooser(intent, "Papaya Games"));
    }
  }
}
