/*
 * Handles a tap on a notification posted by `GameHttpRequestManager.addNotification`. It reads the
 * notification id from the intent, cancels that notification and stops itself, then brings the app
 * forward. When a `CanvasActivity` is open it also pops the matching script callback and runs it;
 * otherwise it relaunches `EntryActivity` or opens the "static_home" link.
 */
package com.jalvedex.game;

import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;

import com.jalvedex.PPYActivityManager;
import com.jalvedex.Papaya;
import com.jalvedex.base.EntryActivity;
import com.jalvedex.utils.LogUtils;

public class ResumeGameService extends Service {
	
	
	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	public static final String EXTRA_NAME = "notification_id";
	
	@Override
	public void onStart(Intent intent, int startId){
		super.onStart(intent, startId);
		Bundle bundle = intent.getExtras();
		// A missing extra gives id 0, for which no callback is registered.
		int notificationID = bundle.getInt(EXTRA_NAME, 0);
		try{
			NotificationManager nm = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
			nm.cancel(notificationID);
		}catch(Exception e){
			LogUtils.w("Failed in clearNotification:" + e);
		}
		// The service only does this one-shot work, so it stops before launching anything.
		stopSelf();
		Intent launch;
		CanvasActivity activity = PPYActivityManager.findActivity(CanvasActivity.class);
		if (activity != null){
			launch = new Intent(Papaya.getApplicationContext(), EntryActivity.class);
			launch.setAction(Intent.ACTION_MAIN);   
			launch.addCategory(Intent.CATEGORY_LAUNCHER);
			launch.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			Papaya.getApplicationContext().startActivity(launch);
			if (CanvasActivity.instance != null && CanvasActivity.instance.engine != null){
				// Popping removes the callback, so a second tap cannot run it again; the script
				// gets (id, param).
				NotificationCallback cb = CanvasActivity.instance.engine.popNotification(notificationID);
				if (cb != null && cb.func != null){
					CanvasActivity.instance.engine.callfunc(cb.func, new Object[]{cb.id, cb.param});
				}
			}
		} else if (PPYActivityManager.findActivity(EntryActivity.class) != null){
			launch = new Intent(Papaya.getApplicationContext(), EntryActivity.class);
			launch.setAction(Intent.ACTION_MAIN);   
			launch.addCategory(Intent.CATEGORY_LAUNCHER);
			launch.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			Papaya.getApplicationContext().startActivity(launch);				
		}else{
			// With neither activity open, the app is opened through the "static_home" link
			// instead.
			PPYActivityManager.openPRIALink(Papaya.getApplicationContext(), "static_home");
		}
	}
	
}
