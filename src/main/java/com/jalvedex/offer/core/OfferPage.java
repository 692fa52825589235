package com.jalvedex.offer.core;

import java.util.ArrayList;

public final class OfferPage {
    public String currency;
    public ArrayList<Offer2> offers;
    public int pageIndex;
    public int pageCount;
    public int type;

    public OfferPage() {
        offers = new ArrayList<Offer2>();
        // -1 marks the page index and count as not yet known.
        pageIndex = -1;
        pageCount = -1;
    }
}
