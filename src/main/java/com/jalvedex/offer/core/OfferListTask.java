/*
 * Background task that downloads the offer feed at its URL, parses it with OfferListHandler using
 * the task's config, and stamps the requested page number on the result. Any failure in opening,
 * reading or parsing yields null.
 */
package com.jalvedex.offer.core;

import java.io.InputStream;
import java.net.URL;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

public final class OfferListTask extends HttpTask
{

    private OfferConfig config;
    private int pageNumber;

    public OfferListTask(OfferConfig offerconfig, HttpTask.Listener listener, String url, int page)
    {
        super(listener, url);
        pageNumber = 0;
        config = offerconfig;
        pageNumber = page;
    }

    private OfferList parseOfferList()
    {
        OfferList offerlist;
        InputStream in = null;
        try
        {
            SAXParserFactory factory = SAXParserFactory.newInstance();
            // Namespace awareness makes the parser fill localName, which the handler matches on.
            factory.setNamespaceAware(true);
            SAXParser parser = factory.newSAXParser();
            OfferListHandler handler = new OfferListHandler(config);
            in = JsonUtils.openStream(new URL(url));
            parser.parse(in, handler);
            // The parsed list has no page number of its own, so the requested one is copied in.
            handler.result.pageNumber = pageNumber;
            offerlist = handler.result;
        }
        catch (Exception exception)
        {
            OfferLog.log(null, "Failed to parse offer list from superrewards: " + exception);
            offerlist = null;
        }
        finally
        {
            // The stream is closed on success and on failure alike.
            IoUtils.closeQuietly(in);
        }
        return offerlist;
    }

    @Override
    protected final Object runInBackground()
    {
        return parseOfferList();
    }
}
