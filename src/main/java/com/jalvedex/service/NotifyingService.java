package com.jalvedex.service;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;

import com.jalvedex.base.EntryActivity;
import com.jalvedex.base.RR;
import com.jalvedex.utils.LangUtils;
import com.jalvedex.utils.LogUtils;

/**
 * Shows the server's notice (cmd 63) in the status bar; tapping it opens the app at the notice's
 * link. The service itself is started while notifications are enabled, also after quit, and is
 * kept (sticky) so the process that owns the notice stays.
 */
public class NotifyingService extends Service {
  public static final int NOTIFICATION_ID = 1;
  public static final String CHANNEL_ID = "ppy_notice";

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    // Sticky: after killing the service the system restarts it with a null intent, which this
    // method ignores.
    return START_STICKY;
  }

  @Override
  public IBinder onBind(Intent intent) {
    // Nothing binds; the service is only started.
    return null;
  }

  /**
   * Shows or replaces the notice: title and text, count as its number, and url opened in the app
   * (EntryActivity's child_url) when it is tapped.
   */
  @SuppressWarnings("deprecation")
  public static void showNotification(Context context, String title, int count, String text, String url) {
    try {
      NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
      // Not started from an activity, so the intent needs a new task.
      Intent intent = new Intent(context, EntryActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
      if (LangUtils.isNotEmpty(url))
        intent.putExtra(EntryActivity.EXTRA_CHILD_URL, url);
      // With request code 0 and FLAG_UPDATE_CURRENT, every notice reuses one PendingIntent whose
      // extras become the newest intent's, so a notice without a url also drops the earlier url.
      // Newer platform versions require FLAG_IMMUTABLE or FLAG_MUTABLE.
      PendingIntent pi = PendingIntent.getActivity(context, 0, intent,
          PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
      Notification.Builder builder;
      if (Build.VERSION.SDK_INT >= 26) {
        // Channels exist from API 26 on; creating an existing channel again does not duplicate it.
        nm.createNotificationChannel(new NotificationChannel(CHANNEL_ID,
            context.getString(RR.stringID("notification_channel")), NotificationManager.IMPORTANCE_DEFAULT));
        builder = new Notification.Builder(context, CHANNEL_ID);
      } else {
        builder = new Notification.Builder(context);
      }
      builder.setSmallIcon(RR.drawableID("ppy_notification_i", false)).setContentTitle(title).setContentText(text)
          .setNumber(count).setContentIntent(pi).setAutoCancel(true).setWhen(System.currentTimeMillis());
      // One fixed id for every notice; clearNotification cancels the same id.
      nm.notify(NOTIFICATION_ID, builder.build());
    } catch (Exception e) {
      LogUtils.e(e, "Failed to show notification");
    }
  }

  public static void clearNotification(Context context) {
    NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
    nm.cancel(NOTIFICATION_ID);
  }
}
