package com.jalvedex;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.jalvedex.base.EntryActivity;
import com.jalvedex.login.LoginWebActivity;
import com.jalvedex.testing.AppHarness;
import com.jalvedex.testing.ShadowSdkSandboxAuthority;
import com.jalvedex.testing.ShadowTabChild;
import com.jalvedex.view.TabBar;
import com.jalvedex.view.TabBarContentView;
import com.jalvedex.web.WebActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.net.URL;
import java.util.Scanner;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The start: the host's part only. Robolectric creates PPYApplication from the manifest; this starts the stand-in
 * server and the launcher activity, signs in as the login page's script would, then prints what shows and writes a
 * screenshot. Not a test: surefire runs it only when asked by name (README).
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ShadowSdkSandboxAuthority.class, ShadowTabChild.class})
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {
  // One method covers launch, login and screenshot, so all three share one Robolectric
  // application.
  @Test
  public void start() throws Exception {
    AppHarness.server();
    EntryActivity entry = AppHarness.launch().get();
    // A fresh start has no stored account, so the app asks for the login page; the host starts it.
    Intent[] started = new Intent[1];
    // Polls for up to 10 s. Intents for other activities are read and discarded along the way.
    AppHarness.idleUntil(() -> {
      Intent i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
      if (i != null && LoginWebActivity.class.getName().equals(i.getComponent().getClassName())) started[0] = i;
      return started[0] != null;
    }, 10000);
    // Robolectric does not start the activity, so it is built from the captured intent to get the
    // same extras.
    LoginWebActivity login = Robolectric.buildActivity(LoginWebActivity.class, started[0]).setup().get();
    System.out.println("login page: " + shadowOf(login.getController().getWebView()).getLastLoadedUrl());
    // Sign in with the stand-in's sample account, as the login page's script does.
    ((LoginWebActivity.LoginScript) shadowOf(login.getController().getWebView()).getJavascriptInterface("_papaya_login"))
        .login("alice@example.com", "secret1");
    // Waits until the session is logged in and the login activity is finishing, up to 15 s.
    AppHarness.idleUntil(() -> Papaya.getSession().isLoggedIn() && login.isFinishing(), 15000);

    // The first child of the content frame holds the TabBar as its own first child. Changing that
    // layout breaks these casts.
    ViewGroup content = (ViewGroup) ((ViewGroup) entry.findViewById(android.R.id.content)).getChildAt(0);
    TabBarContentView tabs = ((TabBar) content.getChildAt(0)).getTabsView();
    StringBuilder labels = new StringBuilder();
    // Labels are joined as "A | B | C".
    for (int i = 0; i < tabs.getTabCount(); i++) labels.append(i == 0 ? "" : " | ").append(tabs.getTabItem(i).getTextView().getText());
    System.out.println("tabs: " + labels);
    // Robolectric's WebView renders nothing: as the host, fetch the home tab's page, print its heading, and tell the
    // web view it has finished loading so the loading mask goes.
    WebView web = ((WebActivity) entry.getLocalActivityManager().getCurrentActivity()).getController().getWebView();
    String url = shadowOf(web).getLastLoadedUrl();
    // With "\\A" as the delimiter, next() returns the whole stream as one token.
    try (Scanner page = new Scanner(new URL(url).openStream(), "UTF-8").useDelimiter("\\A")) {
      // The non-greedy match takes the first h1 only. If no h1 is found, the URL prints alone.
      Matcher h1 = Pattern.compile("<h1>(.*?)</h1>").matcher(page.next());
      System.out.println("home tab page: " + url + (h1.find() ? " (" + h1.group(1) + ")" : ""));
    }
    // Hides the loading mask before the screenshot is taken.
    shadowOf(web).getWebViewClient().onPageFinished(web, url);
    // Runs the posted main-thread tasks once, without waiting.
    AppHarness.idleUntil(() -> true, 0);
    System.out.println("signed in as: " + Papaya.getSession().getDispname());
    View screen = entry.getWindow().getDecorView();
    // Math.max(1, …) is there because createBitmap throws on a zero width or height, as for a view
    // not yet laid out.
    Bitmap shot = Bitmap.createBitmap(Math.max(1, screen.getWidth()), Math.max(1, screen.getHeight()), Bitmap.Config.ARGB_8888);
    screen.draw(new Canvas(shot));
    File out = new File("target/start-screen.png");
    // Creates target/ on the first run.
    out.getParentFile().mkdirs();
    try (FileOutputStream os = new FileOutputStream(out)) {
      // PNG is lossless, so the quality value 100 has no effect.
      shot.compress(Bitmap.CompressFormat.PNG, 100, os);
    }
    System.out.println("screenshot: " + out);
    AppHarness.quit();
  }
}
