package com.jalvedex.analytics;

import android.content.Context;

import com.jalvedex.base.PapayaConfig;
import com.jalvedex.utils.LogUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Google Analytics page views and events. No analytics service is linked, so what is tracked is
 * kept and logged here.
 */
public class GATrackWrapper {

	static String account;
	/** Tracked hits, oldest first: "page:PATH" or "event:CATEGORY:ACTION:LABEL:VALUE". */
	static final List<String> tracked = new ArrayList<String>();

	private GATrackWrapper() {
	}

	public static void initialize(Context context) {
		account = PapayaConfig.GA_KEY;
		LogUtils.i("GA started with account %s", account);
	}

	public static void trackPageView(String page) {
		LogUtils.d("GA page view: %s", page);
		tracked.add("page:" + page);
	}

	public static void trackEvent(String category, String action, String label, int value) {
		LogUtils.d("GA event: %s %s %s %d", category, action, label, value);
		// Null parts show as "null", and a ':' inside a part makes the entry split wrongly.
		tracked.add("event:" + category + ":" + action + ":" + label + ":" + value);
	}
}
