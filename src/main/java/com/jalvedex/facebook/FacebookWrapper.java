package com.jalvedex.facebook;

import android.content.Context;

import com.jalvedex.utils.LogUtils;

/**
 * The Facebook sign-in session. There is no Facebook service here, so no session opens by itself:
 * isSessionValid is false and the token null until a test opens one with setSession.
 */
public class FacebookWrapper {

  /**
   * Static, so one session for the whole process; null means none.
   */
  private static String accessToken;

  private FacebookWrapper() {
  }

  public static void initialize(Context context) {
    // Only logs the session state; it opens none.
    LogUtils.i("facebook: %s", accessToken == null ? "no session" : "session open");
  }

  public static boolean isSessionValid() {
    return accessToken != null;
  }

  public static String getAccessToken() {
    return accessToken;
  }

  public static void logout() {
    // Only the token held here is dropped.
    accessToken = null;
  }

  /** Test-only: opens a session with this access token, as a finished Facebook sign-in would. */
  static void setSession(String token) {
    accessToken = token;
  }
}
