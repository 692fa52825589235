/*
 * Builds a three-tab offer screen, or finishes at once when OfferManager.config is null. The first
 * and third tabs host OfferListActivity, passing type 0 or 2 and the caller's user id. The middle
 * "sr_tab" holds only an empty layout; selecting it makes the tab-change listener open the
 * SuperRewards offers and record tracking events. onResume moves away from that placeholder tab,
 * onDestroy clears shared caches and reload flags, and onStop dismisses open dialogs.
 */
package com.jalvedex.offer;

import android.app.TabActivity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TabHost;
import android.widget.TabHost.OnTabChangeListener;
import android.widget.TabHost.TabContentFactory;
import android.widget.TabHost.TabSpec;

import com.adknowledge.superrewards.SuperRewards;
import com.adknowledge.superrewards.SuperRewardsImpl;
import com.jalvedex.offer.core.Dialogs;
import com.jalvedex.offer.core.Log2;
import com.jalvedex.offer.core.Messages;
import com.jalvedex.offer.core.OfferManager;
import com.jalvedex.offer.core.ResourceManager;
import com.jalvedex.offer.core.Tracker;

public class OfferMainActivity extends TabActivity {
	private TabHost tabHost;
	SuperRewards superRewards;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Setup below reads the config, including inside the tab listener, so without it the
		// activity closes; finish() does not return, and the else branch is what skips setup.
		if (OfferManager.config == null)
		{
			finish();
		}
		else
		{
			// Creating Tab Sections
			final String userId = getIntent().getStringExtra("user_id");
			setTitle(Messages.getString("OfferMainActivity.title_activity_papaya_offer"));

			tabHost = getTabHost();
			// Tab for App Galary
			TabSpec spec1 = tabHost
					.newTabSpec("tab1");
			spec1.setIndicator(Messages.getString("OfferMainActivity.title_tab_app"), Dialogs.loadDrawable("app.png"));
			// Both list tabs start the same activity; only the "type" extra differs, 0 here and 2
			// for the status tab.
			Intent intent1 = new Intent(this, OfferListActivity.class).putExtra("type", 0)
					.putExtra("user_id", userId);
			spec1.setContent(intent1);

			// Tab for Offer Galary
			final OfferMainActivity activity = this;
			// The offer tab's content is a blank placeholder; the offers themselves appear through
			// showOffers in the listener below.
			TabContentFactory contentFactory = new TabContentFactory() {
				public View createTabContent(String tag) {
					return new RelativeLayout(activity);
				}
			};
			TabSpec spec2 = tabHost
					.newTabSpec("sr_tab");
			spec2.setIndicator(Messages.getString("OfferMainActivity.title_tab_offer"), Dialogs.loadDrawable("offer.png"));
			spec2.setContent(contentFactory);

			TabSpec spec3 = tabHost
			        .newTabSpec("tab4");
			spec3.setIndicator(Messages.getString("OfferMainActivity.title_tab_status"), Dialogs.loadDrawable("status.png"));
			Intent intent3 = new Intent(this, OfferListActivity.class).putExtra("type", 2)
			        .putExtra("user_id", userId);
			spec3.setContent(intent3);

			// Adding all TabSpec to TabHost
			tabHost.addTab(spec1); // Adding App tab
			tabHost.addTab(spec2); // Adding Offer tab
			tabHost.addTab(spec3);

			Dialogs.showNotifications(this);

			try {
				// SuperRewardsImpl takes the host app's generated R class, found by package name;
				// if that class is missing, superRewards stays null and the offer tab shows only
				// its blank layout.
				Class<?> clz = Class.forName(getApplicationContext().getPackageName()+".R");
				superRewards = new SuperRewardsImpl(clz);
			}
			catch (ClassNotFoundException e)
			{
				superRewards = null;
			}

			tabHost.setOnTabChangedListener(new OnTabChangeListener() {
				public void onTabChanged(String tabId) {					
					// The user id is sent wrapped in brackets, so "42" becomes "[42]".
					if ("sr_tab".equals(tabId)) {

						if (superRewards != null) {
							superRewards.showOffers(activity, OfferManager.config.getSRIdentifier(), "["+userId+"]");
						}
						
						Tracker.trackPage("offer_sr");
						// The event label is the implementation's class name, or "" when it could
						// not be created.
						Tracker.trackEvent("offer_sr", "onEnter", superRewards != null ? superRewards.getClass().getName() : "", 0);
					}
				}

			});

			Tracker.trackPage("offer_show");
			Tracker.trackEvent("offer_show", "onCreate", this.getClass().getName(), 0);
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		// Cleanup failures are logged so that onDestroy never throws.
		try {
			ResourceManager.getInstance().clearCaches();
			OfferManager.reloadFlags.clear();
		} catch (Exception e) {
			Log2.log("Failed to destroy main activity, %s", e);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// tabHost is null if onCreate finished early. On return from the offer screen the blank
		// tab would still be current, so the first tab is selected; selecting the offer tab again
		// later fires the listener anew.
		if (tabHost != null && "sr_tab".equals(tabHost.getCurrentTabTag()))
		{
			tabHost.setCurrentTab(0);
		}

		Tracker.trackEvent("offer_show", "onResume", this.getClass().getName(), 0);
	}

	@Override
	protected void onStop() {
		super.onStop();
		Dialogs.dismissAll();
	}
}
