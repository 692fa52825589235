package com.jalvedex.analytics;

import android.app.Activity;
import android.content.Context;

import com.jalvedex.base.PapayaConfig;
import com.jalvedex.utils.LogUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Flurry session tracking: each activity opens a session when it is created and ends it when it is
 * destroyed. No Flurry service is linked, so the sessions are only kept and logged here.
 */
public class FlurryWrapper {

	/**
	 * Null until initialize.
	 */
	static String apiKey;
	/** The activities whose session is open. */
	static final List<Activity> sessions = new ArrayList<Activity>();

	private FlurryWrapper() {
	}

	public static void initialize(Context context) {
		apiKey = PapayaConfig.FLURRY_KEY;
		LogUtils.i("flurry started with key %s", apiKey);
	}

	public static void startSession(Activity activity) {
		// No repeat check: two starts add the activity twice, and one endSession removes one
		// entry.
		sessions.add(activity);
		LogUtils.d("flurry session start: %s", activity.getClass().getSimpleName());
	}

	public static void endSession(Activity activity) {
		sessions.remove(activity);
		LogUtils.d("flurry session end: %s", activity.getClass().getSimpleName());
	}
}
