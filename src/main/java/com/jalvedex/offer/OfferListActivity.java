/*
 * Shows a paged list of offers of the kind given by the "type" extra, loads the pages from the
 * server, and opens OfferDetailActivity when a row is tapped. pageState holds the rows and the
 * paging position. loadNextPage asks for page pageIndex + 1: from "list", or from "status" when
 * type is 2. onResult appends the parsed offers and stores the page numbers sent back by the
 * server. The adapter adds a trailing "more" row while further pages remain, and tapping it loads
 * the next page. An OfferManager reload mark, set here on a failed response or by the detail
 * screen, makes onResume drop pageState and start again from the first page.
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
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.jalvedex.offer.internal.BaseActivity;
import com.jalvedex.offer.core.DeviceInfo;
import com.jalvedex.offer.core.Dialogs;
import com.jalvedex.offer.core.HttpTask;
import com.jalvedex.offer.core.JsonUtils;
import com.jalvedex.offer.core.Log2;
import com.jalvedex.offer.core.LoadingView;
import com.jalvedex.offer.core.Messages;
import com.jalvedex.offer.core.Offer;
import com.jalvedex.offer.core.BaseOffer;
import com.jalvedex.offer.core.OfferManager;
import com.jalvedex.offer.core.OfferPage;
import com.jalvedex.offer.core.RemoteImageView;
import com.jalvedex.offer.core.ResourceManager;
import com.jalvedex.offer.core.Tracker;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class OfferListActivity extends BaseActivity implements AdapterView.OnItemClickListener, HttpTask.Listener {
	/**
	 * List kind from the intent, -1 when absent; type 2 requests "status" and shows a completed or
	 * ongoing label in each row instead of the sku.
	 */
	int type;
	/**
	 * Replaced by a fresh OfferPage in onResume when a reload is due.
	 */
	OfferPage pageState = new OfferPage();
	private String userId;
	
	/**
	 * Hidden in onCreate and shown by the first onResult, whether that response succeeds or fails.
	 */
	private View contentLayout;
	private RelativeLayout rootLayout;
	private LoadingView loadingView;
	private TextView tipView;

	private ListView listView;
	private OfferListAdapter adapter;

	private TextView titleView;
	private TextView subtitleView;
	
	/**
	 * Reads pageState through the outer activity on every call, so once onResume swaps in a new
	 * OfferPage, the next notifyDataSetChanged shows the new one.
	 */
	final class OfferListAdapter extends BaseAdapter {
		  private LayoutInflater inflater;
		  private OfferListActivity owner;

		  public OfferListAdapter(Context ctx) {
		      inflater = LayoutInflater.from(ctx);
		      owner = OfferListActivity.this;
		  }

		  @Override
		  public final int getCount() {
			  // While pageIndex is negative the list has no rows at all, not even the more row.
			  if (owner.pageState.pageIndex < 0) return 0;
			  // one extra row for the "more" item while further pages remain
			  return owner.pageState.pageIndex < owner.pageState.pageCount - 1 ? owner.pageState.offers.size() + 1 : owner.pageState.offers.size();
		  }

		  @Override
		  public final Object getItem(int position) {
			  // The position is returned as the item; onItemClick looks offers up by position
			  // itself.
			  return position;
		  }

		  @Override
		  public final long getItemId(int position) {
			  return position;
		  }

		  @Override
		  public final int getItemViewType(int position) {
			  // Offer rows are type 0 and the trailing more row is type 1, so the list recycles
			  // each view only into a row of its own kind.
			  return position < owner.pageState.offers.size() ? 0 : 1;
		  }

		  @Override
		  public final int getViewTypeCount() {
			  return 2;
		  }

		  @Override
		  public final View getView(int position, View convertView, ViewGroup parent) {
			  View view;			  
			  if(position < owner.pageState.offers.size()){
			      view = convertView;
			      DeviceInfo.ItemHolder holder;
			      
			      // A view that is not a LinearLayout, such as the more row's TextView, is not
			      // reused and a new row is built.
			      if (view == null || !(view instanceof LinearLayout)) {
			    	  view = new LinearLayout(owner);
			    	  ((LinearLayout)view).setOrientation(LinearLayout.HORIZONTAL);
			    	  view.setPadding(0, Dialogs.dpToPx(2), 0, Dialogs.dpToPx(2));
			    	  
			    	  holder = new DeviceInfo.ItemHolder();
			    	  holder.image = new RemoteImageView(owner);
			    	  LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(Dialogs.dpToPx(48), Dialogs.dpToPx(48));
			    	  layoutParams.gravity = Gravity.CENTER_VERTICAL;
			    	  holder.image.setLayoutParams(layoutParams);
			    	  ((LinearLayout)view).addView(holder.image);
			    	  
			    	  LinearLayout textLayout = new LinearLayout(owner);
			    	  layoutParams = new LinearLayout.LayoutParams(
			  				LinearLayout.LayoutParams.WRAP_CONTENT,
			  				LinearLayout.LayoutParams.WRAP_CONTENT,
			  				1.f);
			    	  layoutParams.leftMargin = Dialogs.dpToPx(10);
			    	  textLayout.setLayoutParams(layoutParams);
			    	  textLayout.setOrientation(LinearLayout.VERTICAL);
			    	  ((LinearLayout)view).addView(textLayout);

			    	  holder.titleView = new TextView(owner);
			    	  holder.titleView.setTextAppearance(owner, android.R.style.TextAppearance_Medium);
			    	  holder.titleView.setGravity(Gravity.CENTER_VERTICAL);
			    	  holder.titleView.setLayoutParams(new LinearLayout.LayoutParams( 
			  					LinearLayout.LayoutParams.WRAP_CONTENT,
			  					LinearLayout.LayoutParams.WRAP_CONTENT));
			    	  textLayout.addView(holder.titleView);
			    	  
			    	  holder.subtitleView = new TextView(owner);
			    	  holder.subtitleView.setTextAppearance(owner, android.R.style.TextAppearance_Small);
			    	  layoutParams = new LinearLayout.LayoutParams(
			  				LinearLayout.LayoutParams.WRAP_CONTENT,
			  				LinearLayout.LayoutParams.WRAP_CONTENT);
			    	  layoutParams.gravity = Gravity.CENTER_VERTICAL;
			    	  holder.subtitleView.setLayoutParams(layoutParams);
			    	  textLayout.addView(holder.subtitleView);
			    	  
			    	  holder.detailView = new TextView(owner);
			    	  holder.detailView.setTextAppearance(owner, android.R.style.TextAppearance_Small);
			    	  holder.detailView.setGravity(Gravity.CENTER_VERTICAL);
			    	  holder.detailView.setLayoutParams(new LinearLayout.LayoutParams(
			  					LinearLayout.LayoutParams.WRAP_CONTENT,
			  					LinearLayout.LayoutParams.WRAP_CONTENT));
			    	  ((LinearLayout)view).addView(holder.detailView);
			    	  
			    	  // The holder is stored on the row so a recycled row refills its views
			    	  // without searching for them.
			    	  view.setTag(holder);
			    } else {
			      holder = (DeviceInfo.ItemHolder)view.getTag();
			    }
			    
			    BaseOffer offer = owner.pageState.offers.get(position);  
			    holder.titleView.setText(offer.title);
			    holder.subtitleView.setText(offer.brief);
			    // A gift-card offer gets a 24dp icon before its brief; otherwise any icon left on
			    // a recycled row is cleared.
			    if (offer.hasGiftcard) {
			    	Drawable imageDraw = Dialogs.loadDrawable("giftcard.png");
		    		imageDraw.setBounds(0, 0, Dialogs.dpToPx(24), Dialogs.dpToPx(24));
		    		holder.subtitleView.setCompoundDrawables(imageDraw, null, null, null);
		    		holder.subtitleView.setCompoundDrawablePadding(Dialogs.dpToPx(4));
			    } else {
			    	holder.subtitleView.setCompoundDrawables(null, null, null, null);
			    }
			    if (owner.type == 2)
			    	holder.detailView.setText(offer.status == 1 ? 
			    			Messages.getString("Offer.status_completed") : Messages.getString("Offer.status_ongoing"));
			    else holder.detailView.setText(offer.getSku());
			    
			    holder.image.setImageUrl(offer.iconUrl);
			    // Rows without an icon url hide the image view.
			    if(offer.iconUrl != null)
			      holder.image.setVisibility(View.VISIBLE);
			    else
			      holder.image.setVisibility(View.GONE);
			  }else{
			      // Any ViewGroup is dropped, so only a TextView from simple_list_item_1 is reused
			      // for the more row.
			      if(convertView != null && (convertView instanceof ViewGroup))
			    	  convertView = null;
			      if(convertView == null){
			    	  convertView = inflater.inflate(android.R.layout.simple_list_item_1, null);
			    	  ((TextView)convertView).setGravity(Gravity.CENTER);
			      }
			        ((TextView)convertView).setText(Messages.getString("OfferListActivity.text_more"));
			        view = convertView;
			      }
			      return view;
			  }
	}
	
	private void loadNextPage(){
		// The reload mark is cleared before the request; onResult sets it again if the response
		// fails.
		OfferManager.clearReload(type);
	    // Stops once the last page is loaded: pageIndex 2 with pageCount 3 sends nothing. A
	    // negative pageIndex always goes on, so the first page is requested.
	    if (pageState.pageIndex >= 0 && pageState.pageIndex >= pageState.pageCount - 1) {
	        return;
	    } else {
		    // onItemClick ignores taps while this view is visible, so no second page request
		    // starts from the list.
		    loadingView.setVisibility(View.VISIBLE);
		    Map<String,Object> map = new HashMap<String,Object>(4);
		    if(type != 2){		    		    	
		    	map.put("type", type);
		    	map.put("page", pageState.pageIndex + 1);
		    	map.put("user_id", userId);
		    	String url = JsonUtils.buildUrl("list",map);
		    	ResourceManager.getInstance().loadJson(this, url);		    
		    }else{
		    	map.put("page", pageState.pageIndex + 1);
		    	map.put("user_id", userId);
		    	String url = JsonUtils.buildUrl("status",map);
		    	ResourceManager.getInstance().loadJson(this, url);		  
		    }
	    }
	}

	@Override
	public final void onResult(HttpTask task, Object result) {
		JSONObject json = (JSONObject) result;
		String errorMsg = null;
		// Types other than 0, 1 and 2 pass a null message to checkResponse.
		if (this.type == 0)
			errorMsg = Messages.getString("OfferListActivity.alert_title_failed_load_app");
		else if (this.type == 1)
			errorMsg = Messages.getString("OfferListActivity.alert_title_failed_load_offer");
		else if (this.type == 2)
			errorMsg = Messages.getString("OfferListActivity.alert_title_failed_status");
		

		if (JsonUtils.checkResponse(this, json, errorMsg)) {
			// Page fields come from the response, so the next loadNextPage continues from the
			// server's page number.
			pageState.type = JsonUtils.getInt(json, "type");
			pageState.pageIndex = JsonUtils.getInt(json, "page");
			pageState.pageCount = JsonUtils.getInt(json, "total_page");			
			pageState.currency = JsonUtils.optString(json, "currency", "");
			JSONArray jsonArray = JsonUtils.getArray(json, "offers");
			// The row count before appending is kept so the list can scroll to the new rows.
			int oldsize = pageState.offers.size();
			if (jsonArray != null) {
				int count = jsonArray.length();
				for (int i = 0; i < count; i++) {
					JSONObject obj = JsonUtils.getObject(jsonArray, i);
					// An offer without its own type takes the page's type; type 3 builds an Offer
					// so that the detail screen can cast it.
					int offerType = JsonUtils.optInt(obj, "type", pageState.type);
					BaseOffer offer = offerType == 3 ? 
							new Offer() : new BaseOffer();
					offer.type = offerType;
					// Field mapping: title comes from "name", and hasGiftcard from "giftcard"
					// being greater than 0.
					offer.sku = JsonUtils.optString(obj, "bonus", "");
					offer.offerKey = JsonUtils.getString(obj, "offer_key");
					offer.brief = JsonUtils.getString(obj, "brief");
					offer.description = JsonUtils.getString(obj,"description");
					offer.title = JsonUtils.getString(obj, "name");
					offer.iconUrl = JsonUtils.getString(obj,"icon");
					offer.status = JsonUtils.getInt(obj, "status");
					// The page currency is copied into each offer because the detail screen
					// formats its tips from offer.currency alone.
					offer.currency = pageState.currency;
					offer.paid = JsonUtils.optInt(obj, "paid", 0);
					offer.hasGiftcard = JsonUtils.optInt(obj, "giftcard", 0) > 0;
					pageState.offers.add(offer);
				}
			}
			adapter.notifyDataSetChanged();
			if (oldsize != 0) {
				// After a later page, selects index oldsize plus up to 2: 20 old rows and 15 new
				// gives 22, and one new row gives 21. The first page causes no scroll.
				listView.setSelection(oldsize + Math.min(2, pageState.offers.size() - oldsize));
			}
			// Only types 0 and 1 show a tip; for other types the tip keeps its earlier visibility.
			if(pageState.type == 0
					 || pageState.type == 1){
				tipView.setVisibility(View.VISIBLE);
				if(pageState.type == 0){
					tipView.setText(DeviceInfo.format(Messages.getString("OfferListActivity.tip_install_app"), pageState.currency));
				}else{
					tipView.setText(DeviceInfo.format(Messages.getString("OfferListActivity.tip_finish_open"), pageState.currency));
				}
			}
			// The currency replaces the subtitle set in onCreate, including the status heading of
			// type 2.
			subtitleView.setText(pageState.currency);	
			OfferManager.clearReload(type);
		} else {
			// A failed load is marked so the next onResume discards the page state and starts
			// again.
			OfferManager.markForReload(type);
		}
		// Both branches end here, so the spinner hides and the content shows even after a failure.
		loadingView.setVisibility(View.INVISIBLE);
		contentLayout.setVisibility(View.VISIBLE);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		type = getIntent().getIntExtra("type", -1);
		userId = getIntent().getStringExtra("user_id");
		// An absent user id becomes an empty string, so the request maps never carry null.
		if(userId == null)
			userId = "";
				
		rootLayout = new RelativeLayout(this);
		setContentView(rootLayout);
		
		LinearLayout ll = new LinearLayout(this);
		ll.setOrientation(LinearLayout.VERTICAL);

		tipView = new TextView(this);
		tipView.setVisibility(View.GONE);
		tipView.setSingleLine(true);
		tipView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12);
		
		tipView.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
		tipView.setEllipsize(TextUtils.TruncateAt.MIDDLE);
		ll.addView(tipView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, 
		LinearLayout.LayoutParams.WRAP_CONTENT));
				
		LinearLayout titleLayout = new LinearLayout(this);
		titleLayout.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));
		titleLayout.setOrientation(LinearLayout.HORIZONTAL);
		titleLayout.setBackgroundResource(android.R.drawable.dark_header);
		ll.addView(titleLayout);
		
		titleView = new TextView(this);
		LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT ,1.0f);
		titleView.setLayoutParams(layoutParams);
		// This margin and the subtitle's right margin are 10 raw pixels, not converted with
		// dpToPx; the params object is already attached, so the change applies.
		layoutParams.leftMargin = 10;
		titleView.setTextColor(Color.WHITE);
		titleView.setTypeface(Typeface.DEFAULT_BOLD);
		titleLayout.addView(titleView);

		subtitleView = new TextView(this);
		layoutParams = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		layoutParams.rightMargin = 10;
		subtitleView.setLayoutParams(layoutParams);
		subtitleView.setTextColor(Color.WHITE);
		subtitleView.setTypeface(Typeface.DEFAULT_BOLD);
		titleLayout.addView(subtitleView);	
		
		// Unknown types leave the title and subtitle empty.
		switch (type) {
		case 0:
			titleView.setText(Messages.getString("OfferListActivity.text_app"));
			subtitleView.setText("");
			break;
		case 1:
			titleView.setText(Messages.getString("OfferListActivity.text_offer"));
			subtitleView.setText("");
			break;
		case 2:
			titleView.setText(Messages.getString("OfferListActivity.text_your_offer"));
			subtitleView.setText(Messages.getString("OfferListActivity.text_status"));
			break;
		default:
			break;
		}

		listView = new ListView(this);
		adapter = new OfferListAdapter(this);
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(this);
		listView.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);
		ll.addView(listView);

		contentLayout = ll;

	    loadingView = new LoadingView(this);
	    RelativeLayout.LayoutParams layoutParam_tmp = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
	    layoutParam_tmp.addRule(RelativeLayout.CENTER_IN_PARENT);
	    loadingView.setLayoutParams(layoutParam_tmp);
	    
	    layoutParam_tmp = new RelativeLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);
	    contentLayout.setLayoutParams(layoutParam_tmp);
	    // The content stays invisible until the first response arrives.
	    contentLayout.setVisibility(View.INVISIBLE);
	    
	    rootLayout.addView(contentLayout);
	    // loadingView is added last, so it is drawn above the centred content.
	    rootLayout.addView(loadingView);
	    
		// Starts loading the first page; the rows appear when onResult runs.
		loadNextPage();
		Tracker.trackPage("offer_main");
		Tracker.trackEvent("offer_main", "onCreate", getClass().getName(), 0);
	}

	@Override
	public void onItemClick(AdapterView parent, View view, int pos, long id) {
		// Taps are ignored while a page is loading.
		if (loadingView.getVisibility() != View.VISIBLE) {
			try {
				// Positions past the offers can only be the more row, which loads the next page.
				if (pos < pageState.offers.size()) {
					Intent detailActivity = new Intent(this, OfferDetailActivity.class);
					// The detail screen reads the "offer", "parent" and "user_id" extras; passing
					// type as parent lets it mark this list for reload.
					detailActivity.putExtra("offer", pageState.offers.get(pos));
					detailActivity.putExtra("parent", type);
					detailActivity.putExtra("user_id", userId);
					startActivity(detailActivity);
				} else {
					loadNextPage();
				}
			} catch (Exception e) {
				// Any exception while handling the tap is logged and no screen opens.
				Log2.log("internal error of processing clicking, %s", e);
			}
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// loadNextPage in onCreate clears the mark first, so the first resume does not send a
		// second request unless something sets the mark again.
		if (OfferManager.needsReload(type)) {
			// The new OfferPage empties the list before the first page is requested again.
			pageState = new OfferPage();
			adapter.notifyDataSetChanged();
			loadNextPage();
		}
		Tracker.trackEvent("offer_main", "onResume", getClass().getName(), 0);
	}
}
