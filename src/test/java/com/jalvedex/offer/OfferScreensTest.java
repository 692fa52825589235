/*
 * Drives the offer wall's activities under Robolectric with the OfferTesting helpers.
 * OfferApi.received records each request's parameters under the request's name, so tests can check
 * what was sent. Each test builds screens with buildActivity, follows the intent a click started,
 * and waits on background loads with AppHarness.idleUntil and a timeout. Paging progress is read
 * from pageState.pageIndex and offers.pageNumber, and OfferManager's reload marks tie an accepted
 * offer back to the lists. Icons go through ResourceManager's cache and its ImageTasks.
 */
package com.jalvedex.offer;

import static com.jalvedex.offer.OfferTesting.config;
import static com.jalvedex.offer.OfferTesting.find;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TabHost;
import android.widget.TextView;

import com.adknowledge.superrewards.SuperRewardsImpl;
import com.jalvedex.ads.OfferSDKWrapper;
import com.jalvedex.base.EntryActivity;
import com.jalvedex.offer.core.HttpTask;
import com.jalvedex.offer.core.ImageTask;
import com.jalvedex.offer.core.OfferManager;
import com.jalvedex.offer.core.RemoteImageView;
import com.jalvedex.offer.core.ResourceManager;
import com.jalvedex.standin.OfferApi;
import com.jalvedex.testing.AppHarness;
import com.jalvedex.testing.ShadowSdkSandboxAuthority;
import com.jalvedex.testing.ShadowTabChild;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/** The offer wall's screens: main tabs, app and status lists, offer detail, SR offer list, icons. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ShadowSdkSandboxAuthority.class, ShadowTabChild.class})
public class OfferScreensTest {
  // The Robolectric application, used as the context for intents, config and the clipboard.
  private final Application app = RuntimeEnvironment.getApplication();

  @Before
  public void setUp() {
    OfferTesting.reset();
    // reloadFlags is static and outlives a test, so without clearing it an accept in one test
    // would make the next test's list reload.
    OfferManager.reloadFlags.clear();
  }

  // Takes the first ListView found in the window's view tree.
  private static ListView list(Activity a) {
    return find(a.getWindow().getDecorView(), ListView.class).get(0);
  }

  // Matches a button by its exact label; contentEquals compares against the CharSequence from
  // getText. Fails the test if no button carries the text.
  private static Button button(Activity a, String text) {
    for (Button b : find(a.getWindow().getDecorView(), Button.class)) if (text.contentEquals(b.getText())) return b;
    throw new AssertionError("no button " + text);
  }

  /** Opens row pos of the list screen and builds the screen its click starts. */
  private <T extends Activity> T open(Activity from, int pos, Class<T> type) {
    ListView lv = list(from);
    // Clicks with a null view, passing pos as both position and id.
    lv.performItemClick(null, pos, pos);
    // The click must have started an activity of the expected class, and that intent is then used
    // to build and resume it.
    Intent next = shadowOf(from).getNextStartedActivity();
    assertEquals(type.getName(), next.getComponent().getClassName());
    return Robolectric.buildActivity(type, next).setup().get();
  }

  // The type extra picks which list the screen shows; the user ID goes as a string extra.
  private static Intent listIntent(int type) {
    return new Intent(RuntimeEnvironment.getApplication(), OfferListActivity.class).putExtra("type", type).putExtra("user_id", "1001");
  }

  /** Accepts the detail screen's offer and answers the url it opened. */
  private static String accept(OfferDetailActivity detail, String buttonText) {
    button(detail, buttonText).performClick();
    // peekNextStartedActivity leaves the intent in place so the next line can take it. The wait
    // covers an accept that opens its URL only after a background reply.
    AppHarness.idleUntil(() -> shadowOf(detail).peekNextStartedActivity() != null, 5000);
    Intent opened = shadowOf(detail).getNextStartedActivity();
    assertEquals(Intent.ACTION_VIEW, opened.getAction());
    return opened.getDataString();
  }

  @Test
  public void showOpensTheMainScreenWithItsThreeTabs() {
    EntryActivity entry = AppHarness.launch().get();
    // Waits for the "logon" request before the SDK wrapper is asked to show the wall.
    OfferTesting.awaitPage("logon");
    OfferSDKWrapper.show(entry);
    assertEquals(OfferMainActivity.class.getName(), shadowOf(entry).getNextStartedActivity().getComponent().getClassName());
    // The harness is shut down here; the rest of the test starts the offer wall alone through
    // OfferTesting.init.
    AppHarness.quit();

    OfferTesting.init(app, config("key-1", "en", false));
    Activity caller = Robolectric.buildActivity(Activity.class).setup().get();
    PPYOffers.show(caller, "1001");
    Intent shown = shadowOf(caller).getNextStartedActivity();
    assertEquals("1001", shown.getStringExtra("user_id"));
    ActivityController<OfferMainActivity> main = Robolectric.buildActivity(OfferMainActivity.class, shown).setup();
    TabHost tabs = main.get().getTabHost();
    List<String> labels = new ArrayList<String>();
    // Specs are looked up by tag, so the order of the tabs themselves is not checked.
    for (String tag : List.of("tab1", "sr_tab", "tab4")) labels.add(shadowOf(shadowOf(tabs).getSpecByTag(tag)).getIndicatorLabel());
    assertEquals(List.of("Apps", "Offers", "Status"), labels);
    assertTrue(AppHarness.idleUntil(() -> "New offers are waiting for you".equals(ShadowToast.getTextOfLatestToast()), 5000));

    // The app tab lists its first page with a "more" row, and the next page on that row's click.
    OfferListActivity apps = Robolectric.buildActivity(OfferListActivity.class, tab(tabs, "tab1")).setup().get();
    // pageIndex 0 means the first page has arrived.
    assertTrue(AppHarness.idleUntil(() -> apps.pageState.pageIndex == 0, 5000));
    assertEquals("Install and open an app to earn Coins", find(apps.getWindow().getDecorView(), TextView.class).get(0).getText().toString());
    ListView lv = list(apps);
    // Positions 0 to 2 hold offers and position 3 holds the more row.
    assertEquals(4, lv.getAdapter().getCount());
    assertEquals("More...", ((TextView) lv.getAdapter().getView(3, null, lv)).getText().toString());
    RemoteImageView icon = find(lv.getAdapter().getView(0, null, lv), RemoteImageView.class).get(0);
    // The row's icon loads in the background, so the test waits for its drawable.
    assertTrue(AppHarness.idleUntil(() -> icon.getDrawable() != null, 5000));
    lv.performItemClick(null, 3, 3);
    assertTrue(AppHarness.idleUntil(() -> apps.pageState.pageIndex == 1, 5000));
    // After paging the count is still 4, but position 3 now holds an offer row rather than the
    // more row.
    assertEquals(4, lv.getAdapter().getCount());
    assertEquals("Run Log", find(lv.getAdapter().getView(3, null, lv), TextView.class).get(0).getText().toString());

    // The offer tab hands over to SuperRewards; the status tab lists the user's offers.
    tabs.setCurrentTabByTag("sr_tab");
    // Switching to the offer tab records the SR app call together with the user ID.
    assertTrue(SuperRewardsImpl.recorded.contains("sr-app:[1001]"));
    OfferListActivity status = Robolectric.buildActivity(OfferListActivity.class, tab(tabs, "tab4")).setup().get();
    assertTrue(AppHarness.idleUntil(() -> status.pageState.pageIndex == 0, 5000));
    List<TextView> row = find(list(status).getAdapter().getView(0, null, list(status)), TextView.class);
    assertEquals("Gift Shop", row.get(0).getText().toString());
    assertEquals("Completed", row.get(2).getText().toString());
    // Tears down the main screen through pause, stop and destroy.
    main.pause().stop().destroy();
  }

  /** The intent a tab starts its content with. */
  private static Intent tab(TabHost tabs, String tag) {
    // Reads the content intent of the tab with this tag, so its screen can be built on its own.
    return shadowOf(shadowOf(tabs).getSpecByTag(tag)).getContentAsIntent();
  }

  @Test
  public void acceptOpensTheReturnedUrlAndMarksTheListsForReload() {
    OfferTesting.init(app, config("key-1", "en", false));
    ActivityController<OfferListActivity> c = Robolectric.buildActivity(OfferListActivity.class, listIntent(0)).setup();
    assertTrue(AppHarness.idleUntil(() -> c.get().pageState.pageIndex == 0, 5000));
    OfferDetailActivity detail = open(c.get(), 0, OfferDetailActivity.class);
    assertEquals("market://details?id=com.example.wordduel", accept(detail, "Open in Market"));
    Map<String, String> sent = OfferApi.received.get("accept_encrypted");
    assertEquals("app-1", sent.get("offer_key"));
    assertEquals("1001", sent.get("user_id"));
    // One accept marks both list 0 and list 2 for reload, and the accept button is hidden
    // afterwards.
    assertTrue(OfferManager.needsReload(0) && OfferManager.needsReload(2));
    assertEquals(View.GONE, button(detail, "Open in Market").getVisibility());

    // Back on the list, it reloads from the first page.
    OfferApi.received.remove("list");
    // Pausing and resuming makes the marked list reload. The request asks for page 0, and the mark
    // is cleared once the page lands.
    c.pause().resume();
    OfferTesting.awaitPage("list");
    assertEquals("0", OfferApi.received.get("list").get("page"));
    assertTrue(AppHarness.idleUntil(() -> !OfferManager.needsReload(0) && c.get().pageState.pageIndex == 0, 5000));
  }

  @Test
  public void giftCardCodeIsCopied() {
    OfferTesting.init(app, config("key-1", "en", false));
    // List type 2 opens, at row 0, an offer whose detail screen shows the gift card toast when it
    // opens.
    ActivityController<OfferListActivity> c = Robolectric.buildActivity(OfferListActivity.class, listIntent(2)).setup();
    assertTrue(AppHarness.idleUntil(() -> c.get().pageState.pageIndex == 0, 5000));
    OfferDetailActivity detail = open(c.get(), 0, OfferDetailActivity.class);
    assertEquals("You have been awarded a gift card!", ShadowToast.getTextOfLatestToast());
    button(detail, "Copy").performClick();
    ClipboardManager clipboard = (ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE);
    assertEquals("GIFT-7Q2K-19", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
    assertEquals("Gift card code copied", ShadowToast.getTextOfLatestToast());
  }

  @Test
  public void srOfferListLoadsItsConfigThenItsFeed() {
    OfferTesting.init(app, config("key-1", "en", false));
    Intent intent = new Intent(app, SROfferListActivity.class).putExtra("user_id", "1001");
    SROfferListActivity sr = Robolectric.buildActivity(SROfferListActivity.class, intent).setup().get();
    // pageNumber reaches 0 only after the config reply and then the first feed page have both come
    // back.
    assertTrue(AppHarness.idleUntil(() -> sr.offers.pageNumber == 0, 5000));
    assertEquals("1001", OfferApi.received.get("sr_config").get("user_id"));
    Map<String, String> feed = OfferApi.received.get("sr_feed");
    assertEquals("sr-key_emulator_1001", feed.get("uid"));
    assertEquals("0", feed.get("page"));
    assertEquals("Finish an offer to earn Points", sr.summaryView.getText().toString());
    // The namespaced feed parses; the dropped offer (payout 1, no price) leaves nothing behind.
    assertEquals(3, sr.adapter.getCount());
    List<TextView> magazine = find(sr.adapter.getView(1, null, list(sr)), TextView.class);
    assertEquals("Magazine", magazine.get(0).getText().toString());
    assertEquals("Subscribe to a magazine.", magazine.get(1).getText().toString());
    // Clicking position 2 asks for the next page; the count stays at 3 afterwards.
    list(sr).performItemClick(null, 2, 2);
    assertTrue(AppHarness.idleUntil(() -> sr.offers.pageNumber == 1, 5000));
    assertEquals(3, sr.adapter.getCount());

    // Accepting a price point sends its points and opens the offer url with its amount.
    OfferDetailActivity detail = open(sr, 1, OfferDetailActivity.class);
    // Selecting spinner item 1 picks the second price point, which the test expects to carry
    // payout 600 and amount 4.99.
    find(detail.getWindow().getDecorView(), Spinner.class).get(0).setSelection(1);
    String url = accept(detail, "Open");
    assertEquals("http://sdkhost.example/a/sr_go?o=sr-3&amount=4.99", url);
    Map<String, String> sent = OfferApi.received.get("sr_accept");
    assertEquals("sr-3", sent.get("sr_oid"));
    assertEquals("600", sent.get("sr_payout"));
    // The accept request carries the same URL the detail screen opened.
    assertEquals(url, sent.get("sr_url"));
    // An SR accept marks list 3 for reload.
    assertTrue(OfferManager.needsReload(3));
  }

  @Test
  public void srMenuBeforeTheConfigArrives() {
    Intent intent = new Intent(app, SROfferListActivity.class).putExtra("user_id", "1001");
    // Only create runs and OfferTesting.init is skipped, so the menu is prepared before any config
    // exists. It must still return true.
    SROfferListActivity sr = Robolectric.buildActivity(SROfferListActivity.class, intent).create().get();
    assertTrue(sr.onPrepareOptionsMenu(new RoboMenu(sr)));
  }

  @Test
  public void anIconCachedTwiceCountsOnce() {
    String a = "http://sdkhost.example/a/offer/icon?c=1", b = "http://sdkhost.example/a/offer/icon?c=2";
    // Two loads of one url both finish; then a second icon still fits beside it.
    for (String url : List.of(a, a, b)) ResourceManager.getInstance().cacheBitmap(url, Bitmap.createBitmap(150, 150, Bitmap.Config.ARGB_8888));
    // A null from loadImage means a is served from the cache, so adding b did not push a out even
    // though a was cached twice.
    assertNull(ResourceManager.getInstance().loadImage((task, result) -> {}, a));
  }

  @Test
  public void iconsLoadThreeAtATime() {
    List<Object> loaded = new ArrayList<Object>();
    HttpTask.Listener listener = (task, result) -> loaded.add(result);
    List<ImageTask> tasks = new ArrayList<ImageTask>();
    // Five distinct URLs, none of them cached, each get a task.
    for (int i = 0; i < 5; i++) tasks.add(ResourceManager.getInstance().loadImage(listener, "http://sdkhost.example/a/offer/icon?c=20406" + i));
    // Only three tasks run at once: task 2 is running while task 3 waits.
    assertEquals(AsyncTask.Status.RUNNING, tasks.get(2).getStatus());
    assertEquals(AsyncTask.Status.PENDING, tasks.get(3).getStatus());
    // A task cancelled while pending (a recycled row's icon) is skipped; the others still load.
    tasks.get(3).cancel(true);
    assertTrue(AppHarness.idleUntil(() -> loaded.size() == 4 && tasks.get(4).getStatus() == AsyncTask.Status.FINISHED, 5000));
    assertEquals(4, ((Bitmap) loaded.get(3)).getWidth());
    // A cached icon is handed over at once.
    assertNull(ResourceManager.getInstance().loadImage(listener, "http://sdkhost.example/a/offer/icon?c=204060"));
    assertEquals(5, loaded.size());
  }
}
