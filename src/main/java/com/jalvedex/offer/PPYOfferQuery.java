/*
 * Describes one API request as a JSON payload whose "api" key names the endpoint, built with
 * chained put calls, plus an optional delegate for the result. The delegate interfaces share a
 * failure callback and add either a raw JSON result or a user's credit value.
 */
package com.jalvedex.offer;

import com.jalvedex.offer.core.JsonUtils;
import com.jalvedex.offer.core.Log2;

import org.json.JSONException;
import org.json.JSONObject;

public class PPYOfferQuery {
	public static interface QueryDelegate {
		public void onQueryFailed(PPYOfferQuery query);
	}
	
	public static interface QueryJSONDelegate extends QueryDelegate {
		public void onJsonResponse(PPYOfferQuery query, JSONObject result);
	}
	
	public static interface UserCreditDelegate extends QueryDelegate {
		public void onUserCreditResponse(PPYOfferQuery query, String uid, int credit);
	}
	
	/**
	 * Holds every parameter, "api" included; getPayloadString serializes it whole.
	 */
	private JSONObject payload = new JSONObject();
	private QueryDelegate queryDelegate;
	
	public PPYOfferQuery(String api) {
		put("api", api);
	}
	
	public String getAPI() {
		return JsonUtils.getString(payload, "api");
	}
	
	public String getPayloadString() {
		return payload.toString();
	}
	
	public QueryDelegate getQueryDelegate() {
		return queryDelegate;
	}
	
	public PPYOfferQuery put(String key, String value) {
		// A null value is skipped, so the key stays absent or keeps its earlier value.
		if (value != null) {
			try {
				payload.put(key, value);
			} catch (JSONException e) {
				Log2.log(null, "failed to put string value %s for key %s: %s", new Object[] {value, key, e});
			}
		}
		return this;
	}

	public PPYOfferQuery put(String key, int value) {
		try {
			// A JSONException is only logged; the builder returns this either way so calls can be
			// chained.
			payload.put(key, value);
		} catch (JSONException e) {
			Log2.log(null, "failed to put int value %d for key %s: %s", new Object[] {value, key, e});
		}
		return this;
	}
	
	public PPYOfferQuery setQueryDelegate(QueryDelegate delegate) {
		this.queryDelegate = delegate;
		return this;
	}
}
