/*
 * Background task for one PPYOfferQuery: it builds a query URL carrying the query's payload and,
 * acting as its own listener, hands the JSON response to the query's delegate. A failed response
 * goes to onQueryFailed; a successful one is unwrapped to its result object and passed to the
 * credit and JSON callbacks that the delegate implements.
 */
package com.jalvedex.offer.core;

import com.jalvedex.offer.PPYOfferQuery;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public final class OfferQueryTask extends BaseTask implements HttpTask.Listener
{

    private PPYOfferQuery query;

    public OfferQueryTask(PPYOfferQuery ppyofferquery)
    {
        super(null, null);
        query = ppyofferquery;
        // The task becomes its own listener here because this cannot be passed to the super
        // constructor.
        listenerReference = new WeakReference(this);
    }

    @Override
    public final void onResult(HttpTask task, Object response)
    {
        JSONObject object = (JSONObject)response;
        PPYOfferQuery.QueryDelegate delegate = query.getQueryDelegate();
        // Without a delegate the response is discarded.
        if (delegate != null)
        {
            if (!JsonUtils.isSuccess(object))
            {
                delegate.onQueryFailed(query);
            } else
            {
                JSONObject result = JsonUtils.getObject(object, "result");
                if ("user_credit".equals(query.getAPI()) && delegate instanceof PPYOfferQuery.UserCreditDelegate)
                {
                    String userId = JsonUtils.getString(result, "user_id");
                    int credit = JsonUtils.getInt(result, "credit");
                    ((PPYOfferQuery.UserCreditDelegate)delegate).onUserCreditResponse(query, userId, credit);
                }
                // Not an else branch: a delegate implementing both interfaces receives both
                // callbacks.
                if (delegate instanceof PPYOfferQuery.QueryJSONDelegate)
                {
                    ((PPYOfferQuery.QueryJSONDelegate)delegate).onJsonResponse(query, result);
                }
            }
        }
    }

    @Override
    protected final void buildUrl()
    {
        Map map = new HashMap(1);
        map.put("payload", query.getPayloadString());
        setUrl(JsonUtils.buildUrl("query", map));
    }
}
