package com.jalvedex.game;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.Window;

import com.jalvedex.PPYActivityManager;
import com.jalvedex.Papaya;
import com.jalvedex.base.RR;

/**
 * The game screen: shows the GameEngine (id gameengine_layout) and hands it to the network thread,
 * which then drives its ticks and timers. There is one at a time (instance).
 * Intent extras: gameid, room, gameattribute (ints), offline and persistent (booleans).
 */
public class CanvasActivity extends Activity {
	public static CanvasActivity instance;
	public GameEngine engine;
	private boolean offline;
	private boolean persistent;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		PPYActivityManager.onCreated(this);
		// requestWindowFeature must run before setContentView, or Android throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		Intent intent = getIntent();
		offline = intent.getBooleanExtra("offline", false);
		persistent = intent.getBooleanExtra("persistent", false);
		engine = new GameEngine(this);
		engine.gameid = intent.getIntExtra("gameid", 0);
		engine.room = intent.getIntExtra("room", 0);
		engine.gameattribute = intent.getIntExtra("gameattribute", 0);
		engine.setId(RR.id("gameengine_layout"));
		setContentView(engine);
		// The newest canvas takes over instance and the network thread's engine; onDestroy clears
		// them only while they still point here.
		instance = this;
		if (Papaya.papaya != null)
			Papaya.papaya.engine = engine;
	}

	/** An offline game keeps running when the connection is lost, without the reconnect overlay. */
	public boolean offlineGame() {
		return offline;
	}

	/** A persistent game stays open when the connection is lost and rejoins (56) after the next login. */
	public boolean canPersistent() {
		return persistent;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		menu.clear();
		// Rebuilt on every opening so the script's current menuItems show; each item's id and
		// order are its index.
		for (int i = 0; i < engine.menuItems.length; i++)
			menu.add(0, i, i, engine.menuItems[i]);
		// With no labels the menu does not open.
		return engine.menuItems.length > 0;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// The item id is the index into menuItems given in onPrepareOptionsMenu.
		engine.call("menuClicked", new Object[] {item.getItemId(), engine.menuItems[item.getItemId()]});
		return true;
	}

	@Override
	protected void onResume() {
		PPYActivityManager.onResumed(this);
		super.onResume();
	}

	@Override
	protected void onPause() {
		PPYActivityManager.onPaused(this);
		super.onPause();
	}

	@Override
	public void finish() {
		PPYActivityManager.onFinished(this);
		super.finish();
	}

	@Override
	protected void onDestroy() {
		PPYActivityManager.onDestroyed(this);
		engine.stop();
		// A newer canvas may already hold its own engine there; that one is left alone.
		if (Papaya.papaya != null && Papaya.papaya.engine == engine)
			Papaya.papaya.engine = null;
		if (instance == this)
			instance = null;
		super.onDestroy();
	}
}
