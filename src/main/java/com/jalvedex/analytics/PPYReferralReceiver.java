/*
 * Handles the install referrer broadcast: it normalizes the referrer string and parses its
 * key=value pairs into static caches. It persists the string to the "ppy_preferences" shared
 * preferences and to a private file, reports it once to the web host, then forwards the same
 * intent to the Tapjoy, Google Analytics, GetJar and Fiksu receivers. The static getters lazily
 * restore the cache, from preferences first and then from the file, so they work in a later
 * process where onReceive never ran.
 */
package com.jalvedex.analytics;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;

import com.fiksu.asotracking.InstallTracking;
import com.google.android.apps.analytics.AnalyticsReceiver;
import com.jalvedex.base.PapayaConfig;
import com.jalvedex.utils.IOUtils;
import com.jalvedex.utils.LangUtils;
import com.jalvedex.utils.LogUtils;
import com.jalvedex.utils.SysUtils;
import com.jalvedex.utils.WebUtils;
import com.tapjoy.TapjoyReferralTracker;

import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class PPYReferralReceiver extends BroadcastReceiver {
	public static final String FILE_REFERRER = "ppy_referrer";
	public static final String KEY_REFERRER = "referrer";
	public static final String KEY_REFERRER_REPORT_TIME = "referrer_reported";

	/**
	 * True only while the intent is being forwarded, so a nested delivery back into this receiver
	 * during forwarding is ignored.
	 */
	private static boolean from_papaya = false;

	/**
	 * Null means "not loaded yet"; an empty string means "no referrer", which stops loadReferrer
	 * from reading storage again.
	 */
	private static String referrer_string = null;
	private static HashMap<String, String> referrals = new HashMap<String, String>();

	@Override
	public void onReceive(Context context, Intent intent) {
		LogUtils.i("ppy referral receiver starts");
		if (!from_papaya && intent != null && context != null) {
			// The application context is used because the report thread started below keeps a
			// reference to it after onReceive returns.
			context = context.getApplicationContext();
			String referrer = intent.getStringExtra(KEY_REFERRER);

			// a missing referrer clears all cached referrer data
			SharedPreferences settings = context.getSharedPreferences(
					"ppy_preferences", Context.MODE_PRIVATE);
			// A broadcast without a referrer wipes both stored copies and caches an empty string,
			// so later getters see no referrals.
			if (referrer == null) {
				LogUtils.i("referrer is null");
				try {
					SharedPreferences.Editor editor = settings.edit();
					editor.remove(KEY_REFERRER);
					editor.commit();
				} catch (Exception e) {
					LogUtils.w(e, "Failed to clear referrer");
				}
				IOUtils.deleteFile(context.getFileStreamPath(FILE_REFERRER));
				referrer_string = "";
				referrals = new HashMap<String, String>();
			} else {
				// first check if the referrer can be decoded
				referrer_string = null;
				try {
					// URL-decoding happens only when there is no literal '&'. For example
					// "a%3D1%26b%3D2" becomes "a=1&b=2", while "a=1&b=2" is kept as is apart from
					// trimming.
					if (!referrer.contains("&")) {
						referrer_string = Uri.decode(referrer.trim());
					}
				} catch (Exception e) {
					LogUtils.w(e, "Failed to decode referrer");
				}
				if (referrer_string == null) {
					referrer_string = referrer.trim();
				}
				referrals = parseReferrer(referrer_string);
				LogUtils.i("referrer: " + referrer_string);
				try {
					SharedPreferences.Editor editor = settings.edit();
					editor.putString(KEY_REFERRER, referrer_string);
					editor.commit();
				} catch (Exception e) {
					LogUtils.w(e, "Failed to save referrer");
				}
				try {
					// The file copy acts as a fallback that loadReferrer reads when the preference
					// is missing.
					IOUtils.writeBytesToFile(context
							.getFileStreamPath(FILE_REFERRER),
							referrer_string.getBytes("UTF-8"));
				} catch (Exception e) {
					LogUtils.w(e, "Failed to save referrer in file");
				}
			}

			// check and report referrer (if possible)
			sendReferrerReport(context);

			// pass referrer intent to other components
			from_papaya = true;
			try {
				new TapjoyReferralTracker().onReceive(context, intent);
			} catch (Exception e) {
				LogUtils.w(e, "Failed to pass referrer to tapjoy");
			}
			try {
				new AnalyticsReceiver().onReceive(context, intent);
			} catch (Exception e) {
				LogUtils.w(e, "Failed to pass referrer to GA");
			}
			try {
				new GetJarTrackingReceiver().onReceive(context, intent);
			} catch (Exception e) {
				LogUtils.w(e, "Failed to pass referrer to GetJar");
			}
			try {
				new InstallTracking().onReceive(context, intent);
			} catch (Exception e) {
				LogUtils.w(e, "Failed to pass referrer to Fiksu");
			}
			from_papaya = false;
		}
	}

	/**
	 * Does nothing once referrer_string is non-null. After the first load, the cache changes only
	 * through onReceive.
	 */
	private static void loadReferrer(Context context) {
		if (referrer_string == null) {
			try {
				SharedPreferences settings = context
						.getSharedPreferences(
								"ppy_preferences",
								Context.MODE_PRIVATE);
				referrer_string = settings.getString(KEY_REFERRER, null);
			} catch (Exception e) {
				LogUtils.w(e, "Failed to read referrer from preference");
			}
			if (referrer_string == null) {
				try {
					referrer_string = IOUtils.stringFromStream(context
							.openFileInput(FILE_REFERRER));
				} catch (Exception e) {
					LogUtils.i("Failed to read referrer from file: " + e);
				}
			}
			if (referrer_string == null) {
				referrer_string = "";
			}
			referrals = parseReferrer(referrer_string);
			LogUtils.i("saved referrer: " + referrer_string);
		}
	}

	/**
	 * Splits on '&' and then at the first '=' of each token. Tokens without '=' are dropped,
	 * values are not decoded, and a repeated key keeps the last value, so "a=1&b&a=x=y" gives {a:
	 * "x=y"}.
	 */
	private static HashMap<String, String> parseReferrer(String referrer) {
		HashMap<String, String> m = new HashMap<String, String>();
		if (!LangUtils.isEmpty(referrer)) {
			try {
				String[] tokens = referrer.split("&");
				for (String token : tokens) {
					int index = token.indexOf('=');
					if (index != -1) {
						String key = token.substring(0, index);
						String value = token.substring(index + 1);
						m.put(key, value);
					}
				}
			} catch (Exception e) {
				LogUtils.w(e, "Failed to parse referrer");
			}
		}
		return m;
	}

	public static String getReferrer(Context context) {
		loadReferrer(context);
		return referrer_string;
	}

	/**
	 * Returns the cached map itself rather than a copy, so changes made by a caller affect later
	 * lookups.
	 */
	public static Map<String, String> getReferrals(Context context) {
		loadReferrer(context);
		return referrals;
	}

	public static String getReferrerValue(Context context, String key,
			String defaultValue) {
		loadReferrer(context);
		String value = referrals.get(key);
		return value == null ? defaultValue : referrals.get(key);
	}

	public static JSONObject getReferralJSON(Context context) {
		loadReferrer(context);
		// Builds a new JSON object on each call from the current referrals.
		JSONObject o = new JSONObject();
		try {
			for (String key : referrals.keySet()) {
				o.put(key, referrals.get(key));
			}
		} catch (JSONException e) {
			LogUtils.w(e, "Failed to convert to json");
		}
		return o;
	}

	public static void sendReferrerReport(final Context context) {
		try {
			SharedPreferences settings = context.getSharedPreferences(
					"ppy_preferences", Context.MODE_PRIVATE);
			// A stored time of 0 means no report has succeeded yet. The time is written only when
			// the server answers "1", so any other reply or failure leaves the report to be sent
			// again on the next call.
			long reportTime = settings.getLong(KEY_REFERRER_REPORT_TIME, 0);
			if (reportTime <= 0) {
				loadReferrer(context);
				final String packageName = context.getApplicationContext()
						.getPackageName();
				new Thread() {
					public void run() {
						try {
							HashMap<String, Object> params = new HashMap<String, Object>();
							params.put("package", packageName);
							params.put("version", PapayaConfig.VERSION);
							params.put("lang", "en");
							// The referrer, system info and telephony info are each passed through
							// WebUtils.encrypt before being sent as r, s and t.
							params.put("r",
									WebUtils.encrypt(referrer_string));
							params.put("s", WebUtils.encrypt(SysUtils
									.getSystemInfo(null, context).toString()));
							params.put("t", WebUtils.encrypt(SysUtils
									.getTelephonyInfo(null, context).toString()));
							URL url = WebUtils.createURL(WebUtils
									.compositeUrl("referrer_report", params));
							String ret = WebUtils.contentFromURL(url);
							if ("1".equals(ret)) {
								SharedPreferences settings = context
										.getSharedPreferences(
												"ppy_preferences",
												Context.MODE_PRIVATE);
								SharedPreferences.Editor editor = settings
										.edit();
								editor.putLong(KEY_REFERRER_REPORT_TIME,
										System.currentTimeMillis());
								editor.commit();
								LogUtils.i("checked market referrer");
							} else {
								LogUtils.i("invalid report response: " + ret);
							}
						} catch (Exception e) {
							LogUtils.w("Failed to report referrer: " + e);
						}
					}
				}.start();
			}
		} catch (Exception e) {
			LogUtils.w("Failed to send referrer: " + e);
		}
	}
}
