/*
 * Shows a web page inside the app and lets that page call back into native code. The page URL
 * comes from the launching intent's "url" extra. A ScriptHook bridge is registered as
 * "_papaya_script", and its methods either return device and session values, post work through
 * ViewUtils, or finish the activity with a result intent for the caller. Every link navigation
 * passes through shouldOverrideUrlLoading, which adds or removes the bridge for the target URL and
 * then loads it through loadUrl. A centered mask is shown while a page loads, and a failed load
 * shows a dialog whose OK button finishes the activity.
 */
package com.jalvedex.web;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.DownloadListener;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.RelativeLayout;

import com.jalvedex.Papaya;
import com.jalvedex.amazon.AmazonConfig;
import com.jalvedex.amazon.AmazonRequest;
import com.jalvedex.analytics.GATrackWrapper;
import com.jalvedex.base.PapayaConfig;
import com.jalvedex.base.RR;
import com.jalvedex.base.TitleActivity;
import com.jalvedex.chat.UserCard;
import com.jalvedex.utils.LangUtils;
import com.jalvedex.utils.LogUtils;
import com.jalvedex.utils.SysUtils;
import com.jalvedex.utils.ViewUtils;
import com.jalvedex.view.CustomDialog;
import com.jalvedex.view.MaskLoadingView;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.List;
import java.util.concurrent.Callable;

import org.json.JSONArray;

public class ExternalWebActivity extends TitleActivity {

	/**
	 * True only when url is non-null, has "://" after at least one character and nowhere contains
	 * DEFAULT_WEB_ADDRESS. For example, "://x" gives indexOf 0 and so returns false.
	 */
	public static Boolean isExternalUrl(String url) {
		return url!=null && url.indexOf("://")>0 && url.indexOf(PapayaConfig.DEFAULT_WEB_ADDRESS) < 0;
	}

	/**
	 * Each instance keeps the activity so that bridge calls can set its result and finish it.
	 */
	public static final class ScriptHook {
		ExternalWebActivity activity;
		MaskLoadingView amazonLoadingView;

		public ScriptHook(ExternalWebActivity activity) {
			this.activity = activity;
		}

		@JavascriptInterface
		public void closeAndRedirect(final String url) {
			// The result is set and finish is called inside ViewUtils.runInHandlerThread rather
			// than directly on the thread that delivers JavaScript bridge calls.
			ViewUtils.runInHandlerThread(new Runnable() {
				@Override
				public void run() {
					// The caller reads this "url" extra from a RESULT_OK result.
					Intent result = new Intent();
					result.putExtra("url", url);
					activity.setResult(RESULT_OK, result);
					activity.finish();
				}
			});
		}

		@JavascriptInterface
		public void closeAndCallback(final String script) {
			ViewUtils.runInHandlerThread(new Runnable() {
				@Override
				public void run() {
					// This works like closeAndRedirect, but the caller gets the "script" extra
					// instead of "url".
					Intent result = new Intent();
					result.putExtra("script", script);
					activity.setResult(RESULT_OK, result);
					activity.finish();
				}
			});
		}

		@JavascriptInterface
		public void setAmazonToken(String token) {
			// The setters share one try block, so a MalformedURLException also skips setting the
			// token, amount and currency. run() is a direct call, so the connection runs on the
			// thread that delivered the bridge call.
			amazonLoadingView = new MaskLoadingView(activity, 1,0);
			amazonLoadingView.setVisibility(View.VISIBLE);
			AmazonRequest request = new AmazonRequest();
			try {
				request.setUrl(new URL(AmazonConfig.AwsServiceEndPoint));
				request.setCallerReference(AmazonConfig.CallerRE);
				request.setSenderTokenId(token);
				request.setTransactionAmount(AmazonConfig.Amount);
				request.setCurrencyCode("USD");
			} catch (MalformedURLException e) {
				e.printStackTrace();
			}
			AmazonPayConnection connection = new AmazonPayConnection(request,amazonLoadingView,activity);
			connection.run();
		}

		@JavascriptInterface
		public String DUID() {
			return SysUtils.DEVICE_ID;
		}
		@JavascriptInterface
		public String androidID(){
			return SysUtils.ANDROID_ID;
		}
		
		/**
		 * Returns a fixed value that the page can query.
		 */
		@JavascriptInterface
		public int model() {
			return 6;
		}

		@JavascriptInterface
		public int version() {
			return PapayaConfig.VERSION;
		}

		@JavascriptInterface
		public int supportPaypal() {
			return 1;
		}

		@JavascriptInterface
		public String language() {
			return "en";
		}

		@JavascriptInterface
		public int supportZong() {
			return 1;
		}
		
		@JavascriptInterface
		public String identifier(){
			return PapayaConfig.PACKAGE_NAME;
		}
		
		@JavascriptInterface
		public int userId(){
			return Papaya.getSession().getUserID();
		}
		
		@JavascriptInterface
		public String userNickname(){
			return Papaya.getSession().getDispname();
		}
		
		@JavascriptInterface
		public int isFriend_(final int uid){
			// Returns 1 when the session's friends list has a card for uid and 0 when it does not.
			// The lookup runs through callInHandlerThread, with 0 as the second argument.
			return ViewUtils.callInHandlerThread(new Callable<Integer>() {
				@Override
				public Integer call() throws Exception {
					return Papaya.getSession().getFriends().findByUserID(uid)==null?0:1;
				}
			}, 0);
		}
		
		@JavascriptInterface
		public String listFriends_(final int onlineOnly){
			return ViewUtils.callInHandlerThread(new Callable<String>() {
				@Override
				public String call() throws Exception {
					// Builds a flat array that alternates user ID and name, for example
					// [12,"ann",15,"bo"] for two friends. Cards with a null name are left out, and
					// when onlineOnly is above 0 only cards whose state is not 0 are kept.
					JSONArray array = new JSONArray();
					List<UserCard> friends = Papaya.getSession().getFriends().toList();
					for(int i=0;i<friends.size();i++){
						UserCard card = friends.get(i);
						if(card.getName()!=null){
							if(onlineOnly>0){
								if(card.getState()!=0){
									array.put(card.getUserID());
									array.put(card.getName());
								}
							}else{
								array.put(card.getUserID());
								array.put(card.getName());
							}
						}
					}
					// An empty result gives the literal "[]".
					return array.length()==0 ? "[]" : array.toString();
				}
			},"[]");
		}

		@JavascriptInterface
		public void log(String content){
			// Page text is written to the debug log with an "external log: " prefix.
			LogUtils.d("external log: "+content);
		}
		
		@JavascriptInterface
		public void ga_track_page(final String page) {
			ViewUtils.runInHandlerThread(new Runnable() {
				public void run() {
					GATrackWrapper.trackPageView(page);
				}
			});
		}
		
		@JavascriptInterface
		public void ga_track_event(final String category, final String action, final String label, final int value) {
			// The event is passed to GATrackWrapper unchanged, including the integer value.
			ViewUtils.runInHandlerThread(new Runnable() {
				public void run() {
					GATrackWrapper.trackEvent(category,action,label,value);
				}
			});
		}
		
	}

	private WebView webView;
	private MaskLoadingView loadingView;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		webView = (WebView) findViewById(RR.id("webview"));

		// The mask starts hidden and is added centered in the "webbase" layout. The page callbacks
		// below toggle it.
		loadingView = new MaskLoadingView(this, 1,0);
		loadingView.setVisibility(View.GONE);
		RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,
				RelativeLayout.LayoutParams.WRAP_CONTENT);
		lp.addRule(RelativeLayout.CENTER_IN_PARENT);
		((RelativeLayout) findViewById(RR.id("webbase"))).addView(loadingView, lp);
		
		WebSettings settings = webView.getSettings();
		settings.setCacheMode(WebSettings.LOAD_DEFAULT);
		settings.setJavaScriptCanOpenWindowsAutomatically(false);
		// JavaScript must be on, or pages cannot reach the _papaya_script bridge.
		settings.setJavaScriptEnabled(true);
		settings.setLightTouchEnabled(true);
		settings.setSaveFormData(false);
		settings.setLoadsImagesAutomatically(true);
		
		WebViewClient wvc = new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				// The bridge serves the page this activity opened and the app's own web host, not a site a link leads to.
				if (url.startsWith(PapayaConfig.DEFAULT_WEB_ADDRESS))
					view.addJavascriptInterface(new ScriptHook(ExternalWebActivity.this), "_papaya_script");
				else
					view.removeJavascriptInterface("_papaya_script");
				// Returning true tells WebView that the app handled the navigation. The URL is
				// then loaded through loadUrl, which ignores null.
				loadUrl(url);
				return true;
			}

			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				LogUtils.d("started: %s", url);
				loadingView.setVisibility(View.VISIBLE);
			}

			@Override
			public void onPageFinished(WebView view, String url) {
				LogUtils.d("finished: %s", url);
				loadingView.setVisibility(View.GONE);
			}

			@Override
			public void onReceivedError(WebView view, int errorCode, String description,
					final String failingUrl) {
				LogUtils.d("error: %s", failingUrl);
				// The dialog is built inside ViewUtils.runInHandlerThread. Pressing OK finishes
				// the activity, so any load error ends the screen.
				ViewUtils.runInHandlerThread(new Runnable() {
					public void run() {
						new CustomDialog.Builder(ExternalWebActivity.this).setTitle("Warning").setMessage("Connection Failed!")
						.setPositiveButton("OK", new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								finish();
							}

						}).show();
					}
				});
			}

			// Logs a warning that puts the source, then the line, then the message.
			// onConsoleMessage below sends its arguments here.
			public void addMessageToConsole(String message, int lineNumber, String sourceID) {
				String error = LangUtils.format("JS error:%s, line %s; %s",
						sourceID, lineNumber, message);
				LogUtils.w(error);
			}

			public void onConsoleMessage(String message, int lineNumber,
					String sourceID) {
				addMessageToConsole(message, lineNumber, sourceID);
			}
		};

		webView.setWebViewClient(wvc);

		webView.setDownloadListener(new DownloadListener() {
					@Override
					public void onDownloadStart(String url, String userAgent, String contentDisposition,
							String mimetype, long contentLength) {
						// A download is not fetched in place; its URL goes to an ACTION_VIEW
						// intent, so another activity handles it.
						Uri uri = Uri.parse(url);
						Intent intent = new Intent(Intent.ACTION_VIEW, uri);
						startActivity(intent);
					}
				});

		// The bridge is registered before the first load, so the start page can already call it.
		webView.addJavascriptInterface(new ScriptHook(this), "_papaya_script");

		// Without extras nothing is loaded, and a null "url" extra is dropped by loadUrl.
		if (getIntent().getExtras() != null)
			loadUrl(getIntent().getExtras().getString("url"));
	}

	@Override
	public void onDestroy() {
		// A failure in destroy is only logged, so super.onDestroy still runs.
		try {
			webView.destroy();
		} catch (Exception e) {
			LogUtils.w("Failed to destroy webView: "+e);
		}
		super.onDestroy();
	}

	@Override
	protected int myLayout() {
		return RR.layoutID("external_url");
	}

	@Override
	protected String title() {
		return "what is this";
	}

	public void loadUrl(String url) {
		if(url!=null)
			webView.loadUrl(url);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean handled = false;
		// Back always finishes the activity without going back through the page history. Other
		// keys return false and are not passed to super.onKeyDown.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			finish();
			handled = true;
		}
		return handled;
	}
}
