/*
 * Public static entry point to the offer feature. initWithConfig must come first: query and show
 * check OfferManager.config and only log a reminder when it is missing. The Config interface
 * supplies the API key, preferred language, whether referrers are reported, and the SuperRewards
 * identifier.
 */
package com.jalvedex.offer;

import android.content.Context;
import android.content.Intent;

import com.jalvedex.offer.core.Log2;
import com.jalvedex.offer.core.OfferManager;
import com.jalvedex.offer.core.ResourceManager;

public class PPYOffers {
	public static final String LANG_EN = "en";
	public static final String LANG_ZH_CN = "zh_CN";
	public static final String LANG_AUTO = "auto";

	/**
	 * Public and mutable; nothing in this class reads or sets it.
	 */
	public static String DUID = null;

	public static interface Config {
		public abstract String getApiKey();

		public abstract String getPreferredLanguage();
		
		public abstract boolean enableReferral();
		public abstract String getSRIdentifier();
	}

	public static void cancelQueries() {
		ResourceManager.getInstance().cancelQueries();
	}

	public static void initWithConfig(Context ctx, Config config) {
		OfferManager.initWithConfig(ctx, config);
	}

	public static void query(PPYOfferQuery apiQuery) {
		if (OfferManager.config == null) {
			Log2.log("Please don't forget to call initWithConfig first");
		} else {
			OfferManager.submitQuery(apiQuery);
		}
	}

	public static PPYOfferQuery queryUserCredit(String userId, PPYOfferQuery.UserCreditDelegate delegate) {
		return OfferManager.queryUserCredit(userId, delegate);
	}

	public static PPYOfferQuery queryUserCredit(String userId, boolean force, PPYOfferQuery.UserCreditDelegate delegate) {
		// force selects the query across all apps; otherwise it is the same as the two-argument
		// overload.
		return force ? OfferManager.queryAllAppsUserCredit(userId, delegate) : OfferManager.queryUserCredit(userId, delegate);
	}

	public static void show(Context ctx, String userId) {
		if (OfferManager.config == null) {
			Log2.log("Please don't forget to call initWithConfig first");
		} else if (ctx == null) {
			Log2.log("Illegal arguments for show(), ctx is null");
		} else {
			try {
				// A null user id becomes "", so OfferMainActivity always receives a non-null
				// extra.
				if (userId == null)
					userId = "";
				Intent offer = new Intent(ctx, OfferMainActivity.class);
				offer.putExtra("user_id", userId);

				// Failures such as ActivityNotFoundException, when the activity is not declared in
				// the manifest, are logged rather than thrown to the caller.
				ctx.startActivity(offer);
			} catch (Exception e) {
				Log2.log("failed to show Papaya offers: %s", e);
			}
		}
	}
}
