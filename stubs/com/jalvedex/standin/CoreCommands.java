/*
 * Stand-in server part for the core: login (0) from the accounts in stubs/standin-data.json, then
 * the contact list (2) and the online friends (13); when a user's last connection closes, its
 * friends learn that it is offline (14). Other core commands (77, 112, 82, the app report) need no
 * answer: the server ignores commands nobody registered.
 */
package com.jalvedex.standin;

import org.json.JSONArray;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Vector;

class CoreCommands {
  static void register(StandInServer s) {
    s.on(0, (client, msg) -> {
      String phone = (String) msg.get(3);
      byte[] pass = (byte[]) msg.get(4);
      JSONObject account = account(s, "phone", phone);
      if (account == null) {
        client.send(0, 0, "No account for " + phone);
      } else if (pass == null || !account.getString("password").equals(new String(pass, StandardCharsets.UTF_8))) {
        client.send(0, 1, "Wrong password");
      } else {
        client.userId = account.getInt("userId");
        client.name = account.getString("name");
        // Session reads the session id at 1, the display name at 3 and the user id at 9.
        client.send(0, "sid-" + client.userId + "-" + System.nanoTime(), phone, client.name,
            null, null, null, null, null, client.userId);
        sendContacts(s, client);
      }
    });
    s.onClose((client, msg) -> {
      for (StandInServer.Client c : s.clients()) if (c.userId == client.userId) return;
      JSONArray friends = s.data.getJSONObject("friends").optJSONArray(String.valueOf(client.userId));
      for (int i = 0; friends != null && i < friends.length(); i++) {
        for (StandInServer.Client c : s.clients()) if (c.userId == friends.getInt(i)) c.send(14, client.userId);
      }
    });
  }

  /** Sends the friends as contacts (2), then which of them are online (13), and tells those. */
  private static void sendContacts(StandInServer s, StandInServer.Client client) throws Exception {
    JSONArray friends = s.data.getJSONObject("friends").optJSONArray(String.valueOf(client.userId));
    Vector<Object> updates = new Vector<Object>();
    Vector<Object> online = new Vector<Object>();
    online.add(13);
    for (int i = 0; friends != null && i < friends.length(); i++) {
      JSONObject f = account(s, "userId", friends.getInt(i));
      HashMap<Integer, Object> ui = new HashMap<Integer, Object>();
      ui.put(1, f.getString("name")); // given name
      ui.put(13, f.getString("phone")); // email
      updates.add(f.getInt("userId")); // contact id: the friend's user ID, which 19 removes by
      updates.add(f.getInt("userId"));
      updates.add(ui);
      for (StandInServer.Client c : s.clients()) {
        if (c.userId == f.getInt("userId")) {
          online.add(c.userId);
          c.send(13, client.userId);
        }
      }
    }
    client.send(2, 1, new int[0], updates);
    client.send(online.toArray());
  }

  private static JSONObject account(StandInServer s, String key, Object value) throws Exception {
    JSONArray accounts = s.data.getJSONArray("accounts");
    for (int i = 0; i < accounts.length(); i++) {
      if (value != null && value.equals(accounts.getJSONObject(i).get(key))) return accounts.getJSONObject(i);
    }
    return null;
  }
}
