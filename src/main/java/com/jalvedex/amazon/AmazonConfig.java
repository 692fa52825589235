/*
 * Static settings for the Amazon FPS single-use payment flow: credentials, service and co-branded
 * UI endpoints, signing parameters, and callback URLs built from PapayaConfig.DEFAULT_WEB_HOST.
 * PPYSingleUsePipeline reads these values when it sends its caller-reference request and builds
 * the payment URL.
 */
package com.jalvedex.amazon;

import com.jalvedex.base.PapayaConfig;

public class AmazonConfig {

	private static final boolean sandbox = false;

	public static final String DEFAULT_ENCODING = "UTF-8";
	public static final String AwsAccessKey;
	public static final String AwsSecretKey;
	public static final String ServiceVersion = "2009-01-09";
	public static final String AwsServiceEndPoint;
	public static final String SignatureVersion = "2";
	public static final String UserAgent = "Amazon FPS  Java Library";
	public static final String ACTION_PAY = "Pay";
	public static final String PipelineName = "SingleUse";
	public static final String PaymantMethod = "ABT";
	public static final String SignatureMethod = "HmacSHA256";
	public final static String CBUIServiceEndPoint;
	public static final String ACTION_GETSTATUS = "GetTransactionStatus";
	/**
	 * Not final, and null until PPYSingleUsePipeline.connectionFinished stores the server's
	 * caller-reference response here, so it holds the most recent reference fetched by any
	 * pipeline.
	 */
	public static String CallerRE = null;
	public final static String ReturnURL;
	public final static String CallerRefURL;
	public final static String SaveIdURL;
	public final static String UpdateStatusRefURL;
	/**
	 * Not final, so it can be changed at runtime; it is sent as the "price" query value and passed
	 * as the payment amount, with Papayas sent as "papayas".
	 */
	public static String Amount;
	public static String Papayas;
	public static final String CurrencyCode = "USD";
	public static final String PaymentReason = "get papayas";

	static {
		AwsAccessKey = "YOUR_AWS_ACCESS_KEY";
		AwsSecretKey = "YOUR_AWS_SECRET_KEY";
		AwsServiceEndPoint = "https://fps.amazonaws.com";
		CBUIServiceEndPoint = "https://authorize.payments.amazon.com/cobranded-ui/actions/start";
		// No separator is added between the host and the path segment, so DEFAULT_WEB_HOST must
		// already end with one for these URLs to resolve.
		ReturnURL = PapayaConfig.DEFAULT_WEB_HOST + "amazon_callback";
		CallerRefURL = PapayaConfig.DEFAULT_WEB_HOST
				+ "amazon_create_call_reference";
		SaveIdURL = PapayaConfig.DEFAULT_WEB_HOST
				+ "amazon_save_request_transaction";
		UpdateStatusRefURL = PapayaConfig.DEFAULT_WEB_HOST
				+ "amazon_update_status";
		Amount = "5.0";
		Papayas = "500";
	}
}
