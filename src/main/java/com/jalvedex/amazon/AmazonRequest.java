package com.jalvedex.amazon;

import java.net.URL;

/**
 * The details of one FPS Pay request: the service endpoint, the caller reference of the pipeline,
 * the sender token the CBUI page returned, and the amount.
 */
public class AmazonRequest {

	/**
	 * Every field is null until set; nothing here checks them.
	 */
	private URL url;
	private String callerReference;
	private String senderTokenId;
	/**
	 * Kept as text and passed on as given; nothing here parses it.
	 */
	private String transactionAmount;
	private String currencyCode;

	public URL getUrl() {
		return url;
	}

	public void setUrl(URL url) {
		this.url = url;
	}

	public String getCallerReference() {
		return callerReference;
	}

	public void setCallerReference(String callerReference) {
		this.callerReference = callerReference;
	}

	public String getSenderTokenId() {
		return senderTokenId;
	}

	public void setSenderTokenId(String senderTokenId) {
		this.senderTokenId = senderTokenId;
	}

	public String getTransactionAmount() {
		return transactionAmount;
	}

	public void setTransactionAmount(String transactionAmount) {
		this.transactionAmount = transactionAmount;
	}

	public String getCurrencyCode() {
		return currencyCode;
	}

	public void setCurrencyCode(String currencyCode) {
		this.currencyCode = currencyCode;
	}
}
