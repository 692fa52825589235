package com.jalvedex.offer.core;

public final class Tracker
{

    private static boolean started = false;

    private Tracker()
    {
    }

    public static void trackPage(String s)
    {
        // Null pages are ignored; analytics failures are swallowed throughout this class.
        if (s != null)
        {
            try
            {
                Analytics.getInstance().trackPageView(s);
            }
            catch (Exception exception)
            {
            }
        }
    }

    public static void trackEvent(String s, String s1, String s2, int i)
    {
        try
        {
            // The value sent is always 0, whatever i holds.
            Analytics.getInstance().trackEvent(s, s1, s2, 0);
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
            // Reached only when start did not throw, so a failed start is tried again on the next
            // call.
            started = true;
        }
        catch (Exception exception)
        {
        }
    }
}
