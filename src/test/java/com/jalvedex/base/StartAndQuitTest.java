/*
 * Drives the app's entry, exit and restart. Launch builds a five-tab bar with the home web page as
 * the current child; back on the root opens an exit overlay; its Yes button quits PapayaThread,
 * finishing the activities and saving the session. Quit completes asynchronously, so each check
 * waits for Papaya.papaya to become null. The menu test compares a tab child's options menu with
 * that of a standalone WebActivity and follows the intent each item starts.
 */
package com.jalvedex.base;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;

import com.jalvedex.Papaya;
import com.jalvedex.testing.AppHarness;
import com.jalvedex.testing.ShadowSdkSandboxAuthority;
import com.jalvedex.testing.ShadowTabChild;
import com.jalvedex.testing.ShadowTabGroup;
import com.jalvedex.utils.util;
import com.jalvedex.view.OverlayCustomDialog;
import com.jalvedex.view.TabBar;
import com.jalvedex.view.TabBarContentView;
import com.jalvedex.web.WebActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Vector;

/** The start, exit and quit, and TitleActivity's menu. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ShadowSdkSandboxAuthority.class, ShadowTabChild.class, ShadowTabGroup.class})
public class StartAndQuitTest {
  @After
  public void tearDown() {
    AppHarness.quit();
  }

  /** Alice's login, in this test's app (until launch Papaya may hold an older one). */
  public static void storeLogin() throws IOException {
    // A dumped vector of the account and the password as UTF-8 bytes: the record the start reads
    // from RMS_LOGIN to log in.
    Vector<Object> login = new Vector<>(Arrays.asList("alice@example.com", "secret1".getBytes(StandardCharsets.UTF_8)));
    try (OutputStream out = RuntimeEnvironment.getApplication().openFileOutput(PapayaThread.RMS_LOGIN, 0)) {
      out.write(util.dumps(login));
    }
  }

  @Test
  public void startShowsFiveTabsAndHomeChild() {
    // The server has to exist before launch, which connects to it during the start.
    AppHarness.server();
    EntryActivity entry = AppHarness.launch().get();
    assertTrue(Papaya.isInitialized() && Papaya.papaya.isAlive());
    // The content view's first child is the screen layout, and that layout's first child is the
    // TabBar.
    ViewGroup content = (ViewGroup) ((ViewGroup) entry.findViewById(android.R.id.content)).getChildAt(0);
    TabBarContentView tabs = ((TabBar) content.getChildAt(0)).getTabsView();
    assertEquals(5, tabs.getTabCount());
    assertEquals("Friends", tabs.getTabItem(4).getTextView().getText().toString());
    // The Friends tab, at index 4, starts with its badge gone because nothing has set a count.
    assertEquals(View.GONE, tabs.getTabItem(4).getBadgeView().getVisibility());
    assertTrue(tabs.getTabItem(0).isSelected());
    Activity child = entry.getLocalActivityManager().getCurrentActivity();
    assertTrue(child instanceof WebActivity);
    assertEquals("static_home", child.getIntent().getStringExtra("init_url"));
  }

  @Test
  public void backOnLastRootAsksToExitAndYesQuits() throws Exception {
    AppHarness.server();
    storeLogin();
    EntryActivity entry = AppHarness.launch().get();
    Activity child = entry.getLocalActivityManager().getCurrentActivity();
    // Waiting for login matters: the quit below must save a logged-in session to papayacontact1.
    assertTrue(AppHarness.idleUntil(() -> Papaya.getSession().isLoggedIn(), 10000));

    // onKeyDown returning true shows the activity consumed back instead of finishing.
    assertTrue(entry.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
    ShadowWindowManagerImpl wm = Shadow.extract(Papaya.getApplicationContext().getSystemService(Context.WINDOW_SERVICE));
    // The exit overlay is the most recently added window view.
    OverlayCustomDialog exit = (OverlayCustomDialog) wm.getViews().get(wm.getViews().size() - 1);
    assertEquals("Do you want to exit?", exit.getMessageView().getText().toString());
    assertEquals("Warning", exit.getTitleView().getText().toString());

    // Kept to prove that the initialize after this quit creates a new thread.
    PapayaThread oldThread = Papaya.papaya;
    exit.getButton(DialogInterface.BUTTON1).performClick();
    // Yes only starts the quit; Papaya.papaya becomes null once it completes.
    assertTrue(AppHarness.idleUntil(() -> Papaya.papaya == null, 5000));
    assertFalse(Papaya.isInitialized());
    assertNull(exit.getParent());
    assertTrue(entry.isFinishing());
    assertTrue(child.isFinishing());
    assertTrue(util.exist("papayacontact1")); // the session was saved
    assertFalse(Papaya.getSession().isLoggedIn());

    // An initialize after the quit has completed builds a fresh thread, which logs in again with
    // the stored login.
    Papaya.initialize(RuntimeEnvironment.getApplication());
    assertNotSame(oldThread, Papaya.papaya);
    assertTrue(AppHarness.idleUntil(() -> Papaya.getSession().isLoggedIn(), 10000)); // logs in again

    PapayaThread thread = Papaya.papaya;
    Papaya.quit(); // a start before the teardown runs does nothing; the next one initializes again
    Papaya.initialize(RuntimeEnvironment.getApplication());
    assertSame(thread, Papaya.papaya);
    // The no-op initialize does not cancel the pending quit, which still clears Papaya.papaya.
    assertTrue(AppHarness.idleUntil(() -> Papaya.papaya == null, 5000));
    assertFalse(Papaya.isInitialized());
    // Waits up to 5 s for the old thread to end so it does not run on into the next test.
    thread.join(5000);
  }

  @Test
  public void menuItemsOpenTheirPages() {
    AppHarness.server();
    EntryActivity entry = AppHarness.launch().get();
    Activity tabChild = entry.getLocalActivityManager().getCurrentActivity();
    RoboMenu menu = new RoboMenu(tabChild);
    tabChild.onPrepareOptionsMenu(menu);
    assertEquals(2, menu.size()); // no Home in a tab

    // A WebActivity started on its own, outside the tab host, gets three items, Home among them.
    WebActivity web = Robolectric.buildActivity(WebActivity.class, new Intent().putExtra("init_url", "static_x")).setup().get();
    menu = new RoboMenu(web);
    web.onPrepareOptionsMenu(menu);
    assertEquals(3, menu.size());
    assertEquals("More", menu.findItem(Menu.FIRST).getTitle().toString());
    ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
    // Cleared so that each getNextStartedActivity below returns the intent of the menu item just
    // picked.
    app.clearNextStartedActivities();

    web.onMenuItemSelected(0, menu.findItem(Menu.FIRST));
    Intent more = app.getNextStartedActivity();
    assertEquals(WebActivity.class.getName(), more.getComponent().getClassName());
    assertEquals("static_more", more.getStringExtra("init_url"));

    // Menu.FIRST + 2 is the get-papayas page, also opened as a new WebActivity.
    web.onMenuItemSelected(0, menu.findItem(Menu.FIRST + 2));
    assertEquals("static_getpapayas", app.getNextStartedActivity().getStringExtra("init_url"));

    // Home does not simply start an entry page: it restarts EntryActivity on the home tab and
    // finishes both this page and the existing entry.
    web.onMenuItemSelected(0, menu.findItem(Menu.FIRST + 1));
    Intent home = app.getNextStartedActivity();
    assertEquals(EntryActivity.class.getName(), home.getComponent().getClassName());
    assertEquals("home", home.getStringExtra("active_tab"));
    assertEquals("static_home", home.getStringExtra("active_tab_url"));
    assertTrue(web.isFinishing());
    assertTrue(entry.isFinishing());
  }
}
