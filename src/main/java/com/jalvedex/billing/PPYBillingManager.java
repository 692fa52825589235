package com.jalvedex.billing;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.jalvedex.base.PapayaConfig;
import com.jalvedex.utils.LogUtils;

import java.util.Vector;

/**
 * Holds the in-app billing state: the items for sale (server command 502) and the signed-in user's
 * purchase database. No billing service is bound here, so nothing is ever bought: the purchase
 * table stays as it is and every item stays unpaid.
 */
public class PPYBillingManager {

  /**
   * Null before initialize and after destroy.
   */
  private static PPYBillingManager billing;

  private final Context context;
  /** The items for sale as the server sent them, without the command number. */
  Vector<Object> items = new Vector<Object>();
  SQLiteDatabase purchaseDB;
  /**
   * -1 until initPurchaseDB sets a user.
   */
  int userID = -1;

  private PPYBillingManager(Context context) {
    this.context = context;
  }

  public static void initialize(Context context) {
    // The application context, so the manager holds no activity.
    billing = new PPYBillingManager(context.getApplicationContext());
    LogUtils.i("in-app billing %s", PapayaConfig.IN_APP_BILLING ? "enabled, no billing service" : "disabled");
  }

  public static void destroy() {
    // purchaseDB is opened only by initPurchaseDB, so it may still be null here.
    if (billing != null && billing.purchaseDB != null)
      billing.purchaseDB.close();
    billing = null;
  }

  /** The manager set up by initialize, or null before it and after destroy. */
  public static PPYBillingManager getBilling() {
    return billing;
  }

  /** Opens the purchase database and reads how many purchases this user has recorded. */
  public void initPurchaseDB(int userID) {
    // Set before the try, so the user changes even if opening the database fails.
    this.userID = userID;
    try {
      // Opened once per manager; later calls only switch the user and count again.
      if (purchaseDB == null) {
        purchaseDB = context.openOrCreateDatabase("ppy_purchases.db", Context.MODE_PRIVATE, null);
        purchaseDB.execSQL("CREATE TABLE IF NOT EXISTS purchases (user_id INTEGER, item_id TEXT, state INTEGER)");
      }
      // The user ID is bound as an argument, not written into the SQL.
      Cursor c = purchaseDB.rawQuery("SELECT COUNT(*) FROM purchases WHERE user_id = ?",
          new String[] {String.valueOf(userID)});
      // COUNT(*) always yields exactly one row, so there is a row to read.
      c.moveToFirst();
      LogUtils.i("purchases of user %d: %d", userID, c.getInt(0));
      c.close();
    } catch (Exception e) {
      LogUtils.e(e, "Failed to open purchase db");
    }
  }

  /** Keeps the items of a 502 message (its first element is the command number). */
  public void setItems(Vector message) {
    Vector<Object> list = new Vector<Object>();
    // Starts at 1 to skip the command number; a message holding only that leaves an empty list.
    for (int i = 1; i < message.size(); i++)
      list.add(message.get(i));
    // The old list is replaced whole, never edited in place.
    items = list;
    LogUtils.i("billing items: %s", items);
  }
}
