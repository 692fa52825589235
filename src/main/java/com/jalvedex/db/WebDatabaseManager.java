/*
 * Persists server-pushed key/value data and feature flags in a local SQLite file through a helper
 * that initialize creates. Every public method except getInstance is synchronized on the single
 * instance, so reads and writes through this manager do not interleave. Until initialize runs, and
 * again after clear, pushes are dropped, lookups return null and every feature reads as visible.
 * Each push is applied in one transaction, so a failure partway through rolls back the whole push.
 */
package com.jalvedex.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.jalvedex.utils.LangUtils;
import com.jalvedex.utils.LogUtils;

import edu.umd.cs.findbugs.annotations.CheckForNull;

import java.util.List;

/**
 * Data the server pushes for pages to read: named web databases of key/value pairs (108:
 * [108, database, key, value, ...], a null value removes the key) and the visibility of features
 * (109: [109, feature, visible, ...], 0 hides). A feature not named yet is visible.
 */
public class WebDatabaseManager {
	private static final WebDatabaseManager INSTANCE = new WebDatabaseManager();

	private SQLiteOpenHelper helper;

	private WebDatabaseManager() {
	}

	public static WebDatabaseManager getInstance() {
		return INSTANCE;
	}

	public synchronized void initialize(Context context) {
		if (helper != null)
			return;
		helper = new SQLiteOpenHelper(context, "ppy_webdata.db", null, 1) {
			@Override
			public void onCreate(SQLiteDatabase db) {
				// The composite key (db, key) lets replace() overwrite a key within one database
				// without touching the same key in another.
				db.execSQL("CREATE TABLE data (db TEXT, key TEXT, value TEXT, PRIMARY KEY (db, key))");
				db.execSQL("CREATE TABLE features (name TEXT PRIMARY KEY, visible INTEGER)");
			}

			@Override
			public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			}
		};
	}

	/** Closes the database; initialize() opens it again. */
	public synchronized void clear() {
		if (helper != null)
			helper.close();
		// Nulling the helper makes later pushes do nothing and lookups fall back to their defaults
		// until initialize runs again.
		helper = null;
	}

	public synchronized void serverPushedUpdate(List update) {
		if (helper == null || update.size() < 2)
			return;
		String database = LangUtils.stringValue(update.get(1));
		SQLiteDatabase db = helper.getWritableDatabase();
		db.beginTransaction();
		try {
			// Pairs start after the type code and database name, and a trailing key with no value
			// is skipped. For example, size 5 reads only i=2, so element 4 is ignored.
			for (int i = 2; i + 1 < update.size(); i += 2) {
				String key = LangUtils.stringValue(update.get(i));
				Object value = update.get(i + 1);
				if (value == null) {
					db.delete("data", "db = ? AND key = ?", new String[] { database, key });
				} else {
					ContentValues values = new ContentValues();
					values.put("db", database);
					values.put("key", key);
					values.put("value", LangUtils.utf8_decode(value));
					db.replace("data", null, values);
				}
			}
			db.setTransactionSuccessful();
		} catch (Exception e) {
			LogUtils.e(e, "Failed to store web data");
		} finally {
			// endTransaction without setTransactionSuccessful, as after a caught exception, rolls
			// back every change of this push.
			db.endTransaction();
		}
	}

	public synchronized void updateFeatureVisible(List update) {
		if (helper == null)
			return;
		SQLiteDatabase db = helper.getWritableDatabase();
		db.beginTransaction();
		try {
			// Feature pairs start right after the type code, at index 1, because a feature push
			// carries no database name.
			for (int i = 1; i + 1 < update.size(); i += 2) {
				ContentValues values = new ContentValues();
				values.put("name", LangUtils.stringValue(update.get(i)));
				values.put("visible", LangUtils.intValue(update.get(i + 1)));
				db.replace("features", null, values);
			}
			db.setTransactionSuccessful();
		} catch (Exception e) {
			LogUtils.e(e, "Failed to store feature visibility");
		} finally {
			db.endTransaction();
		}
	}

	@CheckForNull
	public synchronized String getValue(String database, String key) {
		if (helper == null)
			return null;
		Cursor c = helper.getReadableDatabase().rawQuery("SELECT value FROM data WHERE db = ? AND key = ?",
				new String[] { database, key });
		try {
			return c.moveToFirst() ? c.getString(0) : null;
		} finally {
			c.close();
		}
	}

	public synchronized boolean isFeatureVisible(String feature) {
		if (helper == null)
			return true;
		Cursor c = helper.getReadableDatabase().rawQuery("SELECT visible FROM features WHERE name = ?", new String[] { feature });
		try {
			// A missing row means visible, and only a stored 0 hides a feature. For example, a
			// stored 2 still shows.
			return !c.moveToFirst() || c.getInt(0) != 0;
		} finally {
			c.close();
		}
	}
}
