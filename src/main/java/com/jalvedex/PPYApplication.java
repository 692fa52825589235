/*
 * Stores itself in a static field when created, for getInstance, and reports a launch event to a
 * tracking library at startup.
 */
package com.jalvedex;

import android.app.Application;

import com.fiksu.asotracking.FiksuTrackingManager;
import com.jalvedex.utils.LogUtils;

import edu.umd.cs.findbugs.annotations.NonNull;

public class PPYApplication extends Application {
	private static PPYApplication instance;

	@Override
	public void onCreate() {
		super.onCreate();

		instance = this;

		// Throws at startup if getApplicationContext() is not this object.
		if (getApplicationContext() != instance) {
			throw new RuntimeException("not equal!!!!");
		}

		// Upload launch event through Fiksu
		try {
			// An upload failure is logged so it does not stop startup.
			FiksuTrackingManager.uploadLaunchEvent(this);
		} catch (Exception e) {
			LogUtils.e(e, "Failed to upload launch event through Fiksu");
		}

		return;
	}

	@Override
	public void onTerminate() {
		super.onTerminate();
	}

	@NonNull
	public static PPYApplication getInstance() {
		return instance;
	}
}
