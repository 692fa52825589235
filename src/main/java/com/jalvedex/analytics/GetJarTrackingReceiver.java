/*
 * Stores the install referrer that an incoming broadcast carries in the private getjar_tracking
 * preferences, replacing any earlier value.
 */
package com.jalvedex.analytics;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.jalvedex.utils.LogUtils;

/**
 * GetJar install tracking: keeps the install referrer in its own preferences.
 */
public class GetJarTrackingReceiver extends BroadcastReceiver {
	public static final String PREFERENCES = "getjar_tracking";

	@Override
	public void onReceive(Context context, Intent intent) {
		String referrer = intent.getStringExtra(PPYReferralReceiver.KEY_REFERRER);
		LogUtils.i("getjar referrer: %s", referrer);
		SharedPreferences.Editor editor = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE).edit();
		// The value is stored under the same key it was read from; a missing extra gives null,
		// which putString treats as removing the key.
		editor.putString(PPYReferralReceiver.KEY_REFERRER, referrer);
		editor.commit();
	}
}
