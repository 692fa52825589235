package com.jalvedex.login;

import android.os.Bundle;
import android.webkit.JavascriptInterface;

import com.jalvedex.PPYActivityManager;
import com.jalvedex.Papaya;
import com.jalvedex.base.Session;
import com.jalvedex.chat.UserCard;
import com.jalvedex.utils.DataStateMonitor;
import com.jalvedex.utils.ViewUtils;
import com.jalvedex.web.WebActivity;

import edu.umd.cs.findbugs.annotations.CheckForNull;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

/**
 * The login page (static_login, with the "error" extra as its error parameter). The page signs in
 * through the "_papaya_login" script object; once the session is logged in, every login activity
 * closes.
 */
public class LoginWebActivity extends WebActivity {
	public static final String LOGIN_PAGE = "static_login";

	private final DataStateMonitor<UserCard> loginMonitor = new DataStateMonitor<UserCard>() {
		@Override
		public boolean onDataStateChanged(UserCard self) {
			// Fires on every change of the own card. Only a logged-in session closes the login
			// screens, so a failed attempt leaves this page open.
			if (Papaya.getSession().isLoggedIn())
				PPYActivityManager.finishLoginActivity();
			return false;
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The page's script calls this object by exactly this name.
		getController().getWebView().addJavascriptInterface(new LoginScript(), "_papaya_login");
		// The anonymous monitor holds this activity. onDestroy unregisters it, so the card no
		// longer refers to a destroyed screen.
		Session.SELF_CARD.registerMonitor(loginMonitor);
	}

	@Override
	@CheckForNull
	protected String initialUrl() {
		String error = getIntent().getStringExtra("error");
		if (error == null)
			return LOGIN_PAGE;
		try {
			// The message is URL-encoded so spaces or '&' cannot break the query: "bad pass" gives
			// "static_login?error=bad+pass".
			return LOGIN_PAGE + "?error=" + URLEncoder.encode(error, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			// Java always supports UTF-8, so this branch should never run. It falls back to the
			// page without an error.
			return LOGIN_PAGE;
		}
	}

	@Override
	public void onDestroy() {
		Session.SELF_CARD.unregisterMonitor(loginMonitor);
		super.onDestroy();
	}

	/** The login page's "_papaya_login" script object. */
	public static class LoginScript {
		/** Signs in with the account the user typed. */
		@JavascriptInterface
		public void login(final String phone, final String password) {
			// WebView calls JavascriptInterface methods on a background thread, not the UI thread,
			// so the login runs on the handler thread.
			ViewUtils.runInHandlerThread(new Runnable() {
				@Override
				public void run() {
					Session session = Papaya.getSession();
					session.setPhone(phone);
					// The session stores the password as its UTF-8 bytes, not as a String.
					session.setPass(password.getBytes(StandardCharsets.UTF_8));
					session.login();
				}
			});
		}
	}
}
