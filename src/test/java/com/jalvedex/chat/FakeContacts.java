/*
 * An in-memory ContentProvider that serves people rows from shared static lists, answers
 * per-person phone and contact-method queries, and records each insert and delete for later
 * checks. Tests seed rows with add; every instance of the provider reads and writes the same
 * lists.
 */
package com.jalvedex.chat;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** The phone's address book for the sync tests: people with one phone or e-mail each, under authority "contacts". */
public class FakeContacts extends ContentProvider {
  /** Rows of id, name, phone, e-mail (or a contact method of the kind in a fifth column). */
  static final List<Object[]> people = Collections.synchronizedList(new ArrayList<Object[]>());
  /**
   * Names from inserts on the single-segment people path, in call order.
   */
  static final List<String> inserted = Collections.synchronizedList(new ArrayList<String>());
  /**
   * Ids from every delete, recorded even when no row has that id.
   */
  static final List<Long> deleted = Collections.synchronizedList(new ArrayList<Long>());

  /**
   * The new id is size()+1, so it can equal an id still in use after a delete: with ids 1, 2, 3
   * and 2 deleted, the next add also gets 3.
   */
  static void add(String name, String phone, String email) {
    people.add(new Object[] {(long) people.size() + 1, name, phone, email});
  }

  @Override
  public boolean onCreate() {
    return true;
  }

  @Override
  public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
    List<String> path = uri.getPathSegments();
    // MatrixCursor.addRow throws unless a row has as many values as there are columns, so callers
    // need a projection of 2, 3 or 5 columns to match the rows built below.
    MatrixCursor c = new MatrixCursor(projection != null ? projection : new String[] {"_id"});
    if (path.get(0).equals("groups")) {
      c.addRow(new Object[] {1L});
    } else if (path.size() == 1) {
      // Copies the list first so adds on other threads cannot disturb the loop.
      for (Object[] p : new ArrayList<Object[]>(people)) c.addRow(new Object[] {p[0], p[1]});
    } else {
      // Deeper paths are read as people/<id>/<kind>. A non-numeric id throws
      // NumberFormatException.
      Object[] p = find(Long.parseLong(path.get(1)));
      if (p != null && path.get(2).equals("phones") && p[2] != null) c.addRow(new Object[] {1, 2, p[2]});
      // The fifth column is used only when the row has one; otherwise 1 goes in its place.
      if (p != null && path.get(2).equals("contact_methods") && p[3] != null) c.addRow(new Object[] {1, 1, p[3], p.length > 4 ? p[4] : 1, null});
    }
    return c;
  }

  private static Object[] find(long id) {
    for (Object[] p : new ArrayList<Object[]>(people)) if ((Long) p[0] == id) return p;
    return null;
  }

  @Override
  public Uri insert(Uri uri, ContentValues values) {
    if (uri.getPathSegments().size() == 1 && uri.getPathSegments().get(0).equals("people")) {
      inserted.add(values.getAsString("name"));
      add(values.getAsString("name"), null, null);
      // The returned id is size(), which is the id that add just gave the new row.
      return Uri.withAppendedPath(uri, String.valueOf(people.size()));
    }
    return uri;
  }

  @Override
  public int delete(Uri uri, String selection, String[] args) {
    long id = Long.parseLong(uri.getLastPathSegment());
    deleted.add(id);
    // When find returns null, remove(null) matches no row and nothing changes. The method still
    // returns 1.
    people.remove(find(id));
    return 1;
  }

  @Override
  public int update(Uri uri, ContentValues values, String selection, String[] args) {
    return 0;
  }

  @Override
  public String getType(Uri uri) {
    return null;
  }
}
