/*
 * Prepares a signed Amazon FPS co-branded UI URL for a one-time payment. The constructor
 * immediately requests a caller reference from the web host for the configured price and papaya
 * count. connectionFailed retries that request, and connectionFinished uses the response body as
 * the caller reference to build the signed URL. Callers should check isInitFinish before calling
 * getUrl, because the URL is filled in asynchronously.
 */
package com.jalvedex.amazon;

import com.jalvedex.utils.LangUtils;
import com.jalvedex.utils.LogUtils;
import com.jalvedex.utils.ViewUtils;
import com.jalvedex.utils.WebUtils;
import com.jalvedex.web.UrlConnection;
import com.jalvedex.web.UrlRequest;

import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.security.SignatureException;
import java.util.HashMap;

public class PPYSingleUsePipeline implements UrlConnection.Delegate {

	/**
	 * Becomes true only after a signed URL has been generated; it stays false if every retry fails
	 * or signing throws.
	 */
	private boolean initFinish = false;
	/**
	 * Counts retries across the object's life and is never reset, so at most five retries happen
	 * in total.
	 */
	private int  retryCount = 0;
	public boolean isInitFinish() {
		return initFinish;
	}

	public void setInitFinish(boolean initFinish) {
		this.initFinish = initFinish;
	}

	AmazonFPSSingleUsePipeline pipeline;

	private UrlRequest callerRefRequest;
	/**
	 * Starts network work from the constructor, so this object is its own delegate before the
	 * constructor returns; the callbacks rely on pipeline and callerRefRequest being assigned
	 * first.
	 */
	public PPYSingleUsePipeline() {
		String accessKey = AmazonConfig.AwsAccessKey;
		String secretKey = AmazonConfig.AwsSecretKey;
		
		pipeline = new AmazonFPSSingleUsePipeline(accessKey, secretKey);
		HashMap<String, Object> para = new HashMap<String, Object>();
		para.put("price", AmazonConfig.Amount);
		para.put("papayas", AmazonConfig.Papayas);
		
		String temp = WebUtils.compositeUrl(AmazonConfig.CallerRefURL, para);
		callerRefRequest = new UrlRequest(WebUtils.createURL(temp),false);
		callerRefRequest.setDelegate(this);
		callerRefRequest.start(true);
	}

	
	public String getUrl() {
		return url;
	}

	/**
	 * Null until connectionFinished succeeds.
	 */
	private String url;
	@Override
	public void connectionFailed(UrlConnection connection, int statusCode) {
		LogUtils.w("failed to get dada");
		ViewUtils.postDelayed(new Runnable() {
			public void run() {
				// The request is restarted before the counter is incremented, so with a 2000 ms
				// delay the initial attempt plus retries at counts 0 to 4 makes six attempts in
				// total.
				if (retryCount < 5) {
					callerRefRequest.start(true);
					retryCount++;
				} else {
					LogUtils.w("Get  CallerRefrence Error!!!");
				}
			}
		}, 2000);
	}

	@Override
	public void connectionFinished(UrlConnection connection) {
		LogUtils.i("sssssssssssss %s",
				LangUtils.utf8String(connection.getData(), null));
		// The whole response body, decoded as UTF-8, becomes the caller reference shared through
		// AmazonConfig.
		AmazonConfig.CallerRE = LangUtils.utf8String(connection.getData(), null);
		
	// Caller reference, return URL and amount have to be set before getUrl, because they are
	// signed into the generated URL.
	pipeline.setMandatoryParameters(AmazonConfig.CallerRE,
			AmazonConfig.ReturnURL, AmazonConfig.Amount);
	pipeline.addParameter("currencyCode", AmazonConfig.CurrencyCode);
	pipeline.addParameter("paymentReason", AmazonConfig.PaymentReason);
	try {
		 url = pipeline.getUrl();
		 // The ready flag is set only after url is assigned, so a caller that sees it true also
		 // gets a non-null URL.
		 setInitFinish(true);
		LogUtils.d("Sample CBUI url for SingleUse pipeline : %s"
				+ pipeline.getUrl());
	} catch (MalformedURLException e) {
		// On any signing or encoding failure the flag stays false and url stays null; nothing
		// triggers a retry.
		LogUtils.e("error in generate url");
		e.printStackTrace();
		return;
	} catch (SignatureException e) {
		LogUtils.e("error in generate url");
		e.printStackTrace();
		return;
	} catch (UnsupportedEncodingException e) {
		LogUtils.e("error in generate url");
		e.printStackTrace();
		return;
	}
	}

}
