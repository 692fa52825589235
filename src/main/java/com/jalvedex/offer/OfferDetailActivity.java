/*
 * Shows one offer from the intent, builds its whole screen in code, and lets the user accept it.
 * onCreate picks one of two layouts: a price-point spinner with an open button for a type 3 offer
 * that has price points, or a single full-width action button for every other offer. It may also
 * add a gift-card row with a copy button, and short tips as toasts. Accepting goes through a JSON
 * request whose reply comes back to onResult, because this activity is the HttpTask listener. The
 * reply marks the parent list and list 2 for reload and hides the accept controls.
 */
package com.jalvedex.offer;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.text.ClipboardManager;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.jalvedex.offer.internal.BaseActivity;
import com.jalvedex.offer.core.Dialogs;
import com.jalvedex.offer.core.DeviceInfo;
import com.jalvedex.offer.core.HttpTask;
import com.jalvedex.offer.core.JsonUtils;
import com.jalvedex.offer.core.Log2;
import com.jalvedex.offer.core.Messages;
import com.jalvedex.offer.core.Offer;
import com.jalvedex.offer.core.BaseOffer;
import com.jalvedex.offer.core.OfferManager;
import com.jalvedex.offer.core.RemoteImageView;
import com.jalvedex.offer.core.ResourceManager;
import com.jalvedex.offer.core.Tracker;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * Screen for one offer passed in the "offer" extra. The accept flow goes from the button (or the
 * confirm dialog 1 when paid is non-zero) to progress dialog 0, then a JSON request, then
 * onResult opens the returned url.
 */
public class OfferDetailActivity extends BaseActivity implements DialogInterface.OnClickListener, View.OnClickListener, HttpTask.Listener {
	/**
	 * Set in onCreate from the "offer" extra; every handler reads its type, status or paid fields,
	 * and the gift-card copy listener reads brief through it.
	 */
	BaseOffer offer;
	private String userId;
	/**
	 * List type of the screen that opened this one, 0 when the extra is absent; onResult marks
	 * that list for reload so it refetches when shown again.
	 */
	private int parentType;
	private Button actionButton;
	/**
	 * Created only when hasPricePoints is true; the spinner's entries come from getPriceTexts(),
	 * and acceptOffer uses its selected position as an index into getPricePoints().
	 */
	private Spinner pricePointSpinner;
	/**
	 * True only for a type 3 offer whose price-point list is not empty; it chooses the layout in
	 * onCreate and where payout and description come from in acceptOffer.
	 */
	private boolean hasPricePoints = false;
	
	/**
	 * Progress dialog 0 is shown before the request and dismissed only in onResult. Type 3
	 * offers go to "sr_accept" with their own fields; every other type sends only the offer key to
	 * "accept_encrypted".
	 */
	private void acceptOffer() {
		showDialog(0);
		if (offer.type == 3) {
			// The cast holds because the list screen builds an Offer rather than a plain BaseOffer
			// whenever the offer type is 3.
			Offer sror = (Offer) offer;
			Map<String, Object> map = new HashMap<String, Object>(4);
			// title holds the server's "name" and iconUrl its "icon", as parsed in the list screen, so
			// these keys carry them back unchanged.
			map.put("sr_oid", sror.offerId);
			map.put("sr_name", sror.title);
			map.put("sr_icon", sror.iconUrl);
			String sr_url = sror.url;
			// For example, if the user picked the second spinner entry, position 1 supplies
			// amount, points and text from the second price point.
			if (hasPricePoints) {
				Map<String, Object> urlMap = new HashMap<String, Object>(0);
				urlMap.put("amount", sror.getPricePoints().get(this.pricePointSpinner.getSelectedItemPosition()).amount);
				// The chosen amount goes onto the offer's own url as an "amount" parameter, and
				// that extended url is sent as sr_url.
				sr_url = JsonUtils.appendParams(sr_url, urlMap, false, false);
				map.put("sr_payout", sror.getPricePoints().get(this.pricePointSpinner.getSelectedItemPosition()).points);
				map.put("sr_description", sror.getPricePoints().get(this.pricePointSpinner.getSelectedItemPosition()).text);
			} else {
				map.put("sr_payout", sror.payout);
				map.put("sr_description", sror.description);
			}
			map.put("sr_url", sr_url);
			map.put("user_id", userId);
			// loadJson is given this activity as the listener, so the reply arrives in onResult,
			// which dismisses dialog 0.
			String url = JsonUtils.buildUrl("sr_accept", map);
			ResourceManager.getInstance().loadJson(this, url);
			// Without this return the type 3 path would also send the accept_encrypted request
			// below.
			return;
		}
		
		Map<String ,Object> map = new HashMap<String ,Object>(2);
		map.put("offer_key", offer.offerKey);
		map.put("user_id", userId);
		String url = JsonUtils.buildUrl("accept_encrypted", map);
		ResourceManager.getInstance().loadJson(this, url);
	}
	
	@Override
	public final void onResult(HttpTask task, Object result) {
		// The reply is expected to be a JSON object.
		JSONObject jobj = (JSONObject) result;
		// Dismissed before the response check, so the progress dialog closes on failure as well as
		// on success.
		dismissDialog(0);
		// Type 0 passes the app message and other types the offer message; on a failed check the
		// method returns before any reload mark is set and before the controls are hidden.
		if (!JsonUtils.checkResponse(this, jobj, offer.type == 0 ?
				Messages.getString("OfferDetailActivity.error_failed_open_app") :
					Messages.getString("OfferDetailActivity.error_failed_open_offer")))
			return;
		
		String url = JsonUtils.getString(jobj, "url");
		try {
			// Uri.parse and startActivity can throw, for example when no activity handles the url;
			// the catch then shows an alert, and for type 0 the alert carries an extra hint about
			// the market app.
			Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
			startActivity(intent);
		} catch (Exception e) {
			if (offer.type == 0) {
				Dialogs.showAlert(this, android.R.drawable.ic_dialog_alert, 
						Messages.getString("OfferDetailActivity.error_failed_open_app"), 
						Messages.getString("OfferDetailActivity.alert_verify_market"));
			} else {
				Dialogs.showAlert(this, android.R.drawable.ic_dialog_alert, 
						Messages.getString("OfferDetailActivity.error_failed_open_offer"), 
						null);
			}
		}
		// Reached whether or not the url could be opened; list 2 is the one whose rows show status
		// text, so it refetches along with the parent list.
		OfferManager.markForReload(parentType);
		OfferManager.markForReload(2);
		
		// Hiding the button and spinner leaves no control on this screen that starts another
		// accept.
		Dialogs.hideView(actionButton, View.GONE);
		Dialogs.hideView(pricePointSpinner, View.GONE);
	}
	
	@Override
	public void onClick(DialogInterface dialog, int which) {
		// BUTTON1 is the positive button that onCreateDialog sets on dialog 1; the negative button
		// has no listener and only closes the dialog.
		if (which == DialogInterface.BUTTON1) {
			acceptOffer();
		}
	}

	@Override
	public void onClick(View v) {
		// A non-zero paid value asks for confirmation before accepting.
		if (offer.paid == 0)
			acceptOffer();
		else
			showDialog(1);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Without a loaded config the screen closes before it reads the intent.
		if (OfferManager.config == null) {
			finish();
			return;
		}
		offer = (BaseOffer)getIntent().getSerializableExtra("offer");
		parentType = getIntent().getIntExtra("parent", 0);
		userId = getIntent().getStringExtra("user_id");
		// The cast to Offer runs only when type is 3, because the && stops first; the list screen
		// builds Offer objects for that type.
		hasPricePoints = offer.type == 3 && !((Offer) offer).getPricePoints().isEmpty();
		
		LinearLayout rootLayout = new LinearLayout(this);
		rootLayout.setPadding(0, Dialogs.dpToPx(10), 0, 0);
		rootLayout.setOrientation(LinearLayout.VERTICAL);

		LinearLayout titleLayout = new LinearLayout(this);
		titleLayout.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));
		titleLayout.setOrientation(LinearLayout.HORIZONTAL);
		rootLayout.addView(titleLayout);

		RemoteImageView imageView = new RemoteImageView(this);
		imageView.setLayoutParams(new LinearLayout.LayoutParams(
				Dialogs.dpToPx(48), 
				Dialogs.dpToPx(48)
				));
		// Loads the icon from the offer's url into a 48dp square at the start of the title row.
		imageView.setImageUrl(offer.iconUrl);
		titleLayout.addView(imageView);

		TextView tv = new TextView(this);
		tv.setLayoutParams(new LinearLayout.LayoutParams(
				LayoutParams.WRAP_CONTENT, 
				LayoutParams.WRAP_CONTENT,
				1.0f));
		tv.setGravity(Gravity.CENTER_VERTICAL);
		tv.setPadding(Dialogs.dpToPx(10), 0, 0, 0);
		tv.setTextColor(Color.WHITE);
		tv.setTypeface(Typeface.DEFAULT_BOLD);
		tv.setTextSize(20);
		tv.setText(offer.title);
		titleLayout.addView(tv);

		tv = new TextView(this);
		tv.setLayoutParams(new LinearLayout.LayoutParams(
				LayoutParams.WRAP_CONTENT,
				LayoutParams.WRAP_CONTENT));
		tv.setTextColor(Color.WHITE);
		tv.setTypeface(Typeface.DEFAULT_BOLD);
		tv.setPadding(0, 0, Dialogs.dpToPx(6), 0);
		// The label is still added when it is hidden.
		if (hasPricePoints) {
			tv.setVisibility(View.GONE);
		} else {
			// Puts sku and currency on two lines at the right end of the title row.
			tv.setText(offer.getSku() + "\n" + offer.currency);
		}
		titleLayout.addView(tv);
		
		if (hasPricePoints) {
			LinearLayout buttonLayout = new LinearLayout(this);
			buttonLayout.setOrientation(LinearLayout.HORIZONTAL);
			LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
			layoutParams.gravity = Gravity.CENTER_HORIZONTAL;
			rootLayout.addView(buttonLayout, layoutParams);
			
			pricePointSpinner = new Spinner(this);
			ArrayAdapter<String> aa = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, ((Offer) offer).getPriceTexts());
			aa.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			pricePointSpinner.setAdapter(aa);
			// Weight 1 lets the spinner take the row's width left over by the open button.
			LinearLayout.LayoutParams childParams = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, 1);
			childParams.leftMargin = Dialogs.dpToPx(10);
			buttonLayout.addView(pricePointSpinner, childParams);
			
			actionButton = new Button(this);
			actionButton.setText(Messages.getString("button.open"));
			childParams = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			childParams.leftMargin = childParams.rightMargin = Dialogs.dpToPx(10);
			buttonLayout.addView(actionButton, childParams);
			actionButton.setOnClickListener(this);
		} else {
			actionButton = new Button(this);
			LinearLayout.LayoutParams childParams = new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
			childParams.leftMargin = Dialogs.dpToPx(10);
			childParams.topMargin = Dialogs.dpToPx(10);
			childParams.rightMargin = Dialogs.dpToPx(10);
			childParams.bottomMargin = Dialogs.dpToPx(10);
			actionButton.setLayoutParams(childParams);
			
			// Status -1 and 0 get a market or browser label by type, and status 1 hides the
			// button; any other status leaves it visible without text.
			if (offer.status == -1 || offer.status == 0) {
				if (offer.type == 0) // App store
					actionButton.setText(Messages.getString("OfferDetailActivity.btn_open_in_market"));
				else
					actionButton.setText(Messages.getString("OfferDetailActivity.btn_open_in_browser"));
				// For example, status 0 with an empty offer key gives GONE, while status -1 with
				// an empty key stays VISIBLE.
				actionButton.setVisibility(offer.status == 0 && DeviceInfo.isNullOrEmpty(offer.offerKey) ? 
						View.GONE : View.VISIBLE);
			} else if (offer.status == 1) {
				actionButton.setVisibility(View.GONE);
			}
			actionButton.setOnClickListener(this);
			rootLayout.addView(actionButton);
		}

		// hasGiftcard is set from the server's "giftcard" flag. The row shows offer.brief and lets the
		// user copy it. The awarded toast appears every time this screen is created.
		if (offer.hasGiftcard) {
			LinearLayout layout = new LinearLayout(this);
			layout.setOrientation(LinearLayout.HORIZONTAL);
	    	LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
	                LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
	    	layoutParams.gravity = Gravity.CENTER_HORIZONTAL;
	    	layout.setLayoutParams(layoutParams);
	    	
			ImageView imgView = new ImageView(this);
			imgView.setImageDrawable(Dialogs.loadDrawable("giftcard.png"));
			LinearLayout.LayoutParams childParams = new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.WRAP_CONTENT,
					LinearLayout.LayoutParams.WRAP_CONTENT);
			childParams.gravity = Gravity.CENTER_VERTICAL;
			layout.addView(imgView, childParams);

			TextView urlView = new TextView(this);
			childParams = new LinearLayout.LayoutParams(
					LayoutParams.WRAP_CONTENT,
					LayoutParams.FILL_PARENT);
			childParams.weight = 1.f;
			childParams.gravity = Gravity.CENTER_VERTICAL;
			childParams.topMargin = childParams.bottomMargin = Dialogs.dpToPx(4);
			urlView.setSingleLine(true);
			urlView.setText(offer.brief);
			urlView.setBackgroundResource(android.R.drawable.editbox_background_normal);
			urlView.setTextSize(18);
			urlView.setTextColor(Color.DKGRAY);
			urlView.setGravity(Gravity.CENTER);
			layout.addView(urlView, childParams);
			
			final Button copyButton = new Button(this);
			copyButton.setText(Messages.getString("button.copy"));
			childParams = new LinearLayout.LayoutParams(
					LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			childParams.gravity = Gravity.CENTER_VERTICAL;
			layout.addView(copyButton, childParams);
			// A final reference lets the anonymous listener reach the activity and its offer
			// field.
			final OfferDetailActivity activity = this;
			copyButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					try {
						// Uses the android.text ClipboardManager; any exception while copying
						// shows the failure toast instead of the success toast.
						ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
					    clipboard.setText(activity.offer.brief);
						Toast.makeText(activity, Messages.getString("toast.giftcard.clipboard"), Toast.LENGTH_SHORT).show();
					} catch (Exception e) {
						Toast.makeText(activity, Messages.getString("toast.giftcard.fail.copy"), Toast.LENGTH_SHORT).show();
					}
				}
			});
			Toast.makeText(this, Messages.getString("toast.giftcard.awarded"), Toast.LENGTH_SHORT).show();
			rootLayout.addView(layout);
		}
		
		TextView descTitle = new TextView(this);
		LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		layoutParams.bottomMargin = Dialogs.dpToPx(4);
		descTitle.setLayoutParams(layoutParams);
		descTitle.setTypeface(Typeface.DEFAULT_BOLD);
		descTitle.setText(Messages.getString("OfferDetailActivity.text_description"));
		rootLayout.addView(descTitle);
		
		// INVISIBLE rather than GONE keeps the heading's space in the layout when there is no
		// description.
		if (DeviceInfo.isNullOrEmpty(offer.description)) {
			descTitle.setVisibility(View.INVISIBLE);
		}
		
		ScrollView scrollView = new ScrollView(this);
		// The scroll view fills the rest of the root layout, so a long description scrolls below
		// the fixed header.
		scrollView.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT));

		tv = new TextView(this);
		tv.setLayoutParams(new FrameLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));
		tv.setText(offer.description);
		scrollView.addView(tv);
		
		rootLayout.addView(scrollView);
		setContentView(rootLayout);
		
		// Completed offers (status 1) get no tip. Type 0 tips depend on paid. Type 1 always gets a
		// tip, and type 3 only when its status is not 0.
		if (offer.status != 1) {
			if (offer.type == 0) {
				if (offer.paid == 0) {
					Toast toast = Toast.makeText(this, 
							DeviceInfo.format(Messages.getString("OfferDetailActivity.tip_remember_launch"), offer.currency), 
							Toast.LENGTH_SHORT);
					toast.show();
				} else {
					Toast toast = Toast.makeText(this, 
							DeviceInfo.format(Messages.getString("OfferDetailActivity.tip_paid_credit"), offer.currency), 
							Toast.LENGTH_SHORT);
					toast.show();
				}
			} else if (offer.type == 1 || 
					(offer.type == 3 && offer.status != 0)) {
				Toast toast = Toast.makeText(this, 
						DeviceInfo.format(Messages.getString("OfferDetailActivity.tip_remember_finish"), offer.currency), 
						Toast.LENGTH_SHORT);
				toast.show();
			}
		}
		
		// Both tracking calls run on every onCreate, so a screen that is created again reports
		// again.
		Tracker.trackPage("offer_click");
		Tracker.trackEvent("offer_click", "onclick", offer.title + " : " + offer.description, 0);
	}
	
	@Override
	protected Dialog onCreateDialog(int id) {
		// Activity keeps each managed dialog after its first creation, so titles chosen here by
		// offer.type are built once per id.
		Dialog dialog = null;
		switch(id) {
		case 0:
			// Dialog 0 is shown by acceptOffer and dismissed only in onResult.
			ProgressDialog pdialog = new ProgressDialog(this);
			pdialog.setTitle(offer.type == 0 ? 
					Messages.getString("OfferDetailActivity.tip_opening_app") : 
						Messages.getString("OfferDetailActivity.tip_opening_offer"));
			pdialog.setMessage(offer.type == 0 ?
					Messages.getString("OfferDetailActivity.tip_opening_app_2nd") :
						Messages.getString("OfferDetailActivity.tip_opening_offer_2nd"));
			dialog = pdialog;
			break;
			
		case 1:
			// Confirm dialog 1 reuses the paid-credit tip text; its positive button calls back
			// into onClick(DialogInterface, int) on this activity.
			dialog = new AlertDialog.Builder(this).
				setMessage(DeviceInfo.format(Messages.getString("OfferDetailActivity.tip_paid_credit"), offer.currency)).
				setTitle(Messages.getString("OfferDetailActivity.alert_title_continue")).
				setPositiveButton(Messages.getString("OfferDetailActivity.btn_accept"), this).
				setNegativeButton(Messages.getString("OfferDetailActivity.btn_cancel"), null).
				create();
			break;
			
		default:
			// Any other id is logged and null is returned, so no dialog appears.
			Log2.error(null, "unknown dialog id %d", id);
			break;
		}
		return dialog;
	}
}
