/*
 * Page of offers with a type and currency; pageIndex and pageCount start at -1 until assigned.
 */
package com.jalvedex.offer.core;

import java.util.ArrayList;

public final class OfferPage {
    public String currency;
    public ArrayList<BaseOffer> offers;
    public int pageIndex;
    public int pageCount;
    public int type;

    public OfferPage() {
        offers = new ArrayList<BaseOffer>();
        pageIndex = -1;
        pageCount = -1;
    }
}
