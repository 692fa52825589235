/*
 * Shows a paged list of SuperRewards offers in two stages. The first refresh only fetches
 * "sr_config" through ResourceManager with configCallback; once srConfig is set, each refresh
 * requests the next page with OfferListTask and pageCallback. Both callbacks get this activity,
 * whose public fields (srConfig, offers, adapter, contentView, summaryView, button) and static
 * hideLoading are open to them. Reloading runs through OfferManager flag 3: onCreate marks it,
 * onResume checks it, then resets the list and refreshes, and refresh clears it once the config is
 * known. Tapping an offer opens OfferDetailActivity, and tapping the last "more" row loads the
 * next page.
 */
package com.jalvedex.offer;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.jalvedex.offer.internal.BaseActivity;
import com.jalvedex.offer.core.ConfigCallback;
import com.jalvedex.offer.core.DeviceInfo;
import com.jalvedex.offer.core.Dialogs;
import com.jalvedex.offer.core.HttpTask;
import com.jalvedex.offer.core.IoUtils;
import com.jalvedex.offer.core.JsonUtils;
import com.jalvedex.offer.core.LoadingView;
import com.jalvedex.offer.core.Log2;
import com.jalvedex.offer.core.Messages;
import com.jalvedex.offer.core.Offer;
import com.jalvedex.offer.core.OfferConfig;
import com.jalvedex.offer.core.OfferList;
import com.jalvedex.offer.core.OfferListTask;
import com.jalvedex.offer.core.OfferManager;
import com.jalvedex.offer.core.RemoteImageView;
import com.jalvedex.offer.core.ResourceManager;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

public class SROfferListActivity extends BaseActivity implements
		OnItemClickListener {
	/**
	 * Stored as the tag of each offer row so a recycled row reuses its child views without
	 * searching for them.
	 */
	static final class ViewHolder {
		RemoteImageView iconView;
		TextView titleView;
		TextView subtitleView;
	}

	private String userId;

	/**
	 * Reads the activity's offers and srConfig directly, so changes to them show up only after
	 * notifyDataSetChanged.
	 */
	public final class OfferAdapter extends BaseAdapter {
		private LayoutInflater inflater;

		private SROfferListActivity activity;

		public OfferAdapter(Context context) {
			this.activity = SROfferListActivity.this;
			this.context = context;
			this.inflater = LayoutInflater.from(context);
		}

		@Override
		public final int getCount() {
			// A negative pageNumber gives 0 rows. One extra "more" row is added while pages
			// remain: with 20 offers, pageNumber 0 and pageCount 3 there are 21 rows, but on page
			// 2 of 3 there are 20.
			return activity.offers.pageNumber >= 0 ? (activity.offers.pageNumber < activity.offers.pageCount - 1 ? (activity.offers.offers
					.size() + 1)
					: activity.offers.offers.size())
					: 0;
		}

		@Override
		public final Object getItem(int position) {
			return position;
		}

		@Override
		public final long getItemId(int position) {
			return position;
		}

		public final View getView(int position, View view, ViewGroup parent) {
			ViewHolder viewHolder;
			// Positions below the offer count are offer rows; the single position after them is
			// the "more" row.
			if (position < activity.offers.offers.size()) {
				// Only a LinearLayout built by this branch carries a ViewHolder tag, so any other
				// recycled view is rebuilt.
				if (view != null && (view instanceof LinearLayout)) {
					viewHolder = (ViewHolder) view.getTag();
				} else {
					LinearLayout linearLayout = new LinearLayout(context);
					linearLayout.setOrientation(LinearLayout.HORIZONTAL);
					linearLayout.setPadding(0, Dialogs.dpToPx(2), 0, Dialogs.dpToPx(2));

					viewHolder = new ViewHolder();
					viewHolder.iconView = new RemoteImageView(context);
					LinearLayout.LayoutParams iconParams = new LinearLayout.LayoutParams(
							Dialogs.dpToPx(48), Dialogs.dpToPx(48));
					iconParams.gravity = Gravity.CENTER_VERTICAL;
					viewHolder.iconView.setLayoutParams(iconParams);
					linearLayout.addView(viewHolder.iconView);

					LinearLayout titleLayout = new LinearLayout(context);
					LinearLayout.LayoutParams titleLayoutParams = new LinearLayout.LayoutParams(
							LinearLayout.LayoutParams.WRAP_CONTENT,
							LinearLayout.LayoutParams.WRAP_CONTENT, 1.0f);
					titleLayoutParams.leftMargin = Dialogs.dpToPx(10);
					titleLayout.setLayoutParams(titleLayoutParams);
					titleLayout.setOrientation(LinearLayout.VERTICAL);
					linearLayout.addView(titleLayout);

					viewHolder.titleView = new TextView(context);
					viewHolder.titleView.setTextAppearance(context,
							android.R.style.TextAppearance_Medium);
					viewHolder.titleView.setGravity(Gravity.CENTER_VERTICAL);
					viewHolder.titleView
							.setLayoutParams(new LinearLayout.LayoutParams(
									LinearLayout.LayoutParams.WRAP_CONTENT,
									LinearLayout.LayoutParams.WRAP_CONTENT));
					titleLayout.addView(viewHolder.titleView);

					viewHolder.subtitleView = new TextView(context);
					viewHolder.subtitleView.setTextAppearance(context,
							android.R.style.TextAppearance_Small);
					LinearLayout.LayoutParams subtitleParams = new LinearLayout.LayoutParams(
							LinearLayout.LayoutParams.WRAP_CONTENT,
							LinearLayout.LayoutParams.WRAP_CONTENT);
					subtitleParams.gravity = Gravity.CENTER_VERTICAL;
					viewHolder.subtitleView.setLayoutParams(subtitleParams);
					// srConfig is read here, so offer rows must only be built after the config has
					// been set.
					if (activity.srConfig.allowMultiplePrices) {
						Drawable icon = Dialogs.loadDrawable("giftcard.png");
						icon.setBounds(0, 0, Dialogs.dpToPx(24), Dialogs.dpToPx(24));
						viewHolder.subtitleView.setCompoundDrawables(icon, null,
								null, null);
						viewHolder.subtitleView
								.setCompoundDrawablePadding(Dialogs.dpToPx(4));
					}
					titleLayout.addView(viewHolder.subtitleView);

					linearLayout.setTag(viewHolder);
					view = linearLayout;
				}

				Offer offer = (Offer) activity.offers.offers.get(position);
				viewHolder.titleView.setText(offer.title);
				// Titles show offer.title and the subtitle shows the brief cut to 60. The icon is
				// hidden when iconUrl is null.
				viewHolder.subtitleView.setText(DeviceInfo.truncate(offer.brief, 60));
				// The URL is passed even when null; visibility then hides the empty icon.
				viewHolder.iconView.setImageUrl(offer.iconUrl);
				if (offer.iconUrl != null) {
					viewHolder.iconView.setVisibility(View.VISIBLE);
				} else {
					viewHolder.iconView.setVisibility(View.GONE);
				}
			} else {
				// simple_list_item_1 inflates to a bare TextView, which is not a ViewGroup, so it
				// can be reused; an offer row arriving here is a LinearLayout and is replaced.
				if (view == null || view instanceof ViewGroup) {
					view = inflater.inflate(android.R.layout.simple_list_item_1,
							null);
					((TextView) view)
							.setGravity(Gravity.CENTER_VERTICAL | Gravity.CENTER_HORIZONTAL);
				}

				((TextView) view).setText(Messages.getString("OfferListActivity.text_more"));
			}

			return view;
		}

		@Override
		public final int getViewTypeCount() {
			// Type 0 is an offer row and type 1 is the "more" row, matching getItemViewType, so
			// the list never hands one kind to the other.
			return 2;
		}

		@Override
		public final int getItemViewType(int position) {
			return position < activity.offers.offers.size() ? 0 : 1;
		}

		private Context context;
	}

	private ListView listView;
	public OfferAdapter adapter;
	private RelativeLayout rootLayout;
	private TextView titleLabelView;
	private TextView countView;
	private LoadingView loadingView;
	public Button button;
	public OfferList offers = new OfferList();
	public TextView summaryView;
	public View contentView;

	public OfferConfig srConfig;

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		menu.clear();
		// The menu item (id 1) appears only in debug config and only when a problems page URL is
		// known.
		if (srConfig != null && srConfig.debug) {
			if (offers.problemsPage != null) {
				menu.add(0, 1, 0, Messages.getString("menu.sr.status"));
			}
		}
		
		return true;
	}

	@Override
	public boolean onMenuItemSelected(int featureId, MenuItem item) {
		switch (item.getItemId()) {
		case 1:
			if (offers.problemsPage != null) {
				Dialogs.openUrl(this, offers.problemsPage);
			}
			break;
		};
		return true;
	}

	/**
	 * Both listeners are created during field initialization and keep a reference to this
	 * activity.
	 */
	private HttpTask.Listener configCallback = new ConfigCallback(
			this);

	private HttpTask.Listener pageCallback = new IoUtils(this);

	private void showLoading() {
		loadingView.setVisibility(View.VISIBLE);
	}

	/**
	 * Static and public so that the HTTP callbacks can end the loading state.
	 */
	public static void hideLoading(SROfferListActivity activity) {
		activity.loadingView.setVisibility(View.INVISIBLE);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		userId = getIntent().getStringExtra("user_id");
		if (userId == null)
			userId = "";

		rootLayout = new RelativeLayout(this);
		setContentView(rootLayout);

		LinearLayout content = new LinearLayout(this);
		content.setOrientation(LinearLayout.VERTICAL);

		summaryView = new TextView(this);
		summaryView.setVisibility(View.VISIBLE);
		summaryView.setSingleLine(true);
		summaryView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12);
		summaryView.setGravity(Gravity.CENTER);
		summaryView.setEllipsize(TextUtils.TruncateAt.MIDDLE);
		content.addView(summaryView, new LinearLayout.LayoutParams(
				LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

		button = new Button(this);
		button.setText(Messages.getString("SROfferListActivity.button_title"));
		button.setOnClickListener(new View.OnClickListener() {
			@Override
			public final void onClick(View view) {
				if (offers.problemsPage != null) {
					Dialogs.openUrl(SROfferListActivity.this, offers.problemsPage);
				}
			}
		});
		content.addView(button, new LinearLayout.LayoutParams(
				LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));

		LinearLayout headerLayout = new LinearLayout(this);
		headerLayout.setLayoutParams(new LinearLayout.LayoutParams(
				LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
		headerLayout.setOrientation(LinearLayout.HORIZONTAL);
		headerLayout.setBackgroundResource(android.R.drawable.dark_header);
		content.addView(headerLayout);

		titleLabelView = new TextView(this);
		LinearLayout.LayoutParams titleLabelParams = new LinearLayout.LayoutParams(
				LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, 1.0f);
		titleLabelView.setLayoutParams(titleLabelParams);
		// The params object was already attached, so this margin still applies; it is in pixels,
		// not dp.
		titleLabelParams.leftMargin = 10;
		titleLabelView.setTextColor(Color.WHITE);
		titleLabelView.setTypeface(Typeface.DEFAULT_BOLD);
		headerLayout.addView(titleLabelView);

		countView = new TextView(this);
		LinearLayout.LayoutParams countParams = new LinearLayout.LayoutParams(
				LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		countParams.rightMargin = 10;
		countView.setLayoutParams(countParams);
		countView.setTextColor(Color.WHITE);
		countView.setTypeface(Typeface.DEFAULT_BOLD);
		headerLayout.addView(countView);

		titleLabelView.setText(Messages.getString("OfferListActivity.text_offer"));
		countView.setText("");

		listView = new ListView(this);
		adapter = new OfferAdapter(this);
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(this);
		listView.setScrollBarStyle(ListView.SCROLLBARS_OUTSIDE_OVERLAY);
		content.addView(listView);

		contentView = content;

		loadingView = new LoadingView(this);
		RelativeLayout.LayoutParams loadingParams = new RelativeLayout.LayoutParams(
				LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		loadingParams.addRule(RelativeLayout.CENTER_IN_PARENT);
		loadingView.setLayoutParams(loadingParams);

		RelativeLayout.LayoutParams contentLoadParams = new RelativeLayout.LayoutParams(
				LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		contentView.setLayoutParams(contentLoadParams);

		// The content starts hidden, with the loading view centred above it.
		contentView.setVisibility(View.INVISIBLE);
		rootLayout.addView(contentView);
		rootLayout.addView(loadingView);

		// Marking flag 3 makes the first onResume reset the list and call refresh.
		OfferManager.markForReload(3);
	}

	@Override
	public void onItemClick(AdapterView parent, View view, int position, long id) {
		// Clicks are ignored while a request is running, so one tap cannot start a second page
		// load.
		if (loadingView.getVisibility() == View.VISIBLE)
			return;

		try {
			if (position < offers.offers.size()) {
				Intent intent = new Intent(SROfferListActivity.this,
						OfferDetailActivity.class);
				// The offer must be Serializable; a ClassCastException would be caught and logged
				// below.
				intent.putExtra("offer", (Serializable) offers.offers
						.get(position));
				// 3 identifies this list to the detail screen, the same number used with
				// markForReload.
				intent.putExtra("parent", 3);
				intent.putExtra("user_id", userId);
				startActivity(intent);
			} else {
				// trigger load more offers
				refresh();
			}
		} catch (Exception e) {
			Log2.log("internal error of processing clicking, %s", e);
		}
	}

	protected void onResume() {
		super.onResume();

		if (OfferManager.needsReload(3)) {
			// The fresh list replaces any old rows; notifyDataSetChanged makes the adapter read it
			// at once.
			offers = new OfferList();
			refresh();
			adapter.notifyDataSetChanged();
		}
	}

	public final void refresh() {
		// Without config, only the config is fetched; the reload flag is cleared in the other
		// branch.
		if (srConfig == null) {
			showLoading();
			Map<String, Object> params = new HashMap<String, Object>(2);
			params.put("user_id", userId);
			ResourceManager.getInstance().loadJson(this.configCallback, JsonUtils.buildUrl("sr_config", params));
		} else {
			OfferManager.clearReload(3);
			showLoading();

			// pageNumber -1 means nothing is loaded yet; otherwise a page remains while pageNumber
			// + 1 < pageCount, e.g. 1 and 3 request page 2. When no page remains, nothing is
			// requested.
			boolean hasNextPage = offers.pageNumber == -1
					|| offers.pageNumber + 1 < offers.pageCount;
			if (hasNextPage) {
				// load next page
				Map<String, Object> params = new HashMap<String, Object>(4);
				// uid and ip are added only if the configured URL lacks them; uid joins apiKey,
				// DUID and userId with the separator, e.g. "K-D-U" when the separator is "-".
				if (!srConfig.url.contains("&uid=")) {
					params.put("uid", (srConfig.apiKey + srConfig.separator + DeviceInfo.DUID + srConfig.separator + userId));
				}
				params.put("page", offers.pageNumber + 1);
				if (!srConfig.url.contains("&ip=")) {
					params.put("ip", DeviceInfo.getLocalIpAddress());
				}
				// The task is told which page it requests, one past the current pageNumber.
				new OfferListTask(
						srConfig,
						pageCallback,
						JsonUtils.buildUrl(srConfig.url, params, false, false), offers.pageNumber + 1).execute();
			}
		}
	}
}
