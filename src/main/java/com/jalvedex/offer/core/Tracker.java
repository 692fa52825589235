/*
 * Static wrapper around Analytics that starts one session per process and swallows every analytics
 * error.
 */
package com.jalvedex.offer.core;

public final class Tracker
{

    private static boolean started = false;

    private Tracker()
    {
    }

    public static void trackPage(String page)
    {
        // Null pages are ignored.
        if (page != null)
        {
            try
            {
                Analytics.getInstance().trackPageView(page);
            }
            catch (Exception exception)
            {
            }
        }
    }

    public static void trackEvent(String category, String action, String label, int value)
    {
        try
        {
            // The value sent is always 0, whatever value holds.
            Analytics.getInstance().trackEvent(category, action, label, 0);
        }
        catch (Exception exception)
        {
        }
    }

    public static void startSession()
    {
        try
        {
            if (!started)
            {
                Analytics.getInstance().start("UA-XXXXXXXX-X", 60, OfferManager.appContext);
            }
            // Set only after start returns, so a start that throws is tried again on the next
            // call.
            started = true;
        }
        catch (Exception exception)
        {
        }
    }
}
