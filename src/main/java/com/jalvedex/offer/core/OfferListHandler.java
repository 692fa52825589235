/*
 * SAX handler that turns a downloaded offer feed into an OfferList. startDocument resets the
 * state, the offers element supplies the page count and problems page, each offer element opens an
 * Offer, and price elements add price points to it. The text of other elements inside an offer is
 * gathered into a map by element name. When an offer closes, it is filtered against the payout,
 * url and price-point rules, filled from the map with the config's currency, and appended to
 * result.
 */
package com.jalvedex.offer.core;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.HashMap;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.helpers.DefaultHandler;

public final class OfferListHandler extends DefaultHandler
{

    private OfferConfig config;
    /**
     * Element name to trimmed text for the offer being parsed; a repeated element overwrites the
     * earlier value.
     */
    private HashMap currentFields;
    private Offer currentOffer;
    public OfferList result;
    /**
     * Collects character data since the last end tag and is reset at the end of every element.
     */
    private StringBuilder textBuffer;

    public OfferListHandler(OfferConfig offerconfig)
    {
        config = offerconfig;
    }

    // External entities are never loaded from the downloaded document.
    @Override
    public final InputSource resolveEntity(String publicId, String systemId)
    {
        return new InputSource(new StringReader(""));
    }

    @Override
    public final void characters(char ch[], int start, int length)
    {
        // SAX may deliver one text node in several chunks, so text is appended rather than
        // assigned.
        textBuffer.append(ch, start, length);
    }

    @Override
    public final void endElement(String uri, String localName, String qName)
    {
        if ("offer".equalsIgnoreCase(localName))
        {
            try
            {
                int payout = DeviceInfo.toInt(currentFields.get("payout"), 0);
                // An offer is dropped when its payout is at most 1 and it has no price points,
                // when no url was given, or when it has price points but singlePricePerOffer is
                // off; payout 5 with a url and no prices is kept, while payout 0 with prices is
                // kept only under singlePricePerOffer.
                if (payout <= 1 && currentOffer.getPricePoints().isEmpty() || !currentFields.containsKey("url") || !config.singlePricePerOffer && !currentOffer.getPricePoints().isEmpty())
                {
                    currentOffer = null;
                } else
                {
                    Offer offer = currentOffer;
                    offer.payout = payout;
                    // The sku starts as the payout text, but Offer.getSku returns the first price
                    // point instead when any exist.
                    offer.sku = String.valueOf(payout);
                    offer.currency = config.currency;
                    offer.url = (String)currentFields.get("url");
                    offer.offerId = (String)currentFields.get("id");
                    offer.title = (String)currentFields.get("name");
                    offer.description = (String)currentFields.get("description");
                    if (currentFields.containsKey("long_description"))
                        offer.description = (String)currentFields.get("long_description");
                    offer.iconUrl = (String)currentFields.get("icon");
                    offer.brief = (String)currentFields.get("short_description");
                    // Without a short description, the brief falls back to the description.
                    if (offer.brief == null)
                        offer.brief = offer.description;
                }
                if (currentOffer != null)
                    result.offers.add(currentOffer);
            }
            catch (Exception exception)
            {
                OfferLog.log(null, "Failed to parse offers: " + exception);
            }
            // Reset for kept, dropped and failed offers alike, so later text is not collected into
            // a closed offer and a dropped offer's values do not leak into the next one.
            currentOffer = null;
            currentFields.clear();
        } else
        if (currentOffer != null)
        {
            // Trimming strips the whitespace between tags that the buffer gathered since the
            // previous end tag; empty elements add no field.
            String text = textBuffer.toString().trim();
            if (text.length() > 0)
                currentFields.put(localName, text);
        }
        textBuffer.setLength(0);
    }

    @Override
    public final void startDocument()
    {
        result = new OfferList();
        textBuffer = new StringBuilder(512);
        currentOffer = null;
        currentFields = new HashMap(20);
    }

    @Override
    public final void startElement(String uri, String localName, String qName, Attributes attributes)
    {
        if ("offer".equalsIgnoreCase(localName))
        {
            currentOffer = new Offer();
        } else
        if ("offers".equalsIgnoreCase(localName))
        {
            // A missing or unparseable page count falls back to 0.
            result.pageCount = DeviceInfo.toInt(attributes.getValue("n_pages"), 0);
            result.problemsPage = attributes.getValue("problems_page");
        } else
        if ("price".equals(localName))
        {
            // Matched case-sensitively, unlike offer and offers; a missing or unparseable points
            // value becomes -1 and only positive points are kept, so points="50" adds a point
            // whose pointsText is "50".
            Offer.PricePoint pricepoint = new Offer.PricePoint();
            pricepoint.amount = attributes.getValue("amount");
            pricepoint.points = DeviceInfo.toInt(attributes.getValue("points"), -1);
            if (pricepoint.points > 0)
            {
                pricepoint.pointsText = String.valueOf(pricepoint.points);
                pricepoint.text = attributes.getValue("text");
                Offer offer = currentOffer;
                if (offer.pricePoints == null)
                    offer.pricePoints = new ArrayList(4);
                offer.pricePoints.add(pricepoint);
            }
        }
    }
}
