/*
 * Runs the friends and chat screens on the live app against the server, logged in through a stored
 * account, with extra Peer connections that log in as other users. login sets up FriendsActivity
 * and waits until the session holds two friends and two chat rooms. Each test then pushes server
 * commands or sends from peers, drives the views, and polls with waitFor. Rows are found by title
 * through row and rowView, which build every adapter view afresh, and dialogs are read through
 * ShadowDialog. quit closes every peer and stops the server, so the next test starts from the
 * server's data file.
 */
package com.jalvedex.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.text.Spanned;
import android.text.style.ImageSpan;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.jalvedex.Papaya;
import com.jalvedex.base.EntryActivity;
import com.jalvedex.base.RR;
import com.jalvedex.base.Session;
import com.jalvedex.standin.StandInServer;
import com.jalvedex.testing.AppHarness;
import com.jalvedex.testing.ShadowSdkSandboxAuthority;
import com.jalvedex.testing.ShadowTabChild;
import com.jalvedex.utils.util;
import com.jalvedex.view.AppIconView;
import com.jalvedex.view.LazyImageView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Vector;
import java.util.concurrent.Callable;

/** Friends and chat, on the running app signed in as Alice, against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ShadowSdkSandboxAuthority.class, ShadowTabChild.class})
public class ChatTest {
  private StandInServer server;
  private Session session;
  private ActivityController<FriendsActivity> friendsTabController;
  private FriendsActivity friendsTab;
  // Every Peer opened through peer(), so that quit can close each connection before the next test.
  private final List<Peer> peers = new ArrayList<Peer>();

  @Before
  public void login() throws Exception {
    server = AppHarness.server();
    // Stored in this test's app (util.write would use the one Papaya kept from a test before).
    try (OutputStream out = RuntimeEnvironment.getApplication().openFileOutput("papayaaccount1", 0)) {
      out.write(util.dumps(new Vector<Object>(Arrays.asList("alice@example.com", "secret1".getBytes()))));
    }
    // Setting up FriendsActivity is the only start here; the session is read from Papaya
    // afterwards.
    friendsTabController = Robolectric.buildActivity(FriendsActivity.class).setup();
    friendsTab = friendsTabController.get();
    session = Papaya.getSession();
    // Two friends and two rooms is what the server's data gives this account once login is done.
    waitFor(() -> session.isLoggedIn() && session.getFriends().size() == 2 && session.getChatRooms().size() == 2);
    // Drops the login's requests, so later checks such as cmd 19 see only what the test itself
    // caused.
    server.clearRequests();
    while (next() != null) continue; // drop what the start opened
  }

  @After
  public void quit() throws Exception {
    for (Peer p : peers) p.close();
    AppHarness.quit();
    server.stop(); // the next start reads the data file again: friends removed here come back
  }

  @Test
  public void friendsTabShowsTheCardListsAndOpensChats() {
    waitFor(() -> session.getChatGroups().size() > 0);
    // Command 15 sets the subtitle of user 1002. The wait also needs the row to exist, because the
    // list fills asynchronously.
    server.push(15, 1002, 0, "Playing chess");
    waitFor(() -> row("Bob") >= 0 && "Playing chess".equals(text(rowView(row("Bob")), "subtitle")));
    ListView list = tabList();
    View bob = rowView(row("Bob"));
    assertFalse(text(bob, "time").isEmpty());
    // Each section header must come before its items in the list.
    assertTrue(row("Friends") < row("Bob") && row("Chat groups") < row("Puzzlers") && row("Chat rooms") < row("Lobby"));

    // Clicking a friend opens the chat whose active index is that friend's position in chattings,
    // 0 here.
    list.performItemClick(bob, row("Bob"), 0);
    assertEquals(0, startedChat());
    // Pausing and resuming refreshes the list, which now lists open chats, with user 1002 directly
    // under their header.
    friendsTabController.pause().resume(); // back from the chat: the open chat is listed
    assertEquals(row("Open chats") + 1, row("Bob"));

    ChatGroupCard group = session.getChatGroups().get(0);
    // A null view is passed; only the position is used, and the started chat must be the group's
    // index in chattings.
    list.performItemClick(null, row(group.name), 0);
    assertEquals(session.getChattings().indexOf(group), startedChat());

    list.performItemClick(null, row("Open chats") + 1, 0); // the open chat with Bob
    assertEquals(0, startedChat());
  }

  @Test
  public void contactsFromTheServerStaySortedAndStored() {
    // Each triple is a contact ID, a user ID and a field map with the name under key 1. The empty
    // int array removes no contacts, so three cards join the two friends, making five.
    server.push(2, 2, new int[0], new Vector<Object>(Arrays.asList(50, 1001, ui("Alice"), 51, 13, ui("Thirteen"),
        52, 14, ui("Fourteen"))));
    waitFor(() -> session.getFriends().size() == 5);
    assertEquals("Alice", session.getFriends().get(0).getName()); // your own card first

    // Online friends move up; the command number (13, 14) is not read as a user ID.
    server.push(13, 1002, 14);
    waitFor(() -> session.getFriends().findByUserID(1002).getState() == 1);
    // Order is the account's own card, then online friends, then the rest by name. With 1002 and
    // 14 online this gives the list shown; when 1002 goes offline it drops behind 14.
    assertEquals(Arrays.asList("Alice", "Bob", "Fourteen", "Carol", "Thirteen"), names(session.getFriends()));
    server.push(14, 1002);
    waitFor(() -> session.getFriends().findByUserID(1002).getState() == 0);
    assertEquals(Arrays.asList("Alice", "Fourteen", "Bob", "Carol", "Thirteen"), names(session.getFriends()));

    // Pairs of command and the state it gives user 1003: 28 gives 2, 29 gives 1, 72 gives 3. Each
    // state is awaited before the next push so the checks cannot overlap.
    int[] states = {28, 2, 29, 1, 72, 3};
    for (int i = 0; i < states.length; i += 2) {
      final int want = states[i + 1];
      server.push(states[i], 1003);
      waitFor(() -> session.getFriends().findByUserID(1003).getState() == want);
    }
    server.push(16, new Vector<Object>(Arrays.asList(1003, 0, "Hello", 120)));
    // The trailing 7200 is rendered as the age label; 7200 seconds is 2 hours, hence 2 hours ago.
    server.push(80, new Vector<Object>(Arrays.asList(1002, "Chess", 7200)));
    waitFor(() -> "Chess".equals(session.getFriends().findByUserID(1002).getMiniblog()));
    assertEquals("Hello", session.getFriends().findByUserID(1003).getSubtitle());
    assertEquals("2 hours ago", session.getFriends().findByUserID(1002).getTimeLabel());

    // User ID 0 makes contact 60 a plain contact rather than a friend; the following 2 removes
    // contacts 51 and 52, taking friends from five to three.
    server.push(7, new Vector<Object>(Arrays.asList(60, 0, ui("Dan"))));
    server.push(2, 3, new int[] {51, 52}, new Vector<Object>());
    waitFor(() -> session.getContacts().size() == 1 && session.getFriends().size() == 3);
    // A fresh Session loading its core data reads the lists the running session saved.
    Session stored = new Session(); // the list as saved to papayacontact1
    stored.loadCoreData();
    stored.quit();
    assertEquals(Arrays.asList("Alice", "Bob", "Carol"), names(stored.getFriends()));
    assertEquals(Arrays.asList("Dan"), names(stored.getContacts()));

    // Command 1 gives contact 60 the user ID 1004, which moves the card from contacts to friends.
    server.push(1, 60, 1004); // Dan joined: he becomes a friend
    waitFor(() -> session.getFriends().isFriend(1004) && session.getContacts().size() == 0);
    server.push(2, 4, new int[0], new Vector<Object>(Arrays.asList(60, 0, ui("Dan")))); // and a plain contact again
    waitFor(() -> session.getContacts().size() == 1 && session.getFriends().size() == 3);
  }

  @Test
  public void chatWithAFriend() throws Exception {
    // The peer's login puts user 1002 online, which the next wait sees as state 1.
    Peer bob = peer("bob@example.com", "secret2");
    UserCard b = session.getFriends().findByUserID(1002);
    waitFor(() -> b.getState() == 1);
    ChatActivity chat = chat(b);
    // A second open chat, user 1003, so next_content and previous_content have somewhere to go.
    session.getChattings().add(session.getFriends().findByUserID(1003));
    EditText input = (EditText) chat.findViewById(RR.id("input"));
    input.setText("hi :)");
    input.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
    // The Enter key sends the line: the peer receives command 3 with sender 1001, the text and a
    // trailing 0.
    assertEquals(Arrays.asList(3, 1001, "hi :)", 0), bob.await(3, "hi"));
    waitFor(() -> b.messages.size() == 1); // shown once, when typed
    assertEquals(ChatMessage.SELF, b.messages.get(0).type);
    // The smiley in the own line is rendered as an image span.
    assertTrue(hasImage(b.messages.get(0).message));

    // A line from the peer arrives prefixed with the sender's name, its emoticon also turned into
    // an image.
    bob.send(6, -1, 1001, "hello (y)");
    waitFor(() -> b.messages.size() == 2);
    assertEquals("Bob: hello (y)", b.messages.get(1).message.toString());
    assertTrue(hasImage(b.messages.get(1).message));
    server.push(58, 1002, "Bob is away");
    Papaya.appUrlInfo.put(42, "http://sdkhost.example/a/app42");
    // Command 58 adds a system line, and command 3 with app id 42 adds a line carrying that app's
    // icon. The URL is put into appUrlInfo first so the icon click below has a target.
    server.push(3, 1002, "from my game", 42);
    waitFor(() -> b.messages.size() == 4);
    assertEquals(ChatMessage.SYSTEM, b.messages.get(2).type);
    ListView list = (ListView) chat.findViewById(RR.id("messages"));
    idle();
    assertEquals(4, list.getAdapter().getCount());
    find(list.getAdapter().getView(3, null, list), AppIconView.class).performClick();
    assertEquals("http://sdkhost.example/a/app42", next().getDataString());

    // onActivityResult is protected, so it is called by reflection with request code 1 and a
    // bitmap in data. The app uploads the picture and sends a picture line to the peer.
    Intent photo = new Intent().putExtra("data", Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888));
    ReflectionHelpers.callInstanceMethod(Activity.class, chat, "onActivityResult", ClassParameter.from(int.class, 1),
        ClassParameter.from(int.class, Activity.RESULT_OK), ClassParameter.from(Intent.class, photo));
    assertNotNull(bob.await(3, "[Picture http://sdkhost.example/a/chatphoto"));
    // your picture line shows on the server's ack (11)
    waitFor(() -> b.messages.size() == 6 && b.messages.get(5).type == ChatMessage.SELF && b.messages.get(5).imageUrl != null);
    // Clicking the picture line opens a dialog whose LazyImageView loads that line's image URL.
    list.performItemClick(null, 5, 5);
    assertEquals(b.messages.get(5).imageUrl, find(dialogView(), LazyImageView.class).getImageUrl());
    ShadowDialog.getLatestDialog().dismiss();
    HttpURLConnection picture = (HttpURLConnection) new URL(b.messages.get(5).imageUrl).openConnection();
    assertEquals("image/jpeg", picture.getContentType());
    // The uploaded picture is served as JPEG; a JPEG stream begins with the byte 0xFF.
    assertEquals(0xFF, picture.getInputStream().read());
    bob.close(); // Bob's last connection: he shows offline
    waitFor(() -> b.getState() == 0);

    // next_content and previous_content step through chattings, switching between users 1003 and
    // 1002.
    chat.findViewById(RR.id("next_content")).performClick();
    assertEquals("Carol", name(chat));
    chat.findViewById(RR.id("previous_content")).performClick();
    assertEquals("Bob", name(chat));

    action(chat, "Visit home");
    // Visit home opens a web page whose URL carries the friend's uid.
    assertTrue(next().getStringExtra("init_url").contains("uid=1002"));
    action(chat, "Remove friend");
    // Remove asks for confirmation; the Remove button sends cmd 19.
    button("Remove");
    waitFor(() -> server.requests().contains("cmd 19"));
    assertFalse(session.getFriends().isFriend(1002));
    // A fresh login of the same account gets a friend list without user 1002, so the removal is
    // kept on the server.
    assertFalse(peer("alice@example.com", "secret1").await(2).toString().contains("Bob")); // not back on a new login
    // With the removed friend's chat gone, the screen moves to the remaining chat.
    assertEquals("Carol", name(chat));
    session.getChattings().add(b);
    session.getChattings().remove(session.getFriends().findByUserID(1003)); // Carol's chat closed elsewhere
    // Firing the change makes the open screen re-read chattings; its current card has been
    // removed, so it switches to 1002.
    session.getChattings().fireDataStateChanged();
    assertEquals("Bob", name(chat));
    action(chat, "Close");
    assertTrue(chat.isFinishing());
  }

  @Test
  public void chatRooms() throws Exception {
    // Command 91 sets the active count of room 1 to 7, and command 92 sets the rule of room 2.
    server.push(91, 1, 7);
    server.push(92, 2, "No spoilers");
    ChatRoomCard lobby = session.getChatRooms().findByRoomID(1);
    waitFor(() -> "No spoilers".equals(session.getChatRooms().findByRoomID(2).rule) && lobby.activeUserCount == 7);
    Peer bob = peer("bob@example.com", "secret2");
    // The same row click means two things: outside the room it enters it, inside the room it opens
    // the room's chat.
    tabList().performItemClick(null, row("Lobby"), 0); // not in the room: enter it
    waitFor(() -> lobby.getState() == 1 && lobby.users.size() == 1);
    tabList().performItemClick(null, row("Lobby"), 0); // in it: open its chat
    assertEquals(session.getChattings().indexOf(lobby), startedChat());
    bob.send(27, 1);
    // The peer's own reply to 27 lists the room's users; element 1 of its payload is the peer's
    // entry, whose element 4 is the sid the app must store.
    List<?> bobInRoom = (List<?>) ((List<?>) bob.await(27).get(2)).get(1);
    waitFor(() -> lobby.users.size() == 2);
    assertEquals("Bob entered the room.", last(lobby));
    assertEquals(bobInRoom.get(4), lobby.findUser(1002).sid);
    assertFalse(lobby.findUser(1002).admin);

    ChatActivity chat = chat(lobby);
    type(chat, "hey all");
    assertEquals("hey all", bob.await(26).get(4));
    bob.send(22, 1, "hi Alice");
    waitFor(() -> "Bob: hi Alice".equals(last(lobby)));
    // The own line is shown once, when typed; the server's copy is not added again.
    assertEquals(1, lobby.messages.stream().filter(m -> m.message.toString().contains("hey all")).count()); // no echo
    Peer carol = peer("carol@example.com", "secret3");
    carol.send(27, 1);
    waitFor(() -> lobby.findUser(1003) != null);
    // Closing the peer's connection removes the user from the room with a left message.
    carol.close();
    waitFor(() -> lobby.findUser(1003) == null && "Carol left the room.".equals(last(lobby)));

    int aliceSid = lobby.findUser(1001).sid;
    // A private line from a user not on the white list is refused: the app sends cmd 62 and the
    // peer gets a 37 whose first value is 0.
    bob.send(32, aliceSid, "psst"); // Bob is not on the white list: turned down
    waitFor(() -> server.requests().contains("cmd 62"));
    assertEquals(0, ((List<?>) bob.await(37).get(4)).get(0));
    action(chat, "Allow private chat");
    assertTrue(session.getPrivateChatWhiteList().contains(1002));
    bob.send(32, aliceSid, "psst again");
    // Once allowed, the private line opens a private chat, which is also added to chattings.
    waitFor(() -> session.getPrivateChats().size() == 1);
    assertTrue(session.getChattings().contains(session.getPrivateChats().get(0)));
    assertEquals("Bob: psst again", last(session.getPrivateChats().get(0)));

    action(chat, "Users in room");
    ListView users = find(dialogView(), ListView.class);
    assertEquals("Alice (admin)", users.getAdapter().getItem(0));
    // Clicking the second user opens that user's action list, from which Kick is picked.
    users.performItemClick(null, 1, 1); // Bob: his actions
    pick("Kick");
    assertNotNull(bob.await(59));
    waitFor(() -> lobby.users.size() == 1);
    assertEquals("Bob was removed from the room.", last(lobby));

    // Command 56 reports a failed kick of user 1003 and command 34 closes room 1 with a message.
    // The failure line is second to last because the closing line follows it.
    server.push(56, new Vector<Object>(Arrays.asList(1, "Carol", 0)), 0, 1003);
    server.push(34, 1, 0, "The room is closing.");
    waitFor(() -> lobby.getState() == 0 && "The room is closing.".equals(last(lobby)));
    assertEquals("Could not kick Carol", lobby.messages.get(lobby.messages.size() - 2).message.toString());
    // Command 59 for room 1 tells the account it was removed, shown with the base_meout text.
    server.push(59, 1);
    waitFor(() -> Papaya.getString("base_meout").equals(last(lobby)));
  }

  @Test
  public void chatGroups() throws Exception {
    waitFor(() -> session.getChatGroups().findByGroupID(501) != null);
    ChatGroupCard group = session.getChatGroups().findByGroupID(501);
    Peer bob = peer("bob@example.com", "secret2");
    ChatActivity chat = chat(group);
    type(chat, "hi group");
    // The peer receives the group line as command 309, with the text at element 2 of its payload.
    assertEquals("hi group", ((List<?>) bob.await(309).get(2)).get(2));
    waitFor(() -> group.messages.size() == 1);
    bob.send(308, 501, "hello");
    waitFor(() -> "Bob: hello".equals(last(group)));
    server.push(317, 501, "Welcome to Puzzlers");
    waitFor(() -> "Welcome to Puzzlers".equals(last(group)));

    action(chat, "Group members");
    assertEquals("Bob", find(dialogView(), ListView.class).getAdapter().getItem(0));
    ShadowDialog.getLatestDialog().dismiss();
    action(chat, "Block group messages");
    waitFor(() -> server.requests().contains("cmd 315"));
    // A line sent while messages are blocked must never appear in the group, which the check after
    // unblocking confirms.
    bob.send(308, 501, "while blocked");
    // The action list offers Unblock only while the group is blocked; unblocking resets
    // memberAttribute to 0.
    action(chat, "Unblock group messages"); // offered now that the group is blocked
    assertEquals(0, group.memberAttribute);
    bob.send(308, 501, "unblocked");
    waitFor(() -> "Bob: unblocked".equals(last(group)));
    assertFalse(group.messages.stream().anyMatch(m -> m.message.toString().contains("while blocked")));
    action(chat, "Manage group");
    assertTrue(next().getStringExtra("init_url").contains("static_manage_chatgroup?gid=501"));

    server.push(313, new Vector<Object>(Arrays.asList(600, 0, 0, "Chess club", 1, 5, "Chess", 0)));
    server.push(312, new Vector<Object>(Arrays.asList(601, 0, 0, "Go club", 1, 3, "Go", 0)));
    // A second 312 for group 601 updates the existing card, so the count of groups stays at three
    // and only activeUserCount changes to 2.
    server.push(312, new Vector<Object>(Arrays.asList(601, 0, 0, "Go club", 2, 3, "Go", 0)));
    waitFor(() -> session.getChatGroups().size() == 3 && session.getChatGroups().findByGroupID(601).activeUserCount == 2);
    // Command 314 removes group 600 and command 307 removes group 601, leaving one group.
    for (int cmd : new int[] {314, 307}) server.push(cmd, cmd == 314 ? 600 : 601);
    waitFor(() -> session.getChatGroups().size() == 1);

    action(chat, "Leave and close group");
    // Leaving sends cmd 306, which also reaches the peer, and the session drops the group.
    button("Leave");
    waitFor(() -> server.requests().contains("cmd 306"));
    assertNotNull(bob.await(306));
    assertEquals(0, session.getChatGroups().size());
  }

  @Test
  public void imAccounts() {
    session.addIMAccount(1, "alice@im.example", "impass");
    IMCardList im = session.findIM(1, "alice@im.example");
    // Right after adding, the account is in state 2; it reaches state 3 once connected with its
    // one buddy.
    assertEquals(2, im.getImState());
    waitFor(() -> im.getImState() == 3 && im.size() == 1);
    IMUserCard dave = im.get(0);
    assertEquals("Dave", dave.getTitle());
    assertEquals("Away for lunch", dave.getSubtitle());
    assertTrue(session.getCardLists().contains(im));
    idle();
    tabList().performItemClick(null, row("Dave"), 0);
    assertEquals(session.getChattings().indexOf(dave), startedChat());
    server.push(8, im.imID, "dave@im.example", "lunch?");
    // Command 8 is an incoming line; command 11 shows a line as the account's own, as if it were
    // sent from another connection.
    server.push(11, im.imID, "dave@im.example", "sure"); // a line sent from another connection
    waitFor(() -> dave.messages.size() == 2);
    assertEquals("Dave: lunch?", dave.messages.get(0).message.toString());
    assertEquals(ChatMessage.SELF, dave.messages.get(1).type);

    session.addIMAccount(1, "bob@im.example", "wrong");
    // A wrong password leaves the account in state 1.
    waitFor(() -> session.findIM(1, "bob@im.example").getImState() == 1);
    IMAccountList stored = new IMAccountList();
    stored.loadFromFile("papayaim1");
    // Both accounts are stored in papayaim1, the failed one included, with passwords kept.
    assertEquals(2, stored.size());
    assertEquals("impass", stored.get(0).password);

    session.getChattings().add(dave);
    // Closing the account removes its buddies from chattings and sets both the account and the
    // buddy offline.
    session.closeIM(im);
    assertFalse(session.getChattings().contains(dave));
    assertEquals(1, im.getImState());
    assertEquals(0, dave.getState());
  }

  @Test
  public void unreadCountShowsOnTheChatTab() throws Exception {
    Peer bob = peer("bob@example.com", "secret2");
    bob.send(6, -1, 1001, "one");
    bob.send(6, -1, 1001, "two");
    // Two unread lines from user 1002 give the chat tab the label 2.
    waitFor(() -> "2".equals(Papaya.getTabBadgeValues().getLabel(EntryActivity.TAB_CHAT, null)));
    chat(session.getFriends().findByUserID(1002));
    // Opening the chat marks the lines read, which removes the label.
    assertNull(Papaya.getTabBadgeValues().getLabel(EntryActivity.TAB_CHAT, null));
  }

  @Test
  public void addressBookSync() {
    // FakeContacts keeps static lists, so they are cleared before the rows are added.
    FakeContacts.people.clear();
    FakeContacts.add("Bob", null, "bob@example.com"); // also on the server
    FakeContacts.add("Erin", "555-12 34", null); // only on the phone
    FakeContacts.add("Dan", null, "dan@example.com"); // a user of the server, by a home e-mail
    Robolectric.setupContentProvider(FakeContacts.class, "contacts");
    int carol = session.getFriends().findByUserID(1003).getContactID();

    // Import uploads phone-only rows, removes server contacts absent from the phone (cmd 19), and
    // makes the row whose e-mail matches a server user a friend (1004).
    ContactManager.importContacts(); // Erin goes to the server, Carol (not on the phone) off it
    waitFor(() -> names(session.getContacts()).equals(Arrays.asList("Erin")) && server.requests().contains("cmd 19")
        && session.getFriends().isFriend(1004));
    // Separators are stripped from the phone number: 555-12 34 becomes 5551234.
    assertEquals("5551234", session.getContacts().get(0).gettel1());
    assertNull(session.getAllContacts().findByContactID(carol));

    server.push(2, 9, new int[0], new Vector<Object>(Arrays.asList(70, 0, ui("Frank"))));
    waitFor(() -> session.getContacts().size() == 2);
    FakeContacts.add("Gina", "555", null);
    ContactManager.exportContacts(); // Frank goes to the phone, Gina off it
    // Export inserts the server-only contact into the phone and deletes the phone-only row added
    // after import, the fourth row, ID 4.
    waitFor(() -> FakeContacts.inserted.contains("Frank") && FakeContacts.deleted.contains(4L));

    // Added by hand, with its ID following the same one-based numbering.
    FakeContacts.people.add(new Object[] {FakeContacts.people.size() + 1L, "Hank", "556", "1 Main St", 2}); // a postal address
    server.clearRequests();
    ContactManager.mergeContacts();
    waitFor(() -> session.getContacts().size() == 3);
    // A contact with no e-mail is stored with ~ as its e-mail.
    assertEquals("~", session.getContacts().get(names(session.getContacts()).indexOf("Hank")).getemail()); // no e-mail
    // The merge sends exactly one request, cmd 17.
    assertEquals(Arrays.asList("cmd 17"), server.requests());
  }

  // helpers

  private static HashMap<Integer, Object> ui(String name) {
    // A mutable field map holding only the name under key 1.
    return new HashMap<Integer, Object>(Collections.singletonMap(1, name));
  }

  private static List<String> names(UserCardList list) {
    List<String> names = new ArrayList<String>();
    for (UserCard c : list.toList()) names.add(c.getName());
    return names;
  }

  private Peer peer(String phone, String password) throws Exception {
    Peer p = new Peer(phone, password);
    peers.add(p);
    return p;
  }

  // Adds the card to chattings, then opens ChatActivity on whatever index the card has there.
  private ChatActivity chat(Card card) {
    session.getChattings().add(card);
    return Robolectric.buildActivity(ChatActivity.class, new Intent().putExtra("active", session.getChattings().indexOf(card)))
        .setup().get();
  }

  /** Types the line and sends it with the keyboard's send key. */
  private static void type(ChatActivity chat, String line) {
    EditText input = (EditText) chat.findViewById(RR.id("input"));
    input.setText(line);
    // Sends through the editor's send action, a different path from the Enter key used in
    // chatWithAFriend.
    input.onEditorAction(EditorInfo.IME_ACTION_SEND);
  }

  private static String last(Card c) {
    // Idles first so pending work has updated the messages; returns null for a card with no
    // messages.
    idle();
    return c.messages.isEmpty() ? null : String.valueOf(c.messages.get(c.messages.size() - 1).message);
  }

  private static boolean hasImage(CharSequence s) {
    return ((Spanned) s).getSpans(0, s.length(), ImageSpan.class).length > 0;
  }

  private static void waitFor(Callable<Boolean> cond) {
    // Fails the test if the condition does not hold within 5 s.
    assertTrue(AppHarness.idleUntil(cond, 5000));
  }

  private static void idle() {
    // An always-true condition with no timeout: a single idling pass that lets pending work run
    // before views are read.
    AppHarness.idleUntil(() -> true, 0);
  }

  private static Intent next() {
    idle();
    // Null when nothing has been started since the last call.
    return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
  }

  /** The "active" extra of the next started ChatActivity. */
  private static int startedChat() {
    Intent i = next();
    assertEquals(ChatActivity.class.getName(), i.getComponent().getClassName());
    // -1 when the active extra is missing.
    return i.getIntExtra(ChatActivity.EXTRAS_INT_ACTIVE, -1);
  }

  private int row(String title) {
    for (int i = 0; i < tabList().getAdapter().getCount(); i++) {
      View v = rowView(i);
      // Section headers are plain TextViews; card rows carry the title in a title child. Returns
      // -1 when no row matches.
      String t = v instanceof TextView ? ((TextView) v).getText().toString() : text(v, "title");
      if (title.equals(t)) return i;
    }
    return -1;
  }

  private View rowView(int i) {
    return tabList().getAdapter().getView(i, null, tabList());
  }

  private ListView tabList() {
    // The first ListView in the friends tab's window.
    return find(friendsTab.getWindow().getDecorView(), ListView.class);
  }

  private static String name(ChatActivity chat) {
    return ((TextView) chat.findViewById(RR.id("name"))).getText().toString();
  }

  private static String text(View row, String id) {
    return ((TextView) row.findViewById(RR.id(id))).getText().toString();
  }

  // Depth-first; returns the first view of the given type, or null.
  private static <T extends View> T find(View v, Class<T> type) {
    if (type.isInstance(v)) return type.cast(v);
    for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
      T t = find(((ViewGroup) v).getChildAt(i), type);
      if (t != null) return t;
    }
    return null;
  }

  private static View dialogView() {
    idle();
    Dialog d = ShadowDialog.getLatestDialog();
    // The latest dialog may already be dismissed, so it must still be showing.
    assertTrue(d.isShowing());
    return d.getWindow().getDecorView();
  }

  /** Opens the chat screen's action list and picks the action with this label. */
  private static void action(ChatActivity chat, String label) {
    chat.findViewById(RR.id("actions")).performClick();
    pick(label);
  }

  /** Picks the item with this label in the list of the dialog on screen. */
  private static void pick(String label) {
    ListView list = find(dialogView(), ListView.class);
    ListAdapter a = list.getAdapter();
    for (int i = 0; i < a.getCount(); i++) {
      // Items are compared as strings, so labels must match exactly; when none matches, an
      // AssertionError is thrown.
      if (label.equals(String.valueOf(a.getItem(i)))) {
        list.performItemClick(a.getView(i, null, list), i, i);
        idle();
        return;
      }
    }
    throw new AssertionError("no item " + label);
  }

  private static void button(String label) {
    View root = dialogView();
    ArrayList<View> found = new ArrayList<View>();
    // findViewsWithText can also match views whose text only contains the label, so only the first
    // Button found is clicked.
    root.findViewsWithText(found, label, View.FIND_VIEWS_WITH_TEXT);
    for (View v : found) {
      if (v instanceof Button) {
        v.performClick();
        idle();
        return;
      }
    }
    throw new AssertionError("no button " + label);
  }
}
