/*
 * Robolectric shadow that answers false to the sandbox check for every intent, so children started
 * through LocalActivityManager run as ordinary activities in tests.
 */
package com.jalvedex.testing;

import android.content.Context;
import android.content.Intent;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/** Host-side fix: LocalActivityManager's children start under Robolectric (see WORKING.md). */
@Implements(className = "android.app.sdksandbox.sandboxactivity.SdkSandboxActivityAuthority", isInAndroidSdk = false)
public class ShadowSdkSandboxAuthority {
  @Implementation
  protected static boolean isSdkSandboxActivityIntent(Context context, Intent intent) {
    return false;
  }
}
