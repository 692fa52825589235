/*
 * Robolectric tests for the app's web layer: tab pages loading from the web host, the loading
 * mask, UrlRequest fetches, photo upload callbacks, camera and gallery pictures served from the
 * web cache's content provider, web dialogs, and the script hook of ExternalWebActivity. Before
 * each test the harness server comes up and the app launches, and the current tab activity becomes
 * `home`. After each test the app quits. The helpers read what Robolectric's shadows recorded,
 * such as the last URL loaded, the last script evaluated, the registered JavaScript interface and
 * the started intents. Some tests run in steps that build on each other, so a later step can use a
 * file or login that an earlier step made.
 */
package com.jalvedex.web;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.jalvedex.CacheManager;
import com.jalvedex.PPYActivityManager;
import com.jalvedex.Papaya;
import com.jalvedex.analytics.GATrackWrapper;
import com.jalvedex.base.RR;
import com.jalvedex.base.Session;
import com.jalvedex.testing.AppHarness;
import com.jalvedex.testing.ShadowSdkSandboxAuthority;
import com.jalvedex.testing.ShadowTabChild;
import com.jalvedex.view.CustomDialog;
import com.jalvedex.view.WebDialog;
import com.jalvedex.view.WebListDialogWrapper;

import java.io.FileNotFoundException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.net.URL;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

/**
 * These two shadows are installed for every test in the class.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ShadowSdkSandboxAuthority.class, ShadowTabChild.class})
public class WebActivityTest {
  private static final String HOST = "http://sdkhost.example/a/";
  private WebActivity home;

  @Before
  public void setUp() {
    AppHarness.server();
    // The cast needs the tab host's current local activity to be a WebActivity; if it is not,
    // setup fails with a ClassCastException.
    home = (WebActivity) AppHarness.launch().get().getLocalActivityManager().getCurrentActivity();
  }

  @After
  public void tearDown() {
    // dialogsAndViewsOtherPartsOpen also calls quit itself, so after that test this call is a
    // second one.
    AppHarness.quit();
  }

  static String loaded(WebActivity a) {
    // Gives the URL the shadow last saw loaded into the controller's web view, or null if nothing
    // was loaded.
    return shadowOf(a.getController().getWebView()).getLastLoadedUrl();
  }

  static String script(PPYWebView v) {
    // Idles once, with an always-true condition and no wait, before reading. A page that never
    // evaluated a script gives null, and the upload test checks for that on a second activity.
    AppHarness.idleUntil(() -> true, 0);
    return shadowOf(v).getLastEvaluatedJavascript();
  }

  static WebViewController.PageScript page(WebActivity a) {
    // The bridge object the page sees as "_papaya". Tests call its methods directly, as page
    // script would.
    return (WebViewController.PageScript) shadowOf(a.getController().getWebView()).getJavascriptInterface("_papaya");
  }

  /** The next started activity of that class, skipping others. */
  static Intent started(Class<?> c) {
    Intent i;
    do {
      i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    } while (i != null && !c.getName().equals(i.getComponent().getClassName()));
    return i;
  }

  @Test
  public void opensPagesByNameOrUrlWithTheMask() throws Exception {
    // The home tab's init_url, resolved under the web host, with the mask up until it loads.
    assertEquals(HOST + "static_home", loaded(home));
    PPYWebView webView = home.getController().getWebView();
    assertEquals(View.VISIBLE, home.getController().getLoadingView().getVisibility());
    // Robolectric runs no page, so the test ends the load by calling the client by hand. That call
    // is what hides the mask.
    shadowOf(webView).getWebViewClient().onPageFinished(webView, HOST + "static_home");
    assertEquals(View.GONE, home.getController().getLoadingView().getVisibility());

    // openUrl loads in the tab's page; a link without a tab starts a WebActivity.
    home.openUrl("static_more");
    assertEquals(HOST + "static_more", loaded(home));
    assertEquals(View.VISIBLE, home.getController().getLoadingView().getVisibility());
    // A full URL under HOST, opened outside any tab, starts a new WebActivity instead of loading
    // in home. The test builds that activity from the intent to see which URL it loads.
    PPYActivityManager.openPRIALink(home, HOST + "static_userinfo?uid=3");
    Intent intent = started(WebActivity.class);
    WebActivity other = Robolectric.buildActivity(WebActivity.class, intent).setup().get();
    assertEquals(HOST + "static_userinfo?uid=3", loaded(other));

    // The stand-in server serves that page, fetched here through a UrlRequest.
    AtomicReference<String> body = new AtomicReference<>();
    UrlRequest request = new UrlRequest(new URL(HOST + "static_userinfo?uid=3"), false);
    request.setDelegate(new UrlConnection.Delegate() {
      public void connectionFinished(UrlConnection c) {
        body.set(new String(c.getData()));
      }

      public void connectionFailed(UrlConnection c, int status) {
        body.set("failed " + status);
      }
    });
    request.start(true);
    // Polls for up to 5 seconds until either delegate callback has set the body.
    assertTrue(AppHarness.idleUntil(() -> body.get() != null, 5000));
    assertTrue(body.get(), body.get().contains("<h1>static_userinfo</h1>"));

    // An unknown name is a 404: failure; a cancelled request reports nothing.
    body.set(null);
    // The same request and delegate are used again. A /b/ path is outside HOST's /a/, and the
    // server answers 404, which reaches connectionFailed.
    request.setUrl(new URL("http://sdkhost.example/b/none"));
    request.start(true);
    assertTrue(AppHarness.idleUntil(() -> body.get() != null, 5000));
    assertEquals("failed 404", body.get());
    body.set(null);
    request.start(true);
    request.cancel();
    // This condition is never true, so the call just waits 500 ms. If body is still null after
    // that, neither callback ran after the cancel.
    AppHarness.idleUntil(() -> false, 500);
    assertEquals(null, body.get());
  }

  @Test
  public void uploadResultsReachTheOwningPage() throws Exception {
    // A second page, so the test can show that a result meant for home does not reach it.
    WebActivity other = Robolectric.buildActivity(WebActivity.class).setup().get();
    PPYWebView webView = home.getController().getWebView();
    // Waits up to 5 seconds for Papaya.papaya.con to exist and report state() 2. The wait's result
    // is not asserted.
    AppHarness.idleUntil(() -> Papaya.papaya.con != null && Papaya.papaya.con.state() == 2, 5000);
    PotpPhotoUploadHelper.upload(home, 7, new byte[] {1, 2, 3});
    // Only the start of the call is fixed: id 7, then 1. Whatever follows is not checked.
    assertTrue(AppHarness.idleUntil(() -> String.valueOf(shadowOf(webView).getLastEvaluatedJavascript())
        .startsWith("photoUploaded(7, 1, "), 5000));
    assertEquals(null, script(other.getController().getWebView()));

    // A result with a plain id goes to every page; a failure is told as 0.
    AppHarness.server().push(71, 0, 9);
    // The other page is polled first. Once it has the call, home's copy is asserted without
    // waiting.
    assertTrue(AppHarness.idleUntil(() -> "photoUploaded(9, 0, 0)".equals(script(other.getController().getWebView())), 5000));
    assertEquals("photoUploaded(9, 0, 0)", script(webView));
  }

  @Test
  public void photosFromCameraAndGalleryGoToTheWebCache() throws Exception {
    PPYWebView webView = home.getController().getWebView();
    // The page asks for a camera photo; the camera's bitmap is saved in the web cache.
    page(home).takePhoto("{\"id\":\"a\",\"callback\":\"got\",\"source\":0,\"width\":16,\"height\":16}");
    Intent camera = shadowOf(home).getNextStartedActivityForResult().intent;
    assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
    Bitmap shot = Bitmap.createBitmap(40, 20, Bitmap.Config.ARGB_8888);
    // The camera's answer is delivered by hand, as a Bitmap in the "data" extra. The shot is
    // 40×20, and the requested width of 16 is what the cached picture's width is checked against
    // below.
    home.onActivityResult(WebConstants.IntentRequest.TAKE_PHOTO_CAMERA, Activity.RESULT_OK, new Intent().putExtra("data", shot));
    // The file name is a fixed prefix followed by the page's id "a". The callback gets the id, 1,
    // and the URL quoted as JSONObject.quote writes it.
    String url = "content://com.jalvedex.webcache/cache/__pria_take_a";
    assertEquals("got(\"a\", 1, " + JSONObject.quote(url) + ")", script(webView));

    // The web cache provider serves it; nothing outside the cache dir.
    // (Left open: closing a descriptor needs java.io opened to Robolectric on JDK 17.)
    Bitmap cached = BitmapFactory.decodeStream(home.getContentResolver().openInputStream(Uri.parse(url)));
    assertEquals(16, cached.getWidth());
    try {
      // "..%2Fx" decodes to "../x", a path one level above the cache directory. The provider must
      // refuse it with FileNotFoundException; if it opens the file, the AssertionError below fails
      // the test.
      home.getContentResolver().openInputStream(Uri.parse("content://com.jalvedex.webcache/cache/..%2Fx"));
      throw new AssertionError("opened a file outside the cache");
    } catch (FileNotFoundException expected) {
    }

    // The bridge lets the user pick pictures; the gallery's answer is that cached file.
    page(home).choosePhoto("{\"id\":\"b\",\"callback\":\"got\",\"format\":\"png\"}");
    CustomDialog chooser = (CustomDialog) ShadowDialog.getLatestDialog();
    // The second item of the chooser is the one that starts a GET_CONTENT pick.
    shadowOf(chooser.getListView()).performItemClick(1);
    Intent gallery = shadowOf(home).getNextStartedActivityForResult().intent;
    assertEquals(Intent.ACTION_GET_CONTENT, gallery.getAction());
    // The gallery's answer is the file that the camera step cached as "__pria_take_a", so this
    // step needs that step to have run. The picture is stored again under "__pria_bridge_b", after
    // the id "b".
    home.onActivityResult(WebConstants.IntentRequest.BRIDGE_PHOTO_GALLERY, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(CacheManager.getWebCache().getCacheFile("__pria_take_a"))));
    assertEquals("got(\"b\", 1, " + JSONObject.quote("content://com.jalvedex.webcache/cache/__pria_bridge_b") + ")", script(webView));

    // A cancelled pick calls the page back without a picture.
    page(home).takePhoto("{\"id\":\"c\",\"callback\":\"got\",\"source\":1}");
    // The cancel arrives under TAKE_PHOTO_GALLERY's request code. The page gets 0 and null instead
    // of a URL.
    home.onActivityResult(WebConstants.IntentRequest.TAKE_PHOTO_GALLERY, Activity.RESULT_CANCELED, new Intent());
    assertEquals("got(\"c\", 0, null)", script(webView));
  }

  @Test
  public void dialogsAndViewsOtherPartsOpen() throws Exception {
    // The game's OpenUrlTask: a WebDialog whose page can close it.
    WebDialog dialog = new WebDialog(home);
    dialog.show();
    dialog.getController().openUrl("static_userinfo?uid=5");
    PPYWebView dialogView = dialog.getController().getWebView();
    assertEquals(HOST + "static_userinfo?uid=5", shadowOf(dialogView).getLastLoadedUrl());
    ((WebViewController.PageScript) shadowOf(dialogView).getJavascriptInterface("_papaya")).close();
    assertFalse(dialog.isShowing());
    assertTrue(AppHarness.idleUntil(() -> shadowOf(dialogView).wasDestroyCalled(), 1000));

    // The PayPal button's list: picking an item calls the page back.
    PPYWebView webView = home.getController().getWebView();
    CustomDialog list = new CustomDialog.Builder(home).create();
    new WebListDialogWrapper(list, webView,
        new JSONObject("{\"title\":\"Pay with\",\"items\":[\"PayPal\",\"Card\"],\"callback\":\"paid\"}")).getDialog().show();
    // Clicking index 1 ("Card") calls the page's callback with that index and dismisses the list.
    shadowOf(list.getListView()).performItemClick(1);
    assertEquals("paid(1)", script(webView));
    assertFalse(list.isShowing());

    // The game's user-info popup: the controller's content layout holds its page.
    WebViewController popup = new WebViewController(home, null);
    assertEquals(popup.getWebView(), popup.getContentLayout().getChildAt(0));

    // The quit dialog calls the page the game came from.
    Papaya.getWebGameBridge().callJS("joingametable(3, 5)");
    assertEquals("joingametable(3, 5)", script(webView));

    // The page's alert and loading go through PPYActivityManager's WebUIHelper.
    page(home).alert("Hi", "Saved", WebConstants.AlertIcon.Check);
    assertTrue(ShadowDialog.getLatestDialog().isShowing());
    page(home).showLoading();
    Dialog loading = ShadowDialog.getLatestDialog();
    assertTrue(loading.isShowing());
    page(home).hideLoading();
    assertFalse(loading.isShowing());

    // Quitting clears WebViewManager, destroying every page's web view.
    AppHarness.quit();
    // Both web views are destroyed: home's page and the popup's, which was never in a dialog.
    assertTrue(shadowOf(webView).wasDestroyCalled());
    assertTrue(shadowOf(popup.getWebView()).wasDestroyCalled());
  }

  @Test
  public void externalPageScriptCallsAnswer() throws Exception {
    Session session = Papaya.getSession();
    session.setPhone("alice@example.com");
    session.setPass("secret1".getBytes());
    // Login waits for the same connection state as the upload test. The next wait, up to 8
    // seconds, ensures the friend list that isFriend_ and listFriends_ read is loaded.
    AppHarness.idleUntil(() -> Papaya.papaya.con != null && Papaya.papaya.con.state() == 2, 5000);
    session.login();
    assertTrue(AppHarness.idleUntil(() -> session.getFriends().findByUserID(1002) != null, 8000));

    // A link out of the web host opens in ExternalWebActivity.
    String url = "https://shop.example/pay";
    PPYWebView page = home.getController().getWebView();
    // Returning true means the web view does not load the link itself; a started
    // ExternalWebActivity does, and started() picks out that intent.
    assertTrue(shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, url));
    ExternalWebActivity external = Robolectric.buildActivity(ExternalWebActivity.class,
        started(ExternalWebActivity.class)).setup().get();
    WebView webView = external.findViewById(RR.id("webview"));
    assertEquals(url, shadowOf(webView).getLastLoadedUrl());
    ExternalWebActivity.ScriptHook hook =
        (ExternalWebActivity.ScriptHook) shadowOf(webView).getJavascriptInterface("_papaya_script");

    // With the manifest's target, a page reaches only annotated methods.
    for (Method m : ExternalWebActivity.ScriptHook.class.getDeclaredMethods())
      if (Modifier.isPublic(m.getModifiers()))
        assertNotNull(m.getName(), m.getAnnotation(JavascriptInterface.class));
    // These values come from the server's account data: user 1001 is "Alice" and 1002 is "Bob".
    // User 1009 is not a friend, so the answer is 0.
    assertEquals(6, hook.model());
    assertEquals(1001, hook.userId());
    assertEquals("Alice", hook.userNickname());
    assertEquals(1, hook.isFriend_(1002));
    assertEquals(0, hook.isFriend_(1009));
    assertTrue(hook.listFriends_(0).matches(".*1002,\"Bob\".*"));
    hook.ga_track_page("/pay");
    // GATrackWrapper keeps its tracked entries in a private static list, read here through
    // reflection with get(null).
    Field tracked = GATrackWrapper.class.getDeclaredField("tracked");
    tracked.setAccessible(true);
    assertTrue(((List<?>) tracked.get(null)).contains("page:/pay"));

    // closeAndRedirect hands the page back to the WebActivity that opened it.
    hook.closeAndRedirect("static_more");
    assertTrue(external.isFinishing());
    // Robolectric does not hand the finished activity's result back to home, so the test passes
    // its result code and intent on by hand.
    home.onActivityResult(WebConstants.IntentRequest.EXTERNAL_URL, shadowOf(external).getResultCode(),
        shadowOf(external).getResultIntent());
    assertEquals(HOST + "static_more", loaded(home));
  }

  @Test
  public void externalPageLinksToOtherSitesLoseTheBridge() {
    ExternalWebActivity external = Robolectric.buildActivity(ExternalWebActivity.class,
        new Intent().putExtra("url", "https://shop.example/pay")).setup().get();
    WebView webView = external.findViewById(RR.id("webview"));
    WebViewClient client = shadowOf(webView).getWebViewClient();
    // A link to another site loads in the same web view and unregisters "_papaya_script", so that
    // page has no bridge.
    assertTrue(client.shouldOverrideUrlLoading(webView, "https://other.example/"));
    assertEquals("https://other.example/", shadowOf(webView).getLastLoadedUrl());
    assertNull(shadowOf(webView).getJavascriptInterface("_papaya_script"));
    // Back on the app's web host (a payment's return page), the bridge serves it again.
    client.shouldOverrideUrlLoading(webView, HOST + "amazon_callback");
    assertNotNull(shadowOf(webView).getJavascriptInterface("_papaya_script"));
  }
}
