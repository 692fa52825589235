package com.jalvedex.game;

import android.content.Context;
import android.graphics.Paint;
import android.os.Vibrator;
import android.view.View;
import android.view.animation.AnimationSet;
import android.widget.AbsoluteLayout;
import android.widget.TextView;

import com.jalvedex.CacheManager;
import com.jalvedex.Papaya;
import com.jalvedex.SoundManager;
import com.jalvedex.base.PapayaThread;
import com.jalvedex.base.RR;
import com.jalvedex.utils.CacheFileDescriptor;
import com.jalvedex.utils.LangUtils;
import com.jalvedex.utils.LogUtils;
import com.jalvedex.utils.ViewUtils;
import com.jalvedex.utils.util;
import com.jalvedex.view.CustomDialog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Vector;

/**
 * The game canvas (an AbsoluteLayout that holds name labels and popups) and the game's script
 * engine. The script language itself is not part of this code: a script
 * function is an ObjNative, which Java code implements and registers under a name with register;
 * call(name, args) runs the function registered under that name, callfunc runs a given one.
 * The other public methods are the engine's entries for a script: the ones that touch the UI post
 * their task to the main thread. PapayaThread drives tick, next_timer and run_timer.
 */
public class GameEngine extends AbsoluteLayout {
	/** The network thread (Papaya.papaya); canvasFont is its font. */
	public PapayaThread papaya;
	public Paint canvasFont;
	public Context context;
	public int gameid;
	public int room;
	/** Bit 2: the quit score is kept as best score and sent (68); bit 4: a table game, quit sends 35. */
	public int gameattribute;
	/** Players of the room: user ids and names, by seat index. */
	public Object[] ids = new Object[0];
	public String[] names = new String[0];
	public HashMap<Integer, TextView> nameLabels = new HashMap<Integer, TextView>();
	/** Game units to screen pixels. */
	public float scaleX = 1;
	public float scaleY = 1;
	/** Labels of the options menu, set by the script; a pick calls menuClicked(index, label). */
	public String[] menuItems = new String[0];

	/**
	 * Guarded by the engine lock, as are timers, timerCount and sounds.
	 */
	private final HashMap<String, ObjNative> functions = new HashMap<String, ObjNative>();
	private final GameHttpRequestManager requestManager = new GameHttpRequestManager(this);
	private final List<Timer> timers = new ArrayList<Timer>();
	/**
	 * Ids start at 1 and grow by one per timer, so an id is not reused while the counter does not
	 * wrap.
	 */
	private int timerCount = 0;
	/** The sounds playing, by play id. */
	private final HashMap<Integer, PPYSoundPlayer> sounds = new HashMap<Integer, PPYSoundPlayer>();

	private static class Timer {
		int id;
		/**
		 * Wall-clock time in ms of the next run.
		 */
		long due;
		int interval;
		ObjNative func;
		Object param;
	}

	public GameEngine(Context ctx) {
		super(ctx);
		context = ctx;
		// Papaya.papaya must be set before an engine is made; its font is read right away.
		papaya = Papaya.papaya;
		canvasFont = papaya.font;
	}

	// ---- functions -------------------------------------------------------------------------

	/** Registers the script function that call(name, ...) runs; null removes it. */
	public synchronized void register(String name, ObjNative func) {
		if (func == null)
			functions.remove(name);
		else
			functions.put(name, func);
	}

	/** Runs the function registered under name; nothing happens when none is. */
	public void call(String name, Object[] args) {
		ObjNative func;
		synchronized (this) {
			// Only the lookup is locked; the function runs unlocked so other threads are not held
			// up while it does.
			func = functions.get(name);
		}
		if (func != null)
			callfunc(func, args);
	}

	public void callfunc(ObjNative func, Object[] args) {
		try {
			// Null args become an empty array; an exception from the function is logged and not
			// passed to the caller.
			func.call(args == null ? new Object[0] : args);
		} catch (Exception e) {
			LogUtils.w(e, "Failed to run game script function");
		}
	}

	/** Tells the script an object it handed over is still in use (its "touchobj" function). */
	public void touchobj(Object obj) {
		call("touchobj", new Object[] {obj});
	}

	/** Once per network-thread loop: keeps the callbacks of pending requests alive and runs the script's tick. */
	public void tick() {
		requestManager.touchCallbacks();
		call("tick", null);
	}

	// ---- timers ----------------------------------------------------------------------------

	/**
	 * Runs func(id, param) after delay ms, and again every interval ms when interval is above 0.
	 * Returns the timer's id.
	 */
	public synchronized int setTimer(int delay, int interval, ObjNative func, Object param) {
		Timer t = new Timer();
		t.id = ++timerCount;
		// E.g. setTimer(100, 50, f, p) at time 1000 first runs at 1100, then every 50 ms after
		// each run.
		t.due = System.currentTimeMillis() + delay;
		t.interval = interval;
		t.func = func;
		t.param = param;
		timers.add(t);
		return t.id;
	}

	public synchronized boolean clearTimer(int id) {
		for (int i = 0; i < timers.size(); i++) {
			if (timers.get(i).id == id) {
				// Ids are unique, so the first match is the only one.
				timers.remove(i);
				return true;
			}
		}
		return false;
	}

	/** The earlier of next and the first timer's due time. */
	public synchronized long next_timer(long next) {
		// With no timers next is returned unchanged.
		for (Timer t : timers)
			next = Math.min(next, t.due);
		return next;
	}

	/** Runs the timers due by now; repeating ones are set for their next time, the others dropped. */
	public void run_timer(long now) {
		List<Timer> due = new ArrayList<Timer>();
		// Due timers are collected under the lock and run after it, so their functions may set or
		// clear timers without changing the list mid-loop.
		synchronized (this) {
			for (int i = 0; i < timers.size(); i++) {
				Timer t = timers.get(i);
				if (t.due <= now) {
					due.add(t);
					if (t.interval > 0) {
						// Counted from now, not the old due time, so a late run brings no catch-up
						// runs; due 1000, run at 1030, interval 50: next due 1080.
						t.due = now + t.interval;
					} else {
						timers.remove(i);
						// Steps back so the timer moved into slot i is still checked.
						i--;
					}
				}
			}
		}
		// A timer cleared by an earlier function in this batch still runs once here.
		for (Timer t : due)
			callfunc(t.func, new Object[] {t.id, t.param});
	}

	// ---- dialogs, labels, popups -----------------------------------------------------------

	/**
	 * alert: 0 id (passed back), 1 message, 2 icon, 3..5 button labels. A click calls the
	 * script's alertClicked(id, button, label).
	 */
	public void showAlert(Vector alert) {
		ViewUtils.runInHandlerThread(new ShowAlertTask(this, alert));
	}

	/**
	 * alert: 0 id, 1 message, 2 icon, then up to three (label, ObjNative) pairs. A click calls that
	 * button's own function with (id, option, label).
	 */
	public void showOptionAlert(final Vector alert) {
		ViewUtils.runInHandlerThread(new Runnable() {
			public void run() {
				CustomDialog dialog = new CustomDialog.Builder(context).setTitle(RR.stringID("note"))
						.setIcon(LangUtils.intValue(alert.get(2))).setMessage(util.utf8_decode(alert.get(1))).create();
				// Each button needs a label at 3+2k and its function at 4+2k; a size of 7 gives
				// two buttons, labels at 3 and 5.
				for (int option = 0; option < 3 && 4 + option * 2 < alert.size(); option++) {
					int label = 3 + option * 2;
					// Buttons take ids -1, -2, -3 in option order.
					dialog.setButton(-1 - option, util.utf8_decode(alert.get(label)), new AlertOptionListener(GameEngine.this, alert, label, option));
				}
				dialog.show();
			}
		});
	}

	/** Asks to quit; on Yes the score and quitv go to the server as gameattribute says (QuitConfirmListener). */
	public void showQuitDialog(int score, Vector quitv) {
		ViewUtils.runInHandlerThread(new ShowQuitDialogTask(this, score, quitv));
	}

	/** args: see CreateNameLabelTask. */
	public void createNameLabel(Object[] args) {
		ViewUtils.runInHandlerThread(new CreateNameLabelTask(this, args));
	}

	public void removeNameLabel(int index) {
		ViewUtils.runInHandlerThread(new RemoveNameLabelTask(this, index));
	}

	/** Shows the static_userinfo page of player ids[index] over the canvas. */
	public void showUserInfo(int index) {
		ViewUtils.runInHandlerThread(new ShowUserInfoTask(this, index));
	}

	public void openUrl(String url) {
		ViewUtils.runInHandlerThread(new OpenUrlTask(this, url));
	}

	public void openOptionsMenu() {
		ViewUtils.runInHandlerThread(new OpenOptionsMenuTask(this));
	}

	public void closeOptionsMenu() {
		ViewUtils.runInHandlerThread(new CloseOptionsMenuTask(this));
	}

	/** Closes the canvas. */
	public void finishActivity() {
		ViewUtils.runInHandlerThread(new FinishActivityTask(this));
	}

	/** The game is over: its timers and sounds stop, then the canvas closes. */
	public void finishGame() {
		// Stopped at once on the calling thread, so no timer or sound goes on while the close
		// waits for the main thread.
		stop();
		ViewUtils.runInHandlerThread(new FinishGameTask(this));
	}

	/** Drops the timers and stops the sounds. */
	public synchronized void stop() {
		timers.clear();
		for (Integer playID : sounds.keySet())
			SoundManager.getSoundPool().stop(playID);
		sounds.clear();
	}

	// ---- HTTP and notifications ------------------------------------------------------------

	/** GET url; func(id, ok, data, param) gets the bytes, or the JSON as maps, lists and ints. Returns the id. */
	public int httpGet(String url, boolean json, ObjNative func) {
		return requestManager.add(url, json, func);
	}

	/** GET url with data (a map or text) added as query; param is passed back. */
	public int httpGet(String url, boolean json, ObjNative func, int ua, Object data) {
		return requestManager.add(url, json, func, ua, data);
	}

	/** POST data (a map as a form, or bytes) to url. */
	public int httpPost(String url, boolean json, ObjNative func, Object param, int ua, Object data) {
		return requestManager.addPost(url, json, func, param, ua, data);
	}

	public boolean cancelHttp(int id) {
		return requestManager.cancel(id);
	}

	/** Posts a notification; tapping it runs func(id, param) once. Returns its id, 0 on failure. */
	public int addNotification(String title, String content, int sound, int vib, ObjNative func, Object param) {
		return requestManager.addNotification(title, content, sound, vib, func, param);
	}

	public NotificationCallback popNotification(int id) {
		return requestManager.popNotitification(id);
	}

	// ---- game versions ---------------------------------------------------------------------

	/** The version of game hash in language kept on this device, -1 when none. */
	public int getLocalVersion(int hash, String language) {
		return CacheManager.getGameCache().getVersion().getLocalVersion(hash, language);
	}

	/**
	 * Downloads game hash from origin (which names its version in "v") and shows the download on
	 * the canvas; nothing starts while another download runs.
	 */
	public void downloadGame(final int hash, final String language, final String origin) {
		ViewUtils.runInHandlerThread(new Runnable() {
			public void run() {
				GameVersion versions = CacheManager.getGameCache().getVersion();
				// When another download runs, startDownload says no and no view is added.
				if (versions.startDownload(hash, language, origin))
					versions.showDownloadView(GameEngine.this, new AbsoluteLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, 0, 0));
			}
		});
	}

	// ---- sound, vibration, animation -------------------------------------------------------

	/** Loads a sound (a file:///android_asset/ or web cache url) into SoundManager; returns its id, 0 on failure. */
	public int loadSound(String url, int priority) {
		return SoundManager.load(CacheFileDescriptor.fromPriaContentUrl(url), priority);
	}

	/** Plays a loaded sound (loop -1 for ever); returns the play id, 0 on failure. */
	public synchronized int playSound(int soundID, float leftVolume, float rightVolume, int priority, int loop, float rate) {
		PPYSoundPlayer player = new PPYSoundPlayer(SoundManager.getSoundPool(), soundID, leftVolume, rightVolume, priority, loop, rate);
		// A failed play (id 0) is not recorded, so stop() never stops id 0.
		if (player.getPlayID() != 0)
			sounds.put(player.getPlayID(), player);
		return player.getPlayID();
	}

	public synchronized void stopSound(int playID) {
		// Only a play this engine recorded and has not stopped yet is stopped; other ids are
		// ignored.
		if (sounds.remove(playID) != null)
			SoundManager.getSoundPool().stop(playID);
	}

	public void vibrate(int millis) {
		// Each call starts its own thread.
		new VibrateThread(this, (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE), millis).start();
	}

	/** Plays the animation on view over and over. */
	public void startLoopAnimation(final View view, final AnimationSet animation) {
		ViewUtils.runInHandlerThread(new Runnable() {
			public void run() {
				// The listener is set before the start so it also sees the first run end.
				animation.setAnimationListener(new AnimationLoopListener(GameEngine.this, view, animation));
				view.startAnimation(animation);
			}
		});
	}
}
