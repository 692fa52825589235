/*
 * Static entry point and shared state for the offer library. initWithConfig must run first: it
 * validates the arguments and checks the referral receiver, then stores the config, loads
 * messages, reads the display density and builds the common request parameters from the device id,
 * API key and package name. It then sends a logon request and starts tracking once per application
 * context. The query methods hand work to ResourceManager's query queue, and reloadFlags records
 * which list types need a refresh.
 */
package com.jalvedex.offer.core;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;

import com.jalvedex.offer.OfferReferralReceiver;
import com.jalvedex.offer.PPYOfferQuery;
import com.jalvedex.offer.PPYOffers;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public final class OfferManager {
    /**
     * Parameters shared by every request, filled by initWithConfig.
     */
    public static final Map requestParams = new HashMap(4);
    /**
     * Keys are boxed list-type ints; a present key always maps to Boolean.TRUE.
     */
    public static final HashMap reloadFlags = new HashMap(3);
    public static Context appContext = null;
    public static PPYOffers.Config config;
    /**
     * Screen density used by dpToPx and ScaledDrawable; stays 1.0 until initWithConfig reads it.
     */
    public static float density;
    public static String baseParams;

    static
    {
        baseParams = null;
        density = 1.0F;
    }

    public static PPYOfferQuery submitQuery(PPYOfferQuery query)
    {
        ResourceManager.getInstance().submitQuery(query);
        // The same query is returned so the caller can keep it after submission.
        return query;
    }

    public static PPYOfferQuery queryUserCredit(String userId, PPYOfferQuery.UserCreditDelegate delegate)
    {
        return submitQuery((new PPYOfferQuery("user_credit")).setQueryDelegate(delegate).put("user_id", userId));
    }

    public static PPYOfferQuery queryAllAppsUserCredit(String userId, PPYOfferQuery.UserCreditDelegate delegate)
    {
        // Same request as queryUserCredit plus allapps=1.
        return submitQuery((new PPYOfferQuery("user_credit")).setQueryDelegate(delegate).put("user_id", userId).put("allapps", 1));
    }

    // The referral receiver has to be the first INSTALL_REFERRER receiver declared by this package.
    private static boolean checkReferralReceiver(Context context, PPYOffers.Config config)
    {
        // With referral disabled no receiver is required.
        if (!config.enableReferral())
            return true;
        boolean found = false;
        try
        {
            PackageManager packagemanager = context.getPackageManager();
            Intent intent = new Intent();
            intent.setAction("com.android.vending.INSTALL_REFERRER");
            List list = packagemanager.queryBroadcastReceivers(intent, 0);
            if (list != null)
            {
                for (Iterator iterator = list.iterator(); iterator.hasNext();)
                {
                    ResolveInfo resolveinfo = (ResolveInfo)iterator.next();
                    // Only the first receiver from this package is examined; receivers of other
                    // apps are skipped.
                    if (context.getPackageName().equals(resolveinfo.activityInfo.packageName))
                    {
                        if (!OfferReferralReceiver.class.getName().equals(resolveinfo.activityInfo.name))
                        {
                            OfferLog.warn("com.jalvedex.offer.OfferReferralReceiver is not the first receiver in AndroidManifest.xml");
                            return false;
                        }
                        found = true;
                        break;
                    }
                }
            }
            if (!found)
            {
                OfferLog.warn("Cannot find com.jalvedex.offer.OfferReferralReceiver in AndroidManifest.xml");
                return false;
            }
            return true;
        }
        catch (Exception exception)
        {
            // Any error while inspecting the package counts as a failed check.
            OfferLog.warn("com.jalvedex.offer.OfferReferralReceiver is not the first receiver in AndroidManifest.xml: %s", exception);
            return false;
        }
    }

    public static boolean needsReload(int listType)
    {
        // Only an explicit Boolean.TRUE counts; an absent key reads as no reload.
        return reloadFlags.get(listType) == Boolean.TRUE;
    }

    public static void markForReload(int listType)
    {
        reloadFlags.put(listType, Boolean.TRUE);
    }

    public static void clearReload(int listType)
    {
        reloadFlags.remove(listType);
    }

    public static void initWithConfig(Context context, PPYOffers.Config config)
    {
        try
        {
            // Invalid arguments only log a warning and return, leaving earlier state untouched.
            if (context == null || config == null || config.getApiKey() == null)
                throw new IllegalArgumentException("ctx and config should NOT be null");
        }
        catch (Exception exception)
        {
            OfferLog.warn("Illegal arguments for initWithConfig: %s", exception);
            return;
        }
        // A misplaced or missing referral receiver stops initialisation before any state changes.
        if (!checkReferralReceiver(context, config))
            return;
        try
        {
            OfferManager.config = config;
            String language = config.getPreferredLanguage();
            // Any explicit language other than auto is loaded as given; otherwise a Chinese device
            // locale gets zh_CN and every other locale gets en.
            if (language != null && !"auto".equals(language))
            {
                Messages.loadMessages(language);
            } else
            {
                Locale locale = Locale.getDefault();
                if (locale != null && "zh".equals(locale.getLanguage()))
                    Messages.loadMessages("zh_CN");
                else
                    Messages.loadMessages("en");
            }
            density = context.getResources().getDisplayMetrics().density;
            // The device id has to be loaded before baseParams and requestParams, which embed it.
            PPYOffers.DUID = DeviceInfo.loadDuid(context);
            baseParams = "device=" + PPYOffers.DUID + "&api_version=" + "0.9.1" + "&api_key=" + JsonUtils.encode(config.getApiKey()) + "&app_id=" + context.getApplicationContext().getPackageName();
            requestParams.put("device", PPYOffers.DUID);
            requestParams.put("api_key", config.getApiKey());
            requestParams.put("api_version", "0.9.1");
            requestParams.put("app_id", context.getApplicationContext().getPackageName());
            requestParams.put("support_market", String.valueOf(DeviceInfo.hasMarketApp(context) ? 1 : 0));
            requestParams.put("support_sr", "1");
            // Read after loadMessages, so it reflects the language just chosen.
            requestParams.put("lang", Messages.language);
            HashMap map = new HashMap();
            if (config.enableReferral())
            {
                map.put("enable_referrer", "1");
                OfferReferralReceiver.reportReferrer(context);
            }
            // The logon request is queued without a listener, so its response is not handled here.
            ResourceManager.getInstance().loadJson(null, JsonUtils.buildUrl("logon", map));
            // Tracking starts only when the application context changes, so repeated init calls
            // from the same app log no further session or init event.
            if (appContext != context.getApplicationContext())
            {
                appContext = context.getApplicationContext();
                Tracker.startSession();
                Tracker.trackPage("/offer_init");
                Tracker.trackEvent("offer", "init", appContext.getPackageName(), 0);
            }
        }
        catch (Throwable throwable)
        {
            // Any failure, errors included, is only logged; fields set before it keep their new
            // values.
            OfferLog.warn("failed to init Papaya Offers: %s", throwable);
        }
    }
}
