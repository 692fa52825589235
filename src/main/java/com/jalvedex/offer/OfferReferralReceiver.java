/*
 * Handles a broadcast carrying a "referrer" extra and reports it to the offer server later.
 * onReceive stores the value in the "offer_preferences" shared preferences and in the private file
 * "offer_referrer", or clears both when the extra is absent. It then passes the same intent to the
 * package's other receivers for that action by reflection. The static referrer field is shared
 * with reportReferrer, which, when referral is enabled and not yet reported, loads the value from
 * memory, then preferences, then the file, and posts it on a background thread.
 */
package com.jalvedex.offer;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;

import com.jalvedex.offer.core.DeviceInfo;
import com.jalvedex.offer.core.IoUtils;
import com.jalvedex.offer.core.JsonUtils;
import com.jalvedex.offer.core.Log2;
import com.jalvedex.offer.core.OfferManager;

import java.io.File;
import java.io.FileInputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.List;

import org.json.JSONObject;

public class OfferReferralReceiver extends BroadcastReceiver {
	/**
	 * null means not loaded yet; "" means known to be absent, which makes reportReferrer skip
	 * sending.
	 */
	private static String referrer = null;
	/**
	 * Set only while forwarding to other receivers, so a call arriving during that loop returns at
	 * once.
	 */
	private static boolean receiving = false;

	@Override
	public void onReceive(final Context context, Intent intent) {
		if (receiving)
			return;
		if (intent == null || context == null)
			return;
		
		Context ctx = null;
		if (context.getApplicationContext() != null) {
			ctx = context.getApplicationContext();
		} else {
			ctx = context;
		}

		String referrer_string = intent.getStringExtra("referrer");
		SharedPreferences pref = ctx.getSharedPreferences("offer_preferences", Context.MODE_PRIVATE);
		// No extra: both stored copies are removed and the field becomes "", so nothing is
		// reported afterwards.
		if (referrer_string == null) {
			try {
				Editor editor = pref.edit();
				editor.remove("referrer");
				editor.commit();
			} catch (Exception e) {
				Log2.log(e, "Failed to clear referrer");
			}

			File file = ctx.getFileStreamPath("offer_referrer");
			if (file != null) {
				if (file.isFile() && file.exists()) {
					file.delete();
				} else if (!file.exists()) {
					// file does not exist
				}
			}
			referrer = "";
		} else {
			referrer = null;
			try {
				// Only values without '&' are URL-decoded, e.g. "a%3D1" becomes "a=1", while
				// "a=1&b=2" is kept raw; if decoding throws, referrer stays null and the raw
				// trimmed value is used below.
				if (!referrer_string.contains("&")) {
					// decode only when no '&' is present
					referrer = Uri.decode(referrer_string.trim());
				}
			} catch (Exception e) {
				Log2.log(e, "Failed to decode referrer");
			}
			
			if (referrer == null) {
				referrer = referrer_string.trim();
			}
			
			try {
				Editor editor = pref.edit();
				editor.putString("referrer", referrer);
				editor.commit();
			} catch (Exception e) {
				Log2.log(e, "Failed to save referrer");
			}

			try {
				File file = ctx.getFileStreamPath("offer_referrer");
				// The file copy is the second fallback that reportReferrer reads when the
				// preference is missing.
				IoUtils.writeBytes(file, referrer.getBytes("UTF-8"));
			} catch (Exception e) {
				Log2.log(e, "Failed to save referrer in file");
			}
		}

		receiving = true;
		PackageManager pm = ctx.getPackageManager();
		// The shell intent carries only the action and extras; it is used to find every receiver
		// registered for that action.
		Intent shell = new Intent(intent.getAction());
		if (intent.getExtras() != null)
			shell.putExtras(intent.getExtras());

		List<ResolveInfo> receivers = pm.queryBroadcastReceivers(shell, 0);
		if (receivers != null) {
			for (ResolveInfo resolve : receivers) {
				// Only receivers in this app's own package are called, and this class itself is
				// skipped.
				if (!ctx.getPackageName().equals(resolve.activityInfo.packageName))
					continue;
				if (getClass().getName().equals(resolve.activityInfo.name))
					continue;
				
				try {
					Class<?> clz = Class.forName(resolve.activityInfo.name);
					// Each receiver is built with its no-argument constructor and receives the
					// original intent; getDeclaredMethod finds onReceive only when that class
					// declares it itself, and each listed failure is printed before the loop moves
					// on.
					Method m = clz.getDeclaredMethod("onReceive", new Class[] {Context.class, Intent.class});
					m.invoke(clz.newInstance(), new Object[] {ctx, intent});
				} catch (NoSuchMethodException e) {
					e.printStackTrace();
				} catch (ClassNotFoundException e) {
					e.printStackTrace();
				} catch (IllegalAccessException e) {
					e.printStackTrace();
				} catch (InvocationTargetException e) {
					e.printStackTrace();
				} catch (InstantiationException e) {
					e.printStackTrace();
				}
			}
		}
		receiving = false;
	}
	
	public static void reportReferrer(Context ctx) {
		// OfferManager.config must already be set, since it is read without a null check.
		if (!OfferManager.config.enableReferral())
			return;
		
		try {
			final SharedPreferences pref = ctx.getSharedPreferences("offer_preferences", Context.MODE_PRIVATE);
			// referrer_reported holds the time of a successful report; any positive value means
			// the report is done and nothing is sent again.
			boolean reported = pref.getLong("referrer_reported", 0L) > 0;
			if (!reported) {
				final Context context = ctx;
				
				if (referrer == null) {
					try {
						referrer = context.getSharedPreferences("offer_preferences", Context.MODE_PRIVATE).getString("referrer", null);
					} catch (Exception e) {
						Log2.log(e, "Failed to read referrer from preference");
					}
					if (referrer == null) {
						try {
							FileInputStream fis = context.openFileInput("offer_referrer");
							referrer = IoUtils.readString(fis);
						} catch (Exception e) {
							// fall back to the empty referrer below
						}
					}
					
					if (referrer == null)
						referrer = "";
				}
				
				if (referrer == null || referrer.length() == 0)
					return;
				
				Thread worker = new Thread() {
					public void run() {					
						try {
							HashMap<String, Object> postData = new HashMap<String, Object>();
							postData.put("r", referrer);
							// "first" is sent as 1 on every attempt until some reply has arrived.
							boolean first = pref.getBoolean("referrer_first", true);
							if (first) {
								postData.put("first", 1);
							}							
							
							postData.put("lang", OfferManager.config.getPreferredLanguage());
							postData.put("s", DeviceInfo.buildSystemInfo(null, context));
							postData.put("t", DeviceInfo.buildTelephonyInfo(null, context));
							
							String api = JsonUtils.buildUrl("referrer_report", postData);
							String result = JsonUtils.fetch(api);
							// Any reply clears the first flag, but only status 1 records the
							// report time, so other replies lead to a retry on a later call.
							if (result != null) {
								Editor e = pref.edit();
								e.putBoolean("referrer_first", false);
								e.commit();
								
								JSONObject json = new JSONObject(result);
								if (1 == json.getInt("status")) {
									e = pref.edit();
									e.putLong("referrer_reported", System.currentTimeMillis());
									e.commit();
								}
							}
						} catch (Exception e) {
							Log2.log(null, "Failed to report referrer: " + e);
						}
					}
				};
				
				worker.start();
			}
		} catch (Exception e) {
			Log2.log(null, "Failed to send referrer: " + e);
		}
	}
}
