/*
 * Finishes a payment. run() builds a signed, timestamped Pay request, pulls the transaction id and
 * status out of the XML answer, sends both reports with one shared parameter map, then moves to
 * the main thread to hide the loading mask. There it either finishes the activity with RESULT_OK
 * or shows a warning. Network failures at each step are logged and never stop the later steps.
 */
package com.jalvedex.web;

import android.app.Activity;
import android.content.DialogInterface;
import android.view.View;

import com.jalvedex.amazon.AmazonConfig;
import com.jalvedex.amazon.AmazonFPSSingleUsePipeline;
import com.jalvedex.amazon.AmazonRequest;
import com.jalvedex.utils.LogUtils;
import com.jalvedex.utils.ViewUtils;
import com.jalvedex.utils.WebUtils;
import com.jalvedex.view.CustomDialog;
import com.jalvedex.view.MaskLoadingView;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.TimeZone;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Calls the FPS Pay action for the sender token of a finished CBUI pipeline, then reports the
 * transaction to the web host (amazon_save_request_transaction, then amazon_update_status). Runs
 * on the caller's thread; the web page calls it from its script thread. A Pay call that gets no
 * answer is reported with status "Failure" and leaves the user unpaid.
 */
public class AmazonPayConnection implements Runnable {

	private final AmazonRequest request;
	private final MaskLoadingView loadingView;
	private final Activity activity;

	public AmazonPayConnection(AmazonRequest request, MaskLoadingView loadingView, Activity activity) {
		this.request = request;
		this.loadingView = loadingView;
		this.activity = activity;
	}

	public void run() {
		// Defaults kept when the call throws or gets no answer, so the reports then carry an empty
		// transaction id and status "Failure".
		String transactionId = "";
		String status = "Failure";
		try {
			String answer = WebUtils.contentFromURL(WebUtils.createURL(payUrl()));
			if (answer != null) {
				transactionId = element(answer, "TransactionId", "");
				// A missing TransactionStatus element keeps "Failure"; a missing TransactionId
				// leaves the id empty.
				status = element(answer, "TransactionStatus", status);
			}
		} catch (Exception e) {
			LogUtils.w(e, "Failed to call Amazon Pay");
		}
		LogUtils.i("amazon pay %s: %s", transactionId, status);

		HashMap<String, Object> params = new HashMap<String, Object>();
		params.put("caller_reference", request.getCallerReference());
		params.put("token", request.getSenderTokenId());
		params.put("transaction_id", transactionId);
		report(AmazonConfig.SaveIdURL, params);
		// The map is reused, so the second report carries caller_reference, token and
		// transaction_id plus status; the first report never gets status.
		params.put("status", status);
		report(AmazonConfig.UpdateStatusRefURL, params);

		// "Pending" counts as paid as well as "Success"; any other status, including the "Failure"
		// default, shows the warning.
		final boolean paid = "Success".equals(status) || "Pending".equals(status);
		// The mask and dialog are views, so this part goes to the main thread while run() itself
		// stays on the caller's thread.
		ViewUtils.runInHandlerThread(new Runnable() {
			public void run() {
				loadingView.setVisibility(View.GONE);
				if (paid) {
					activity.setResult(Activity.RESULT_OK);
					activity.finish();
				} else {
					new CustomDialog.Builder(activity).setTitle("Warning").setMessage("Amazon Payment Failed!")
							.setPositiveButton("Return", new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									activity.finish();
								}
							}).show();
				}
			}
		});
	}

	/** The signed GET URL of the Pay action. */
	private String payUrl() throws Exception {
		// Locale.US keeps the digits ASCII on any device locale, and the UTC zone matches the
		// literal 'Z' suffix.
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
		format.setTimeZone(TimeZone.getTimeZone("UTC"));
		// A TreeMap hands signedQuery the parameters in sorted key order.
		TreeMap<String, String> params = new TreeMap<String, String>();
		params.put("Action", AmazonConfig.ACTION_PAY);
		params.put("AWSAccessKeyId", AmazonConfig.AwsAccessKey);
		params.put("CallerReference", request.getCallerReference());
		params.put("SenderTokenId", request.getSenderTokenId());
		params.put("TransactionAmount.Value", request.getTransactionAmount());
		params.put("TransactionAmount.CurrencyCode", request.getCurrencyCode());
		params.put("Timestamp", format.format(new Date()));
		params.put("Version", AmazonConfig.ServiceVersion);
		params.put("SignatureMethod", AmazonConfig.SignatureMethod);
		params.put("SignatureVersion", AmazonConfig.SignatureVersion);
		return request.getUrl() + "/?"
				+ AmazonFPSSingleUsePipeline.signedQuery(request.getUrl(), params, AmazonConfig.AwsSecretKey, "Signature");
	}

	private static String element(String xml, String name, String defaultValue) {
		// Takes the first element of that name with text only. For example,
		// "<TransactionStatus>Pending</TransactionStatus>" gives "Pending", while an empty element
		// gives an empty string, not the default.
		Matcher m = Pattern.compile("<" + name + ">([^<]*)</" + name + ">").matcher(xml);
		return m.find() ? m.group(1) : defaultValue;
	}

	private static void report(String url, HashMap<String, Object> params) {
		// The answer is only logged; a failed report does not change the payment outcome.
		try {
			String answer = WebUtils.contentFromURL(WebUtils.createURL(WebUtils.compositeUrl(url, params)));
			LogUtils.i("amazon report %s: %s", url, answer);
		} catch (Exception e) {
			LogUtils.w(e, "Failed to report to %s", url);
		}
	}
}
