/*
 * Robolectric tests of the game engine hosted by a CanvasActivity. Each test starts with the app
 * signed in and connected to the test server and a score game open. It then drives the engine's
 * dialogs, labels, HTTP requests, notifications, timers, downloads, sounds and animation. Script
 * callbacks are ObjNative lambdas that append their argument arrays to a shared list, so
 * assertions check callback order and content. Commands the app sent are checked through the
 * server's request log, and helpers find views by exact text in dialogs and window overlays.
 */
package com.jalvedex.game;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.os.Vibrator;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.webkit.WebView;
import android.view.animation.AnimationSet;
import android.widget.AbsoluteLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.jalvedex.CacheManager;
import com.jalvedex.Papaya;
import com.jalvedex.base.PapayaThread;
import com.jalvedex.SoundManager;
import com.jalvedex.base.EntryActivity;
import com.jalvedex.standin.StandInServer;
import com.jalvedex.testing.AppHarness;
import com.jalvedex.testing.ShadowSdkSandboxAuthority;
import com.jalvedex.testing.ShadowTabChild;
import com.jalvedex.utils.LangUtils;
import com.jalvedex.utils.util;
import com.jalvedex.view.GameDownloadView;
import com.jalvedex.view.WebDialog;
import com.jalvedex.web.PPYWebView;
import com.jalvedex.web.WebConstants;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowWindowManagerImpl;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.OutputStream;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;

/** The game canvas, through a CanvasActivity on the running app and the stand-in server. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ShadowSdkSandboxAuthority.class, ShadowTabChild.class})
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class GameEngineTest {
  // Base address the test server answers; engine HTTP and download requests are built on it.
  private static final String WEB = "http://sdkhost.example/a/";
  private StandInServer server;
  private CanvasActivity canvas;
  private GameEngine engine;
  // Synchronized because callbacks can arrive on the network thread, as the timer test shows,
  // while assertions read from the test thread.
  private final List<Object[]> calls = Collections.synchronizedList(new ArrayList<Object[]>());
  // Shared callback that stores each invocation's argument array in calls.
  private final ObjNative record = args -> calls.add(args);

  /** Alice signed in, then a score game (attribute 2) in room 5 opened. */
  @Before
  public void start() throws Exception {
    server = AppHarness.server();
    server.clearRequests();
    Application app = RuntimeEnvironment.getApplication();
    // Stores a serialized vector of account and password bytes in the saved-login file before
    // launch. Start-up can therefore sign in without any UI, and cmd 82 is then expected in the
    // log.
    try (OutputStream out = app.openFileOutput(PapayaThread.RMS_LOGIN, 0)) {
      out.write(util.dumps(new Vector<Object>(Arrays.asList("alice@example.com", "secret1".getBytes("UTF-8")))));
    }
    AppHarness.launch();
    assertTrue(sent("cmd 82"));
    // Robolectric's default network has no type name, which the reconnect overlay reads
    shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
    canvas = open(false, false, 2);
    // Clears the log after the canvas opened, so tests see only the commands they cause.
    server.clearRequests();
  }

  @After
  public void quit() {
    AppHarness.quit();
  }

  // setup() runs the activity through its whole start-up lifecycle. The helper then waits up to 5
  // s for the connection to report state 2 before returning.
  private CanvasActivity open(boolean offline, boolean persistent, int attribute) {
    Intent i = new Intent(RuntimeEnvironment.getApplication(), CanvasActivity.class).putExtra("gameid", 9)
        .putExtra("room", 5).putExtra("gameattribute", attribute).putExtra("offline", offline).putExtra("persistent", persistent);
    CanvasActivity a = Robolectric.buildActivity(CanvasActivity.class, i).setup().get();
    engine = a.engine;
    assertTrue(AppHarness.idleUntil(() -> Papaya.papaya.con != null && Papaya.papaya.con.state() == 2, 5000));
    return a;
  }

  // Polls until the callback list holds at least n entries, giving up after 5 s.
  private boolean waitFor(int n) {
    return AppHarness.idleUntil(() -> calls.size() >= n, 5000);
  }

  // Depth-first search for the first TextView whose text equals the given text exactly; returns
  // null when none matches.
  private static TextView find(View v, String text) {
    if (v instanceof TextView && text.equals(((TextView) v).getText().toString())) return (TextView) v;
    if (v instanceof ViewGroup)
      for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
        TextView t = find(((ViewGroup) v).getChildAt(i), text);
        if (t != null) return t;
      }
    return null;
  }

  // Waits up to 2 s for a dialog to appear. If no view in the latest dialog has the text, find
  // returns null and the click throws NullPointerException.
  private static void click(String text) {
    AppHarness.idleUntil(() -> ShadowDialog.getLatestDialog() != null, 2000);
    find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), text).performClick();
    AppHarness.idleUntil(() -> true, 0);
  }

  // Depth-first search that returns the first last-loaded URL of a WebView, descending into nested
  // groups.
  private static String loadedUrl(ViewGroup g) {
    for (int i = 0; i < g.getChildCount(); i++) {
      View v = g.getChildAt(i);
      String url = v instanceof WebView ? shadowOf((WebView) v).getLastLoadedUrl() : v instanceof ViewGroup ? loadedUrl((ViewGroup) v) : null;
      if (url != null) return url;
    }
    return null;
  }

  // Polls the request log for up to 10 s.
  private boolean sent(String cmd) {
    return AppHarness.idleUntil(() -> server.requests().contains(cmd), 10000);
  }

  @Test
  public void alertButtonsAndOptionCallbacks() {
    engine.register("alertClicked", record);
    // The message carries a callback id of 7, the text, a number, then the button labels. "No" is
    // the second label, so the callback receives id 7, index 1 and "No".
    engine.showAlert(new Vector<Object>(Arrays.asList(7, "Play again?", 0, "Yes", "No", "Later")));
    click("No");
    assertArrayEquals(new Object[] {7, 1, "No"}, calls.get(0));

    List<Object[]> yes = new ArrayList<Object[]>();
    // Each option label is followed by its own callback. Tapping Blue calls only Blue's callback,
    // so calls still holds just the earlier entry.
    engine.showOptionAlert(new Vector<Object>(Arrays.asList(8, "Pick", 0, "Red", record, "Blue", (ObjNative) yes::add)));
    click("Blue");
    assertArrayEquals(new Object[] {8, 1, "Blue"}, yes.get(0));
    assertEquals(1, calls.size());
  }

  @Test
  public void quitKeepsBestScoreOrLeavesTable() {
    engine.register("quitGameCallback", record);
    engine.showQuitDialog(120, new Vector<Object>());
    click(Papaya.getString("base_yes"));
    engine.showQuitDialog(80, new Vector<Object>());
    click(Papaya.getString("base_yes"));
    assertTrue(sent("cmd 68"));
    // A condition that never holds turns this into a fixed 300 ms wait.
    AppHarness.idleUntil(() -> false, 300);
    // Quitting with 120 and then with 80 leaves 120 as the best score; each quit also reached the
    // callback.
    assertEquals(120, canvas.getSharedPreferences("ppy_game_9_0", 0).getInt("bestscore", 0));
    assertEquals(2, calls.size());

    // A table game leaves its table, and the page it was started from is told.
    PPYWebView page = new PPYWebView(canvas);
    Papaya.getWebGameBridge().setWebView(page);
    // Switches to attribute 4, for which quitting leaves the table instead of sending the score.
    engine.gameattribute = 4;
    engine.showQuitDialog(0, new Vector<Object>(Arrays.asList(3)));
    click(Papaya.getString("base_yes"));
    assertTrue(sent("cmd 35"));
    // The page set on the web-game bridge receives the script call with the room values.
    assertEquals("joingametable(5, 5)", shadowOf(page).getLastEvaluatedJavascript());
    assertEquals(3, calls.size());
  }

  @Test
  public void quitConfirmedAfterTheCanvasClosed() {
    engine.showQuitDialog(120, new Vector<Object>());
    Papaya.papaya.engine = null; // as CanvasActivity.onDestroy does while the dialog is open
    click(Papaya.getString("base_yes"));
    // The score is still sent after the engine reference was cleared.
    assertTrue(sent("cmd 68"));
  }

  @Test
  public void offlinePersistentGameOnConnectionLoss() {
    canvas.finish();
    canvas = open(true, true, 2);
    // Lost 5 s after connecting: the thread reconnects, logs in, and the persistent game rejoins.
    Papaya.papaya.con.connected_time -= 5000;
    server.dropClients();
    assertTrue(sent("cmd 56"));
    // The persistent game's canvas stays open across the reconnect.
    assertFalse(canvas.isFinishing());

    // Lost again at once: an offline game plays on until it quits, which finishes it and asks to reconnect.
    server.dropClients();
    // Waits until the connection has left state 2, so the quit happens while offline.
    assertTrue(AppHarness.idleUntil(() -> Papaya.papaya.con.state() != 2, 5000));
    engine.showQuitDialog(50, new Vector<Object>());
    click(Papaya.getString("base_yes"));
    // Advances the main looper 500 ms so the finish and the overlay can take place.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
    assertTrue(canvas.isFinishing());
    // No score command is sent while offline.
    assertFalse(server.requests().contains("cmd 68"));
    assertTrue(overlayShows(Papaya.getString("base_tryconnect")));
  }

  // Looks through every view added to the window manager. Only views still attached to a parent
  // count, so overlays that were removed do not match.
  private static boolean overlayShows(String message) {
    Object wm = Papaya.getApplicationContext().getSystemService(Context.WINDOW_SERVICE);
    for (View v : ((ShadowWindowManagerImpl) Shadow.extract(wm)).getViews())
      if (v.getParent() != null && find(v, message) != null) return true;
    return false;
  }

  @Test
  public void connectionLossFinishesAnOnlineGame() {
    // This canvas was opened with offline false, and it finishes when the connection drops.
    server.dropClients();
    assertTrue(AppHarness.idleUntil(() -> canvas.isFinishing(), 5000));
  }

  @Test
  public void nameLabelsUserInfoUrlMenuAndFinish() {
    engine.names = new String[] {"Al", "Bartholomew the Magnificent of Somewhere"};
    engine.createNameLabel(new Object[] {0, 10, 20, 14, 0xff336699});
    // The trailing values include the width limit, 80, which the shortened text must fit, as
    // checked below.
    engine.createNameLabel(new Object[] {1, 10, 60, 14, 0xff336699, 0, 80, 30});
    AppHarness.idleUntil(() -> engine.nameLabels.size() == 2, 2000);
    assertEquals("Al", engine.nameLabels.get(0).getText().toString());
    String shortened = engine.nameLabels.get(1).getText().toString();
    // Ends with an ellipsis and keeps at least two characters of the name.
    assertTrue(shortened, shortened.endsWith("...") && shortened.length() > 4);
    // Measures with the label's font size of 14, so the width check uses the same size as the
    // label.
    engine.canvasFont.setTextSize(14);
    assertTrue(engine.papaya.fontstringWidth(shortened) <= 80);
    TextView label = engine.nameLabels.get(1);
    engine.removeNameLabel(1);
    AppHarness.idleUntil(() -> engine.nameLabels.size() == 1, 2000);
    // The removed label is detached from its parent, not just hidden.
    assertNull(label.getParent());

    engine.ids = new Object[] {1002};
    int before = engine.getChildCount();
    engine.showUserInfo(0);
    AppHarness.idleUntil(() -> engine.getChildCount() == before + 1, 2000);
    ViewGroup popup = (ViewGroup) engine.getChildAt(before);
    // Index 0 maps through ids to uid 1002 in the user-info page address.
    assertTrue(loadedUrl(popup).endsWith("static_userinfo?uid=1002"));
    find(popup, Papaya.getString("close")).performClick();
    // The popup's close button removes it from the engine.
    assertEquals(before, engine.getChildCount());

    engine.openUrl(WEB + "static_help");
    assertTrue(AppHarness.idleUntil(() -> ShadowDialog.getLatestDialog() instanceof WebDialog, 2000));
    Dialog web = ShadowDialog.getLatestDialog();
    assertTrue(web.isShowing());
    assertEquals(WEB + "static_help", loadedUrl((ViewGroup) web.getWindow().getDecorView()));

    engine.menuItems = new String[] {"Restart"};
    engine.register("menuClicked", record);
    engine.openOptionsMenu();
    AppHarness.idleUntil(() -> true, 0);
    assertEquals("Restart", shadowOf(canvas).getOptionsMenu().getItem(0).getTitle().toString());
    shadowOf(canvas).clickMenuItem(0);
    // The menu callback receives the item index and its title.
    assertArrayEquals(new Object[] {0, "Restart"}, calls.get(0));
    engine.closeOptionsMenu();

    engine.setTimer(60000, 0, record, null);
    engine.finishGame();
    assertTrue(AppHarness.idleUntil(() -> canvas.isFinishing(), 2000));
    assertEquals(7L, engine.next_timer(7L));
  }

  @Test
  public void scriptHttpGetPostAndCancel() {
    // The callback receives the request id, a status of 1 on success and the parsed map. Strings
    // in the map come as UTF-8 data, and null values are kept under their keys.
    engine.httpGet(WEB + "game_data", true, record);
    assertTrue(waitFor(1));
    Object[] got = calls.get(0);
    assertEquals(1, got[1]);
    Map<?, ?> data = (Map<?, ?>) got[2];
    assertEquals("Chess", LangUtils.utf8_decode(data.get("name")));
    assertEquals(3, data.get("level"));
    assertEquals(1, data.get("ok"));
    assertTrue(data.containsKey("none") && data.get("none") == null);
    assertEquals(Arrays.asList(1, 2), data.get("tables"));

    Map<String, Object> form = new HashMap<String, Object>();
    form.put("move", "e4");
    // With false the body comes back as raw bytes. The extra value "p" is passed back as the
    // fourth callback argument.
    engine.httpPost(WEB + "game_echo", false, record, "p", 0, form);
    assertTrue(waitFor(2));
    assertEquals("{\"move\":\"e4\"}", new String((byte[]) calls.get(1)[2]));
    assertEquals("p", calls.get(1)[3]);

    // A failed request calls back once with status 0; a cancelled one never.
    int failed = engine.httpGet("http://nohost.example/a/game_data", true, record);
    assertTrue(waitFor(3));
    // A failure calls back with status 0 and null data. Cancelling that finished request then
    // returns false.
    assertArrayEquals(new Object[] {failed, 0, null, null}, calls.get(2));
    assertFalse(engine.cancelHttp(failed));
    int id = engine.httpGet(WEB + "game_data", true, record);
    assertTrue(engine.cancelHttp(id));
    // A fixed 500 ms wait, which shows the cancelled request never calls back.
    AppHarness.idleUntil(() -> false, 500);
    assertEquals(3, calls.size());
  }

  @Test
  public void notificationTapRunsItsCallbackOnce() {
    Application app = RuntimeEnvironment.getApplication();
    int id = engine.addNotification("Your turn", "Bob moved", 0, 1, record, "p");
    assertTrue(id > 0);
    NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
    Notification n = shadowOf(nm).getNotification(id);
    Intent tap = shadowOf(n.contentIntent).getSavedIntent();
    // Starts the service twice with the same tap intent and start ids 1 and 2. The callback runs
    // only for the first.
    for (int i = 0; i < 2; i++)
      Robolectric.buildService(ResumeGameService.class, tap).create().startCommand(0, 1 + i);
    assertEquals(1, calls.size());
    assertArrayEquals(new Object[] {id, "p"}, calls.get(0));
    Intent started;
    do {
      started = shadowOf(app).getNextStartedActivity();
    } while (!EntryActivity.class.getName().equals(started.getComponent().getClassName()));
    // The activity is started from a service, which needs FLAG_ACTIVITY_NEW_TASK.
    assertTrue((started.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
  }

  @Test
  public void timersAndTickRunOnTheNetworkThread() {
    List<Thread> threads = Collections.synchronizedList(new ArrayList<Thread>());
    engine.register("tick", args -> threads.add(Thread.currentThread()));
    // Only this timer calls record, so three entries in calls mean it fired three times. It is
    // still registered afterwards, so clearTimer finds it once and then returns false.
    int repeat = engine.setTimer(10, 20, record, "r");
    engine.setTimer(30, 0, (ObjNative) args -> threads.add(Thread.currentThread()), null);
    assertTrue(waitFor(3));
    assertTrue(engine.clearTimer(repeat));
    assertFalse(engine.clearTimer(repeat));
    // Both tick and timer callbacks ran on the network thread, and more than one ran.
    assertTrue(threads.size() > 1 && threads.stream().allMatch(t -> t == Papaya.papaya));
    // A timer callback receives its timer id and the value given to setTimer.
    assertEquals(repeat, calls.get(0)[0]);
    assertEquals("r", calls.get(0)[1]);
    assertEquals(100L, engine.next_timer(100L));
  }

  @Test
  public void timerRules() {
    Papaya.papaya.engine = null;
    long now = System.currentTimeMillis();
    engine.setTimer(5000, 0, record, "late");
    int first = engine.setTimer(1000, 0, record, "soon");
    long next = engine.next_timer(now + 60000);
    // The next due time comes from the 1000 ms timer, not the 5000 ms one.
    assertTrue(next >= now + 1000 && next < now + 2000);
    // A bound earlier than every timer is returned unchanged.
    assertEquals(now + 10, engine.next_timer(now + 10));
    // At now+1500 only the 1000 ms timer is due. The second run fires nothing, so a one-shot timer
    // fires once.
    engine.run_timer(now + 1500);
    assertEquals(1, calls.size());
    assertEquals(first, calls.get(0)[0]);
    engine.run_timer(now + 1500);
    assertEquals(1, calls.size());
  }

  @Test
  public void gameDownloadsOneAtATime() throws Exception {
    GameVersion versions = CacheManager.getGameCache().getVersion();
    versions.clear();
    // -1 means no local copy of that game and language.
    assertEquals(-1, engine.getLocalVersion(77, "en"));
    assertTrue(versions.startDownload(77, "en", WEB + "game_package?hash=77&v=4&wait"));
    // Refused because the first download is still in progress.
    assertFalse(versions.startDownload(78, "en", WEB + "game_package?hash=78&v=1"));
    assertTrue(AppHarness.idleUntil(() -> engine.getLocalVersion(77, "en") == 4, 5000));
    assertEquals("game 77 v4", new String(Files.readAllBytes(CacheManager.getGameCache().getGameFile(77, "en").toPath())));

    // The engine's download shows on the canvas until it is done.
    engine.downloadGame(79, "en", WEB + "game_package?hash=79&v=2&wait");
    // The download view is added as the engine's last child and is removed once the file is
    // stored.
    assertTrue(AppHarness.idleUntil(() -> engine.getChildAt(engine.getChildCount() - 1) instanceof GameDownloadView, 2000));
    assertTrue(AppHarness.idleUntil(() -> engine.getChildCount() == 0 && engine.getLocalVersion(79, "en") == 2, 5000));

    // Connection loss clears the download in progress, so a new one can start.
    assertTrue(versions.startDownload(78, "en", WEB + "game_package?hash=78&v=1&wait"));
    // Clearing the request, as a connection loss does, drops the download view and lets a new
    // download start. Game 78 is still not stored 1.5 s later.
    CacheManager.getGameCache().clearRequest();
    assertFalse(versions.hasDownloadView());
    AppHarness.idleUntil(() -> false, 1500);
    assertEquals(-1, engine.getLocalVersion(78, "en"));

    // A request that fails before the canvas shows its download, as downloadGame shows it: the view
    // still shows and says so, and then a new download can start.
    assertTrue(versions.startDownload(779, "en", "http://offline.example/a/game_package?hash=779&v=2"));
    // Gives the request time to fail before the view is shown.
    Thread.sleep(500);
    versions.showDownloadView(engine, new AbsoluteLayout.LayoutParams(-1, -2, 0, 0));
    assertTrue(AppHarness.idleUntil(() -> !versions.hasDownloadView(), 5000));
    // The view shown after the failure reports it with the download-failed text.
    assertNotNull(find(engine, Papaya.getString("game_download_failed")));
  }

  @Test
  public void soundVibrationAndLoopingAnimation() throws Exception {
    File clip = new File(CacheManager.getWebCache().getCacheDir(), "click.ogg");
    Files.write(clip.toPath(), new byte[] {1, 2, 3});
    // The content prefix maps the name to the file just written in the web cache, which is the
    // path the sound pool plays.
    int sound = engine.loadSound(WebConstants.CONTENT_WEB_CACHE_PREFIX + "click.ogg", 1);
    assertTrue(sound > 0);
    int play = engine.playSound(sound, 1f, 0.5f, 1, 0, 1f);
    assertTrue(play != 0);
    assertTrue(shadowOf(SoundManager.getSoundPool()).wasPathPlayed(clip.getAbsolutePath()));
    engine.stopSound(play);

    engine.vibrate(300);
    Vibrator vibrator = (Vibrator) canvas.getSystemService(Context.VIBRATOR_SERVICE);
    assertTrue(AppHarness.idleUntil(() -> shadowOf(vibrator).getMilliseconds() == 300, 2000));

    View view = new LinearLayout(canvas);
    AnimationSet set = new AnimationSet(true);
    engine.startLoopAnimation(view, set);
    AppHarness.idleUntil(() -> view.getAnimation() == set, 2000);
    view.clearAnimation();
    Animation.AnimationListener loop = ReflectionHelpers.getField(set, "mListener");
    loop.onAnimationEnd(set);
    // Calling the loop listener's end handler starts the same animation set on the view again.
    assertEquals(set, view.getAnimation());
  }
}
