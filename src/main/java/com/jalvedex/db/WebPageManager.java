/*
 * Keeps page copies in a local SQLite table and asks the server for newer ones, listening for
 * connection events as a PotpConnectionDelegate. initialize opens the table and registers the
 * listener; clear unregisters it, closes the table and forgets a pending request.
 * sendUpdateRequest either sends the stored versions or, when there is no connection, sets
 * updatePending so that onConnectionEstablished sends the request later. checkUpdateRequest
 * applies the reply in one transaction, so a failure partway through stores none of it.
 */
package com.jalvedex.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.jalvedex.Papaya;
import com.jalvedex.base.PotpConnectionDelegate;
import com.jalvedex.net.vConnector;
import com.jalvedex.utils.LangUtils;
import com.jalvedex.utils.LogUtils;

import edu.umd.cs.findbugs.annotations.CheckForNull;

import java.util.List;
import java.util.Vector;

/**
 * Local copies of the app's pages, kept up to date by the server. sendUpdateRequest() sends 107
 * with the stored [name, version, ...]; the 107 reply lists [name, version, content, ...] to store
 * (a null content removes the page). The request waits for the connection if there is none yet.
 */
public class WebPageManager implements PotpConnectionDelegate {
	private static final WebPageManager INSTANCE = new WebPageManager();

	private SQLiteOpenHelper helper;
	/**
	 * Set when a request could not go out for lack of a connection. It is cleared by the next
	 * request that goes out or by clear().
	 */
	private boolean updatePending;

	private WebPageManager() {
	}

	public static WebPageManager getInstance() {
		return INSTANCE;
	}

	public synchronized void initialize(Context context) {
		if (helper != null)
			return;
		helper = new SQLiteOpenHelper(context, "ppy_webpages.db", null, 1) {
			@Override
			public void onCreate(SQLiteDatabase db) {
				db.execSQL("CREATE TABLE pages (name TEXT PRIMARY KEY, version INTEGER, content TEXT)");
			}

			@Override
			public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			}
		};
		// With no network thread yet, this manager is not registered for connection events here.
		if (Papaya.papaya != null)
			Papaya.papaya.addConnectionDelegate(this);
	}

	/** Closes the database; initialize() opens it again. */
	public synchronized void clear() {
		if (Papaya.papaya != null)
			Papaya.papaya.removeConnectionDelegate(this);
		if (helper != null)
			helper.close();
		helper = null;
		updatePending = false;
	}

	public void sendUpdateRequest() {
		Vector<Object> versions = new Vector<Object>();
		// The versions are gathered under the lock but sent outside it, so Papaya.send does not
		// run while other callers wait on this manager.
		synchronized (this) {
			if (helper == null)
				return;
			if (Papaya.papaya == null || Papaya.papaya.con == null || Papaya.papaya.con.state() != vConnector.CONNECTED) {
				updatePending = true;
				return;
			}
			updatePending = false;
			// Versions go out as flat name, version pairs; an empty table still sends 107 with an
			// empty list.
			Cursor c = helper.getReadableDatabase().rawQuery("SELECT name, version FROM pages", null);
			try {
				while (c.moveToNext()) {
					versions.add(c.getString(0));
					versions.add(c.getInt(1));
				}
			} finally {
				c.close();
			}
		}
		Papaya.send(107, versions);
	}

	/** The 107 reply: [107, name, version, content, ...]. */
	public synchronized void checkUpdateRequest(List reply) {
		if (helper == null)
			return;
		SQLiteDatabase db = helper.getWritableDatabase();
		db.beginTransaction();
		try {
			// Triples start after the type code, and an incomplete trailing triple is skipped. For
			// example, size 6 reads only i=1.
			for (int i = 1; i + 2 < reply.size(); i += 3) {
				String name = LangUtils.stringValue(reply.get(i));
				Object content = reply.get(i + 2);
				// A null content deletes the page even when a version is given; the version is
				// only read for pages that are stored.
				if (content == null) {
					db.delete("pages", "name = ?", new String[] { name });
				} else {
					ContentValues values = new ContentValues();
					values.put("name", name);
					values.put("version", LangUtils.intValue(reply.get(i + 1)));
					values.put("content", LangUtils.utf8_decode(content));
					db.replace("pages", null, values);
				}
			}
			db.setTransactionSuccessful();
		} catch (Exception e) {
			LogUtils.e(e, "Failed to store page updates");
		} finally {
			db.endTransaction();
		}
	}

	/** The stored page, or null. */
	@CheckForNull
	public synchronized String getPage(String name) {
		if (helper == null)
			return null;
		Cursor c = helper.getReadableDatabase().rawQuery("SELECT content FROM pages WHERE name = ?", new String[] { name });
		try {
			return c.moveToFirst() ? c.getString(0) : null;
		} finally {
			c.close();
		}
	}

	@Override
	public void onConnectionEstablished() {
		boolean send;
		synchronized (this) {
			// The flag is read under the lock and the request is made outside it.
			// sendUpdateRequest checks the connection again and clears the flag itself.
			send = updatePending;
		}
		if (send)
			sendUpdateRequest();
	}

	@Override
	public void onConnectionLost() {
	}
}
