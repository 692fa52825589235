/*
 * Offer model holding a payout, a landing URL, an id and optional price points, each price point
 * carrying its points, amount and display texts; OfferListHandler fills these fields while parsing
 * the feed.
 */
package com.jalvedex.offer.core;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class Offer extends BaseOffer
{

    ArrayList<PricePoint> pricePoints;
    public int payout;
    public String offerId;
    public String url;

    public Offer()
    {
        type = 3;
    }

    public final List<PricePoint> getPricePoints()
    {
        // Returns an immutable empty list when there are no price points, so callers must not add
        // to it; otherwise returns the live list.
        if (pricePoints == null)
            return Collections.emptyList();
        else
            return pricePoints;
    }

    @Override
    public final String getSku()
    {
        // With price points, the sku is the first point's text; points 100 gives "100".
        return pricePoints == null || pricePoints.isEmpty() ? super.getSku() : pricePoints.get(0).pointsText;
    }

    public final String[] getPriceTexts()
    {
        String texts[];
        if (pricePoints == null)
        {
            texts = new String[0];
        } else
        {
            texts = new String[pricePoints.size()];
            // An entry is null for a price point that has no text.
            for (int i = 0; i < pricePoints.size(); i++)
                texts[i] = pricePoints.get(i).text;

        }
        return texts;
    }

    public static final class PricePoint
        implements Serializable
    {

        public int points;
        public String amount;
        public String text;
        public String pointsText;

        public PricePoint()
        {
            super();
        }
    }

}
