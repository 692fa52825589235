/*
 * One parsed page of offers; pageNumber stays -1 until OfferListTask sets the requested page.
 */
package com.jalvedex.offer.core;

import java.util.ArrayList;

public final class OfferList
{

    public ArrayList offers;
    public int pageCount;
    public int pageNumber;
    public String problemsPage;

    public OfferList()
    {
        offers = new ArrayList(30);
        pageNumber = -1;
    }
}
