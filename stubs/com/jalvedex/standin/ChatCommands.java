/*
 * Stand-in server part for chat: chat lines and photos between friends (6, 7 -> 11 and 3; a photo
 * is served at /a/chatphoto), chat rooms (room list 90, entering 27 -> 27/25, lines 22 -> 26, kick
 * 48 -> 56/59, private chat 32/62 -> 37), chat groups (list 300, lines 308 -> 309, leave 303/306,
 * block 315), IM accounts (4 -> 5/6, lines 6 -> 11) and the address book (17 -> 1; 19 removes the
 * friendship and needs no answer). Rooms, groups and IM accounts come from stubs/standin-data.json
 * ("chatRooms", "chatGroups", "imAccounts").
 */
package com.jalvedex.standin;

import org.json.JSONArray;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;

public class ChatCommands {
  private static final Map<Integer, List<StandInServer.Client>> roomMembers = new HashMap<>();
  private static final Map<StandInServer.Client, Integer> sids = new HashMap<>();
  private static final List<String> leftGroups = new ArrayList<>();
  /** "groupID:userID" of the groups whose lines a user blocked (315). */
  private static final List<String> blockedGroups = new ArrayList<>();
  /** The photos sent (7), by their "id.format" in the line's address, as ISO-8859-1 text. */
  private static final Map<String, String> photos = new HashMap<>();
  private static int nextId = 100;

  static void register(StandInServer s) {
    s.on(6, (client, msg) -> {
      int imID = (Integer) msg.get(1);
      // The sender shows its own text line as it sends it; its other connections learn of it from the ack.
      ackElsewhere(s, client, imID, msg.get(2), msg.get(3));
      if (imID == -1) sendToUser(s, (Integer) msg.get(2), 3, client.userId, msg.get(3), 0);
    });
    s.on(7, (client, msg) -> { // photo: the line carries the picture's address
      int imID = (Integer) msg.get(1);
      String id = newId() + "." + msg.get(4);
      synchronized (photos) {
        photos.put(id, new String((byte[]) msg.get(3), StandardCharsets.ISO_8859_1));
      }
      String line = "[Picture http://sdkhost.example/a/chatphoto?id=" + id + "]";
      client.send(11, imID, msg.get(2), line);
      if (imID == -1) {
        sendToUser(s, (Integer) msg.get(2), 3, client.userId, line, 0);
      } else if (imID == -2) {
        sendToGroup(s, client, (Integer) msg.get(2), line);
      }
    });

    s.page("chatphoto", params -> {
      synchronized (photos) {
        return photos.get(params.get("id"));
      }
    });

    // After login the client asks for its chat groups; the server then also lists the rooms.
    s.on(300, (client, msg) -> {
      Vector<Object> groups = new Vector<>();
      groups.add(300);
      JSONArray all = s.data.getJSONArray("chatGroups");
      for (int i = 0; i < all.length(); i++) {
        JSONObject g = all.getJSONObject(i);
        if (isMember(g, client.userId)) groups.add(groupInfo(g, client.userId));
      }
      client.send(groups.toArray());
      Vector<Object> rooms = new Vector<>();
      JSONArray data = s.data.getJSONArray("chatRooms");
      for (int i = 0; i < data.length(); i++) {
        JSONObject r = data.getJSONObject(i);
        rooms.add(list(r.getInt("roomId"), r.getString("name"), members(r.getInt("roomId")).size(),
            r.getInt("capacity"), 0, isAdmin(r, client.userId) ? 1 : 0, r.getString("rule")));
      }
      client.send(90, rooms);
    });
    s.on(27, (client, msg) -> joinRoom(s, client, (Integer) msg.get(1)));
    s.on(22, (client, msg) -> { // the sender shows its own line as it sends it
      int roomID = (Integer) msg.get(1);
      for (StandInServer.Client c : new ArrayList<>(members(roomID))) {
        if (c != client) c.send(26, roomID, client.userId, client.name, msg.get(2), 0);
      }
    });
    s.on(48, (client, msg) -> { // kick, by a room admin only
      int roomID = (Integer) msg.get(1);
      int userID = (Integer) msg.get(2);
      StandInServer.Client kicked = null;
      for (StandInServer.Client c : new ArrayList<>(members(roomID))) if (c.userId == userID) kicked = c;
      String name = kicked == null ? String.valueOf(userID) : kicked.name;
      if (kicked == null || !isAdmin(room(s, roomID), client.userId)) {
        client.send(56, list(roomID, name, 0), 0, userID);
        return;
      }
      synchronized (roomMembers) {
        members(roomID).remove(kicked);
      }
      kicked.send(59, roomID);
      for (StandInServer.Client c : new ArrayList<>(members(roomID))) c.send(56, list(roomID, name, 1), 0, userID);
    });
    s.on(32, (client, msg) -> { // private chat line to a room user's connection id
      StandInServer.Client to = bySid((Integer) msg.get(1));
      if (to != null) to.send(37, sid(client), client.userId, client.name, list(-1, msg.get(2)), 0);
    });
    s.on(62, (client, msg) -> { // the user turned a private chat down
      StandInServer.Client to = bySid((Integer) msg.get(1));
      if (to != null) {
        to.send(37, sid(client), client.userId, client.name, list(0, client.name + " does not accept private chat."), 0);
      }
    });

    s.on(308, (client, msg) -> {
      int groupID = (Integer) msg.get(1);
      ackElsewhere(s, client, -2, groupID, msg.get(2));
      sendToGroup(s, client, groupID, (String) msg.get(2));
    });
    s.on(303, (client, msg) -> {
      int groupID = (Integer) msg.get(1);
      synchronized (leftGroups) {
        leftGroups.add(groupID + ":" + client.userId);
      }
      client.send(303, groupID, 0);
    });
    s.on(315, (client, msg) -> { // 1 blocks the group's lines, 0 lets them through again
      String key = msg.get(1) + ":" + client.userId;
      synchronized (blockedGroups) {
        blockedGroups.remove(key);
        if ((Integer) msg.get(2) == 1) blockedGroups.add(key);
      }
    });
    s.on(306, (client, msg) -> { // the admin leaves, which closes the group for everyone
      int groupID = (Integer) msg.get(1);
      JSONObject g = group(s, groupID);
      if (g == null || g.getInt("admin") != client.userId) {
        client.send(303, groupID, 1, "Only the admin can close the group.");
        return;
      }
      for (StandInServer.Client c : s.clients()) if (isMember(g, c.userId)) c.send(306, groupID);
    });

    s.on(4, (client, msg) -> { // IM sign-in
      int protocol = (Integer) msg.get(1);
      String username = (String) msg.get(2);
      JSONArray accounts = s.data.getJSONArray("imAccounts");
      for (int i = 0; i < accounts.length(); i++) {
        JSONObject a = accounts.getJSONObject(i);
        if (a.getInt("protocol") == protocol && a.getString("username").equals(username)
            && a.getString("password").equals(msg.get(3))) {
          int imID = newId();
          client.send(5, imID, protocol, username);
          JSONArray buddies = a.getJSONArray("buddies");
          for (int j = 0; j < buddies.length(); j++) {
            JSONObject b = buddies.getJSONObject(j);
            client.send(6, imID, b.getString("username"), b.getString("name"), 1, b.getString("status"));
          }
          return;
        }
      }
      client.send(5, 0, protocol, username);
    });

    s.on(17, (client, msg) -> { // address-book entries to add: answer their contact and user ids
      Vector<Object> ids = new Vector<>();
      ids.add(1);
      for (int i = 1; i < msg.size(); i++) {
        Map<?, ?> ui = (Map<?, ?>) msg.get(i);
        int userId = 0;
        JSONArray accounts = s.data.getJSONArray("accounts");
        for (int j = 0; j < accounts.length(); j++) {
          // phone numbers come under keys 4 to 12, e-mails under 13 to 18
          for (int key = 4; key <= 18; key++) {
            if (accounts.getJSONObject(j).getString("phone").equals(ui.get(key))) userId = accounts.getJSONObject(j).getInt("userId");
          }
        }
        ids.add(newId());
        ids.add(userId);
      }
      client.send(ids.toArray());
    });
    s.on(19, (client, msg) -> { // contacts removed: a friend's contact ID is the friend's user ID
      JSONObject friends = s.data.getJSONObject("friends");
      synchronized (s.data) {
        for (int i = 1; i < msg.size(); i++) {
          unfriend(friends, client.userId, (Integer) msg.get(i));
          unfriend(friends, (Integer) msg.get(i), client.userId);
        }
      }
    });

    s.onClose((client, msg) -> { // the user leaves every room it was in
      for (Map.Entry<Integer, List<StandInServer.Client>> room : roomsOf(client)) {
        for (StandInServer.Client c : room.getValue()) c.send(25, room.getKey(), roomUpdate(s, room.getKey(), client, "logout"));
      }
    });
  }

  /** A user enters a room (27): the room's users in 27 to the user, its login in 25 to the others. */
  public static void joinRoom(StandInServer s, StandInServer.Client client, int roomID) throws Exception {
    boolean admin = isAdmin(room(s, roomID), client.userId);
    List<StandInServer.Client> others;
    synchronized (roomMembers) {
      members(roomID).remove(client); // entering again, e.g. after the room closed on the user
      others = new ArrayList<>(members(roomID));
      members(roomID).add(client);
    }
    Vector<Object> users = new Vector<>();
    for (StandInServer.Client c : others) users.add(userEntry(s, roomID, c));
    users.add(userEntry(s, roomID, client));
    client.send(27, roomID, users);
    for (StandInServer.Client c : others) c.send(25, roomID, roomUpdate(s, roomID, client, "login"));
  }

  /** A room user as 27 lists it: the user ID at 0, the name at 2, the sid at 4, admin at 5. */
  private static Vector<Object> userEntry(StandInServer s, int roomID, StandInServer.Client c) throws Exception {
    return list(c.userId, 0, c.name, 0, sid(c), isAdmin(room(s, roomID), c.userId) ? 1 : 0);
  }

  /** A room user's login or logout as 25 reads it: the user ID at 1, the name at 3, the sid at 4, admin at 5. */
  private static Vector<Object> roomUpdate(StandInServer s, int roomID, StandInServer.Client c, String action) throws Exception {
    return list(action, c.userId, 0, c.name, sid(c), isAdmin(room(s, roomID), c.userId) ? 1 : 0);
  }

  /** Takes the client out of its rooms; answers each room it left, with the members still in it. */
  private static List<Map.Entry<Integer, List<StandInServer.Client>>> roomsOf(StandInServer.Client client) {
    List<Map.Entry<Integer, List<StandInServer.Client>>> left = new ArrayList<>();
    synchronized (roomMembers) {
      for (Map.Entry<Integer, List<StandInServer.Client>> e : roomMembers.entrySet()) {
        if (e.getValue().remove(client)) left.add(Map.entry(e.getKey(), new ArrayList<>(e.getValue())));
      }
    }
    return left;
  }

  private static void unfriend(JSONObject friends, int userId, int friendId) {
    JSONArray list = friends.optJSONArray(String.valueOf(userId));
    for (int i = list == null ? 0 : list.length() - 1; i >= 0; i--) if (list.optInt(i) == friendId) list.remove(i);
  }

  private static void ackElsewhere(StandInServer s, StandInServer.Client from, Object... ack) {
    for (StandInServer.Client c : s.clients()) {
      if (c != from && c.userId == from.userId) {
        Object[] msg = new Object[ack.length + 1];
        msg[0] = 11;
        System.arraycopy(ack, 0, msg, 1, ack.length);
        c.send(msg);
      }
    }
  }

  private static void sendToUser(StandInServer s, int userId, Object... msg) {
    for (StandInServer.Client c : s.clients()) if (c.userId == userId) c.send(msg);
  }

  private static void sendToGroup(StandInServer s, StandInServer.Client from, int groupID, String line) throws Exception {
    JSONObject g = group(s, groupID);
    if (g == null) return;
    for (StandInServer.Client c : s.clients()) {
      boolean blocked;
      synchronized (blockedGroups) {
        blocked = blockedGroups.contains(groupID + ":" + c.userId);
      }
      if (c != from && !blocked && isMember(g, c.userId)) c.send(309, groupID, list(from.userId, from.name, line, 0));
    }
  }

  private static Vector<Object> groupInfo(JSONObject g, int userId) throws Exception {
    int size = g.getJSONArray("members").length();
    return list(g.getInt("groupId"), g.getInt("admin") == userId ? 1 : 0, 0, g.getString("name"), size, size,
        g.getString("description"), 0);
  }

  private static boolean isMember(JSONObject g, int userId) throws Exception {
    synchronized (leftGroups) {
      if (leftGroups.contains(g.getInt("groupId") + ":" + userId)) return false;
    }
    JSONArray m = g.getJSONArray("members");
    for (int i = 0; i < m.length(); i++) if (m.getInt(i) == userId) return true;
    return false;
  }

  private static boolean isAdmin(JSONObject room, int userId) throws Exception {
    JSONArray a = room == null ? new JSONArray() : room.getJSONArray("admins");
    for (int i = 0; i < a.length(); i++) if (a.getInt(i) == userId) return true;
    return false;
  }

  private static JSONObject room(StandInServer s, int roomID) throws Exception {
    return find(s.data.getJSONArray("chatRooms"), "roomId", roomID);
  }

  private static JSONObject group(StandInServer s, int groupID) throws Exception {
    return find(s.data.getJSONArray("chatGroups"), "groupId", groupID);
  }

  private static JSONObject find(JSONArray a, String key, int id) throws Exception {
    for (int i = 0; i < a.length(); i++) if (a.getJSONObject(i).getInt(key) == id) return a.getJSONObject(i);
    return null;
  }

  private static List<StandInServer.Client> members(int roomID) {
    synchronized (roomMembers) {
      return roomMembers.computeIfAbsent(roomID, k -> new ArrayList<>());
    }
  }

  private static synchronized int sid(StandInServer.Client c) {
    return sids.computeIfAbsent(c, k -> newId());
  }

  private static synchronized StandInServer.Client bySid(int sid) {
    for (Map.Entry<StandInServer.Client, Integer> e : sids.entrySet()) if (e.getValue() == sid) return e.getKey();
    return null;
  }

  private static synchronized int newId() {
    return nextId++;
  }

  private static Vector<Object> list(Object... items) {
    Vector<Object> v = new Vector<>();
    for (Object o : items) v.add(o);
    return v;
  }
}
