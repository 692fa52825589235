/*
 * Runs one Robolectric test on the launched app: it checks string and drawable lookups and what
 * they give for missing names, that bitmaps are cached, that sharing goes through a chooser, and
 * where openPRIALink sends friends, chat, page and tab links. Started activities are read back one
 * at a time from the shadow application's queue, so each call that starts something is followed by
 * exactly one read, in the same order.
 */
package com.jalvedex;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;

import com.jalvedex.base.EntryActivity;
import com.jalvedex.chat.ChatActivity;
import com.jalvedex.chat.FriendsActivity;
import com.jalvedex.testing.AppHarness;
import com.jalvedex.testing.ShadowSdkSandboxAuthority;
import com.jalvedex.testing.ShadowTabChild;
import com.jalvedex.web.WebActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowApplication;

/** Resources and sharing, and the openPRIALink routes. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ShadowSdkSandboxAuthority.class, ShadowTabChild.class})
public class PapayaTest {
  // JUnit runs this after each test, failing or not, so the app the harness launched is always
  // quit.
  @After
  public void tearDown() {
    AppHarness.quit();
  }

  private static ShadowApplication app() {
    return shadowOf(RuntimeEnvironment.getApplication());
  }

  // Pops the next started intent and gives its class name; if nothing was started,
  // getNextStartedActivity returns null and the call throws, failing the test.
  private static String next() {
    return app().getNextStartedActivity().getComponent().getClassName();
  }

  @Test
  public void resourcesShareAndLinks() {
    AppHarness.server();
    EntryActivity entry = AppHarness.launch().get();
    assertEquals("Home", Papaya.getString("tab_home"));
    // A name with no string resource comes back as an empty string rather than null.
    assertEquals("", Papaya.getString("no_such_string"));

    assertTrue(Papaya.getDrawable("icons_home") instanceof BitmapDrawable);
    // A name with no drawable gives a red ColorDrawable in its place.
    assertEquals(Color.RED, ((ColorDrawable) Papaya.getDrawable("no_such_drawable")).getColor());

    BitmapDrawable avatar = Papaya.getBitmapDrawable("avatar_unknown");
    assertEquals(48, avatar.getBitmap().getWidth());
    // Asking again returns the very same Bitmap object, so the first decode is kept and reused.
    assertSame(avatar.getBitmap(), Papaya.getBitmapDrawable("avatar_unknown").getBitmap()); // cached
    BitmapDrawable none = Papaya.getBitmapDrawable("no_such_bitmap");
    // A name with no bitmap gives a one-pixel placeholder, and that placeholder is cached like a
    // real one.
    assertEquals(1, none.getBitmap().getWidth());
    assertSame(none.getBitmap(), Papaya.getBitmapDrawable("no_such_bitmap").getBitmap());

    // Drops the intents queued by the launch, so the reads below see only what sharing starts.
    app().clearNextStartedActivities();
    Papaya.shareToFriend(entry, "");
    // Empty text starts no activity at all.
    assertNull(app().getNextStartedActivity());
    Papaya.shareToFriend(entry, "Play with me");
    Intent chooser = app().getNextStartedActivity();
    // The started intent is a chooser; the share intent sits inside it as EXTRA_INTENT and carries
    // the text as EXTRA_TEXT.
    assertEquals("Play with me", ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT));


    PPYActivityManager.openPRIALink(entry, "friends://");
    assertEquals(FriendsActivity.class.getName(), next());
    PPYActivityManager.openPRIALink(entry, "chat://");
    assertEquals(ChatActivity.class.getName(), next());
    PPYActivityManager.openPRIALink(entry, "static_news", null, true, "newtask, cleartop");
    Intent page = app().getNextStartedActivity();
    assertEquals(WebActivity.class.getName(), page.getComponent().getClassName());
    // The page name reaches WebActivity as init_url exactly as given, not resolved to a full URL.
    assertEquals("static_news", page.getStringExtra("init_url"));
    assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK, page.getFlags()); // " cleartop" is not a mode

    // a tab name switches the tab bar of the given EntryActivity
    PPYActivityManager.openPRIALink(entry, null, "circle");
    // The tab name "circle" is expected to select the local activity with id "papaya1".
    assertEquals("papaya1", entry.getLocalActivityManager().getCurrentId());
    PPYActivityManager.openPRIALink(entry, "static_x", "no_such_tab");
    assertEquals("papaya1", entry.getLocalActivityManager().getCurrentId());
    // An unknown tab name keeps the current tab and starts nothing, even with a page given.
    assertNull(app().getNextStartedActivity());

    // elsewhere it starts EntryActivity on that tab
    PPYActivityManager.openPRIALink(RuntimeEnvironment.getApplication(), "static_top", "games");
    // Called with the application rather than an EntryActivity, so the tab name and page go as
    // extras to a new EntryActivity.
    Intent tab = app().getNextStartedActivity();
    assertEquals(EntryActivity.class.getName(), tab.getComponent().getClassName());
    assertEquals("games", tab.getStringExtra("active_tab"));
    assertEquals("static_top", tab.getStringExtra("active_tab_url"));
  }
}
