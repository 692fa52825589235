package com.jalvedex.db;

import android.content.Context;
import android.content.SharedPreferences;

import com.jalvedex.Papaya;

/**
 * Local records of the games (a SharedPreferences file per game and slot), such as the best score.
 */
public class PPYGameDatabaseManager {
	private static PPYGameDatabaseManager instance;

	public static synchronized PPYGameDatabaseManager getInstance() {
		if (instance == null)
			instance = new PPYGameDatabaseManager();
		return instance;
	}

	/** The records of game gameid; slot keeps separate records for one game (0 is the default). */
	public GameDatabase openDatabase(int gameid, int slot) {
		// One preferences file per game and slot; game 7, slot 0 is ppy_game_7_0.
		return new GameDatabase(Papaya.getApplicationContext().getSharedPreferences("ppy_game_" + gameid + "_" + slot, Context.MODE_PRIVATE));
	}

	public static class GameDatabase {
		private final SharedPreferences prefs;

		GameDatabase(SharedPreferences prefs) {
			this.prefs = prefs;
		}

		/** Keeps score when it beats the stored best; returns the best score after that. */
		public synchronized int setBestScore(int score) {
			// contains() tells a stored 0 from no record, so the first score is kept even if 0 or
			// negative; an equal score is not written again.
			if (prefs.contains("bestscore") && prefs.getInt("bestscore", 0) >= score)
				return prefs.getInt("bestscore", 0);
			// commit() writes before returning.
			prefs.edit().putInt("bestscore", score).commit();
			return score;
		}
	}
}
