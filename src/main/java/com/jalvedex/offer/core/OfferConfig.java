/*
 * Settings for parsing and requests; OfferListHandler reads currency and singlePricePerOffer, and
 * new configs start with both flags and debug off and separator "_".
 */
package com.jalvedex.offer.core;

public final class OfferConfig
{

    public String currency;
    public boolean allowMultiplePrices;
    public boolean singlePricePerOffer;
    public String apiKey;
    public boolean debug;
    public String url;
    public String separator;

    public OfferConfig()
    {
        allowMultiplePrices = false;
        singlePricePerOffer = false;
        debug = false;
        separator = "_";
    }
}
