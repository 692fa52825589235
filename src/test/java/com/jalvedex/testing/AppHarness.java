package com.jalvedex.testing;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.jalvedex.Papaya;
import com.jalvedex.base.EntryActivity;
import com.jalvedex.standin.StandInServer;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.util.concurrent.Callable;

/** Test-side host: starts the stand-in server and the app as Android would, and tears it down. */
public final class AppHarness {
  private AppHarness() {}

  public static StandInServer server() {
    try {
      // Start failures become unchecked, so callers need not declare them.
      return StandInServer.start();
    } catch (Exception e) {
      throw new RuntimeException(e);
    }
  }

  /** Runs the main looper until the condition holds or the time runs out; answers the condition. */
  public static boolean idleUntil(Callable<Boolean> cond, long millis) {
    long end = System.currentTimeMillis() + millis;
    try {
      while (true) {
        // The looper is idled before the check, so work posted to the main thread runs first. The
        // condition is checked at least once even when millis is 0.
        shadowOf(Looper.getMainLooper()).idle();
        if (cond.call()) return true;
        // The condition is checked before the deadline, so one that becomes true at the last pass
        // still counts.
        if (System.currentTimeMillis() > end) return false;
        // The pause lets background threads such as the network thread make progress.
        Thread.sleep(20);
      }
    } catch (Exception e) {
      throw new RuntimeException(e);
    }
  }

  /** Starts EntryActivity, which initializes Papaya and its network thread. */
  public static ActivityController<EntryActivity> launch() {
    return Robolectric.buildActivity(EntryActivity.class).setup();
  }

  /** Quits the app and waits for its network thread, so the next test starts clean. */
  public static void quit() {
    // The thread is read before quitting, because quitting clears Papaya.papaya.
    Thread t = Papaya.papaya;
    if (Papaya.isInitialized()) Papaya.quit();
    idleUntil(() -> Papaya.papaya == null, 5000);
    if (t != null) {
      try {
        // The join is capped at 5 s; an interruption only ends the wait early.
        t.join(5000);
      } catch (InterruptedException ignore) {
      }
    }
  }
}
