/*
 * Keeps the signed-in user's session for a chat and game client: credentials, contacts split into
 * friends and plain contacts, open chats, chat rooms, chat groups, private chats and IM accounts.
 * Outgoing actions such as login, chat text, photos and IM account adds go out through
 * Papaya.send. The server's replies arrive as command vectors in handleServerResponse, whose
 * switch updates the cards and fires data-state changes so listeners refresh. The constructor
 * registers the connection delegate, initialize registers the command IDs and builds cardLists,
 * loadCoreData restores stored credentials and contacts, and quit saves and unregisters. State is
 * kept under named storage keys, and logout or a failed login deletes all of them.
 */
package com.jalvedex.base;

import android.app.Application;
import android.content.Intent;

import com.jalvedex.PPYActivityManager;
import com.jalvedex.Papaya;
import com.jalvedex.analytics.PPYReferralReceiver;
import com.jalvedex.billing.PPYBillingManager;
import com.jalvedex.chat.Card;
import com.jalvedex.chat.CardList;
import com.jalvedex.chat.ChatActivity;
import com.jalvedex.chat.ChatGroupCard;
import com.jalvedex.chat.ChatGroupCardList;
import com.jalvedex.chat.ChatGroupUserCard;
import com.jalvedex.chat.ChatMessageIndicatorService;
import com.jalvedex.chat.ChatRoomCard;
import com.jalvedex.chat.ChatRoomCardList;
import com.jalvedex.chat.ChatRoomUserCard;
import com.jalvedex.chat.ChattingCardList;
import com.jalvedex.chat.ContactCardList;
import com.jalvedex.chat.FriendCardList;
import com.jalvedex.chat.IMAccountList;
import com.jalvedex.chat.IMCardList;
import com.jalvedex.chat.IMUserCard;
import com.jalvedex.chat.PrivateChatCardList;
import com.jalvedex.chat.PrivateChatUserCard;
import com.jalvedex.chat.UserCard;
import com.jalvedex.chat.UserCardList;
import com.jalvedex.facebook.FacebookWrapper;
import com.jalvedex.game.CanvasActivity;
import com.jalvedex.login.LoginWebActivity;
import com.jalvedex.service.AppManager;
import com.jalvedex.utils.AbstractDataStateProvider;
import com.jalvedex.utils.IOUtils;
import com.jalvedex.utils.LangUtils;
import com.jalvedex.utils.LogUtils;
import com.jalvedex.utils.MainThreadCallback;
import com.jalvedex.utils.SysUtils;
import com.jalvedex.utils.ViewUtils;
import com.jalvedex.utils.util;

import edu.umd.cs.findbugs.annotations.CheckForNull;
import edu.umd.cs.findbugs.annotations.NonNull;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Vector;

public class Session extends AbstractDataStateProvider implements CmdHandler, MainThreadCallback, PotpConnectionDelegate {
	/**
	 * Static, so it is shared by every Session. Its user ID comes from the login response and
	 * clearSessionData sets it back to 0. Its name is always the localized "me" string.
	 */
	public static final UserCard SELF_CARD = new UserCard() {
		@Override
		public String getName() {
			return Papaya.getString("me");
		}
	};
	
	/**
	 * Login state hangs on this value: isLoggedIn tests it for emptiness. It is set from a
	 * successful login response and set to null by clearSessionData.
	 */
	private String sessionID;
	private String dispname;
	private String phone;
	/**
	 * Sent as raw bytes in the login command. It is restored from storage by loadLogin, or built
	 * from the server's string with String.getBytes, which uses the platform default charset, in
	 * command 10001.
	 */
	private byte[] pass;
	/**
	 * -1 until a contact list arrives. It is sent with every phone login, replaced by command 2,
	 * bumped by increaseRevision and reset to -1 by clearSessionData. saveCards stores it as the
	 * first storage element.
	 */
	private int revision = -1;
	
	/**
	 * Gender and birthDay are written only by command 93.
	 */
	private int gender;
	private String birthDay;
	
	/**
	 * Filled only by loadCards, from the "old" section of the contact storage. saveCards always
	 * writes a count of 0 for that section, so after a save and reload this list stays empty.
	 */
	private UserCardList oldUsers = new UserCardList();
	/**
	 * Holds every contact card. insertUserCard and removeUserCard also place each card in friends
	 * when its user ID is non-zero, or in contacts when it is 0.
	 */
	private UserCardList allContacts = new UserCardList();
	private FriendCardList friends = new FriendCardList();
	private ContactCardList contacts = new ContactCardList();
	private ChattingCardList chattings = new ChattingCardList();
	private ChatRoomCardList chatRooms = new ChatRoomCardList();
	private ChatGroupCardList chatGroups = new ChatGroupCardList();
	private PrivateChatCardList privateChats = new PrivateChatCardList();
	private IMAccountList ims = new IMAccountList();

	/**
	 * Ordered list of card lists built by refreshCardLists: chattings, each IM account,
	 * chatGroups, chatRooms, friends, then contacts. privateChats is not part of it.
	 */
	private List<CardList> cardLists = new ArrayList<CardList>();
	/**
	 * User IDs whose private chat start (command 37) is accepted; any other sender is refused with
	 * command 62. The 100 is only the initial capacity.
	 */
	private HashSet<Integer> privateChatWhiteList = new HashSet<Integer>(100);
	private HashSet<Integer> acceptedChatRoomRules = new HashSet<Integer>(4);
	
	/**
	 * Public and replaced wholesale by loadMiscData, so holders of the old reference will not see
	 * later changes. saveGameGuide writes it under "papayagameguide".
	 */
	public HashMap<Integer, Integer> displayGuide = new HashMap<Integer, Integer>();
	/**
	 * Queue of cards waiting for a server-assigned contact ID. Command 1 takes the head of the
	 * queue when it reports a contact ID this session doesn't know.
	 */
	private UserCardList waitAdds = new UserCardList();
	/**
	 * Buffer of contact update lists. Command 7 appends one. Command 2 appends its own list,
	 * applies every buffered list in arrival order and then clears the buffer.
	 */
	private List<List> updates = new ArrayList<List>();

	public Session() {
		// Dereferences Papaya.papaya directly, so the connection thread must exist before a
		// Session is built.
		Papaya.papaya.addConnectionDelegate(this);
	}

	/**
	 * Must run before this handler can receive commands, because registerCommands is what routes
	 * the IDs here; refreshCardLists then builds the initial view.
	 */
	public void initialize() {
		registerCommands();
		refreshCardLists();
	}
	
	public void refreshCardLists() {
		cardLists.clear();
		cardLists.add(chattings);
		// Each IMCardList is itself a card list, so each IM account shows up as a separate entry
		// between chattings and chatGroups.
		cardLists.addAll(ims);
		cardLists.add(chatGroups);
		cardLists.add(chatRooms);
		cardLists.add(friends);
		cardLists.add(contacts);
	}
	
	public void quit() {
		// Saving only makes sense with a session. The null check lets quit run after the
		// connection thread is gone.
		if (this.isLoggedIn()) {
			saveData();
		}
		if(Papaya.papaya != null) {
			Papaya.papaya.removeConnectionDelegate(this);
		}
	}

	/* getters and setters */

	public String getSessionID() {
		return sessionID;
	}
	public void setSessionID(String sessionID) {
		this.sessionID = sessionID;
	}
	public String getDispname() {
		return dispname;
	}
	public void setDispname(String dispname) {
		this.dispname = dispname;
	}
	public String getPhone() {
		return phone;
	}
	public void setPhone(String phone) {
		this.phone = phone;
	}
	public byte[] getPass() {
		return pass;
	}
	public void setPass(byte[] pass) {
		this.pass = pass;
	}
	public UserCardList getAllContacts() {
		return allContacts;
	}
	public FriendCardList getFriends() {
		return friends;
	}
	public ContactCardList getContacts() {
		return contacts;
	}
	public ChattingCardList getChattings() {
		return chattings;
	}
	public ChatRoomCardList getChatRooms() {
		return chatRooms;
	}
	public ChatGroupCardList getChatGroups() {
		return chatGroups;
	}
	public IMAccountList getIms() {
		return ims;
	}
	public PrivateChatCardList getPrivateChats() {
		return privateChats;
	}
	public List<CardList> getCardLists() {
		return cardLists;
	}
	public HashSet<Integer> getPrivateChatWhiteList() {
		return privateChatWhiteList;
	}
	public HashSet<Integer> getAcceptedChatRoomRules() {
		return acceptedChatRoomRules;
	}
	public UserCardList getWaitAdds() {
		return waitAdds;
	}
	
	/* functional methods */
	
	public boolean isLoggedIn() {
		// True whenever sessionID is not empty as LangUtils.isEmpty judges it, which is after a
		// successful login response and before clearSessionData.
		return !LangUtils.isEmpty(sessionID);
	}
	
	public int getUserID() {
		return SELF_CARD.getUserID();
	}
	
	/**
	 * Chooses the command and target from the card's runtime type. The first matching instanceof
	 * branch wins, so a card whose class extends an earlier-checked type is sent by that earlier
	 * branch. For 1:1 text the second argument is -1 for a friend, or the account's imID for IM
	 * users, and the same values come back in the ack of command 11.
	 */
	public void sendChatMessage(Card c, final String msg) {
		if (c instanceof UserCard) {
			Papaya.send(6, -1, ((UserCard) c).getUserID(), msg);
		} else if (c instanceof IMUserCard) {
			Papaya.send(6, ((IMUserCard) c).im.imID, ((IMUserCard) c).username, msg);
		} else if (c instanceof ChatRoomCard) {
			Papaya.send(22, ((ChatRoomCard) c).roomID, msg);
		} else if (c instanceof PrivateChatUserCard) {
			Papaya.send(32, ((PrivateChatUserCard) c).sid, msg);
		} else if (c instanceof ChatGroupCard) {
			Papaya.send(308, ((ChatGroupCard) c).groupID, msg);
		} else {
			LogUtils.e("Unknown card to send text: " + c);
		}
	}
	
	/**
	 * Handles only friend, IM user and chat group cards; -2 marks a group, matching how command 11
	 * looks up groups. For any other card type nothing is sent and no "sending photo" notice is
	 * added.
	 */
	public void sendPhoto(Card c, byte[] imageData, String imageFmt) {
		boolean sent = true;
		if (c instanceof UserCard) {
			Papaya.send(7, -1, ((UserCard) c).getUserID(), imageData, imageFmt);
		} else if (c instanceof IMUserCard) {
			Papaya.send(7, ((IMUserCard) c).im.imID, ((IMUserCard) c).username, imageData, imageFmt);
		} else if (c instanceof ChatGroupCard) {
			Papaya.send(7, -2, ((ChatGroupCard) c).groupID, imageData, imageFmt);
		} else {
			sent = false;
		}
		if (sent) {
			c.addSystemMessage(Papaya.getString("chat_msg_sending_photo"));
			c.fireDataStateChanged();
		}
	}
	
	/**
	 * Three paths. With no phone but a valid Facebook session, it sends the access token as 10001;
	 * the server replies with phone and password in case 10001, which calls login again and now
	 * takes the phone path. With a phone, it sends login command 0 with version, credentials,
	 * revision, source, screen size and language. With neither, it opens the web login screen. It
	 * does nothing while the connection thread is null.
	 */
	public void login() {
		PapayaThread papaya = Papaya.papaya;
		if(papaya != null) {
			if (this.phone == null && FacebookWrapper.isSessionValid()) {
				PPYActivityManager.showOverlayDialog(PPYActivityManager.DIALOG_TYPE_LOGIN);
				Papaya.send(10001, FacebookWrapper.getAccessToken());
			} else if (this.phone != null) {
				PPYActivityManager.showOverlayDialog(PPYActivityManager.DIALOG_TYPE_LOGIN);
				papaya.send(0, 6, PapayaConfig.VERSION, this.phone, this.pass, this.revision,
						PapayaConfig.SOURCE, SysUtils.WIDTH, "en", SysUtils.HEIGHT);
				// When a persistent game canvas is open, its game ID is sent right after the login
				// request.
				CanvasActivity ca = PPYActivityManager.findSingletonActivity(CanvasActivity.class);
				if (ca != null && ca.canPersistent()) {
					papaya.send(56, 0, ca.engine.gameid);
				}
			}else {
				PPYActivityManager.startActivity(new Intent(Papaya.getApplicationContext() ,LoginWebActivity.class));
			}
		}
	}
	
	/**
	 * Deletes stored data before clearing memory, so neither saved credentials nor cached contacts
	 * survive. It fires no listener itself, and afterwards isLoggedIn is false because sessionID
	 * is null.
	 */
	public void logout() {
		LogUtils.i("Logging out papaya!");
		FacebookWrapper.logout();
		clearRMSData();
		clearSessionData();
	}
	
	/* event handlers */
	
	@Override
	public void handleServerResponse(Vector<Object> s) {
		// Element 0 is the command ID. The meaning and position of the remaining elements depend
		// on the command, as each case reads them.
		int cmd = LangUtils.sgetInt(s, 0);
		switch (cmd) {
		case 0: { // login response
			// A String at index 1 is the new session ID and marks success; otherwise index 1
			// carries an integer error code.
			if (s.get(1) instanceof String) {
				// IM accounts and the game guide are restored before the session fields are set.
				loadMiscData();
				
				this.sessionID = (String) LangUtils.sget(s, 1);
				this.dispname = (String) LangUtils.sget(s, 3);
				
				// The user's own ID is at index 9, defaulting to -1 when absent.
				int userID = LangUtils.sgetInt(s, 9, -1);
				SELF_CARD.setUserID(userID);
				SELF_CARD.setState(1);
				SELF_CARD.fireDataStateChanged();
				// If the user's own card is among the friends, it is removed and put back with
				// insertSort so it returns to a sorted position after the state change above.
				UserCard uc = this.friends.findByUserID(userID);
				if (uc != null) {
					this.friends.remove(uc);
					this.friends.insertSort(uc);
				}
				
				
				util.write("papayauserid", util.dumps(userID));
				PPYActivityManager.removeOverlayDialog(PPYActivityManager.DIALOG_TYPE_LOGIN);
				PPYActivityManager.removeOverlayDialog(PPYActivityManager.DIALOG_TYPE_CONNECT_EXIT);
				
				// Device registration. The last field is an MD5 of the device ID joined with
				// PapayaConfig.ID_STR.
				Papaya.send(77, SysUtils.DEVICE_ID, SysUtils.DEVICE_NAME, SysUtils.MODEL_NAME,
						SysUtils.MODEL_NAME, "Android", SysUtils.VERSION_NAME, util.getmd5(util.utf8_encode(SysUtils.DEVICE_ID + PapayaConfig.ID_STR)));
				
				// A failure while gathering referral, system or telephony info, or while sending
				// the report, is only logged, and the rest of the login handling still runs.
				try {
					Application ctx = Papaya.getApplicationContext();
					Papaya.send(112, PPYReferralReceiver.getReferrer(ctx),
							SysUtils.getSystemInfo(null, ctx).toString(), SysUtils.getTelephonyInfo(null, ctx).toString());
					
					AppManager.sendReport();
				} catch (Exception e) {
					LogUtils.w("Failed to send 112: " + e);
				}
				
				//Request the chatgroup info
				Papaya.send(300);
				Papaya.send(82);
				
				// The billing purchase database is opened per user, so it needs the user ID just
				// received.
				PPYBillingManager.getBilling().initPurchaseDB(userID);
				
				// saveLogin stores phone and password only when no Facebook session is valid.
				saveLogin();

				ViewUtils.showMoreTipToast();
			} else {
				// Codes 0, 1 and 2 map to localized reasons, and code 3 uses the server's own text
				// at index 2. Any other code keeps the generic login-failure text. For example,
				// [0, 3, "Text"] shows "Text".
				int errCode = LangUtils.sgetInt(s, 1);
				String msg = Papaya.getString(RR.stringID("base_loginfail"));
				
				if (errCode == 0) {
					msg = Papaya.getString(RR.stringID("base_failreason"));
				} else if (errCode == 1) {
					msg = Papaya.getString(RR.stringID("base_failreason1"));
				} else if (errCode == 2) {
					msg = Papaya.getString(RR.stringID("base_failreason2"));
				} else if (errCode == 3) {
					msg = (String) s.get(2);
				}
				
				PPYActivityManager.removeOverlayDialog(PPYActivityManager.DIALOG_TYPE_LOGIN);
				PPYActivityManager.removeOverlayDialog(PPYActivityManager.DIALOG_TYPE_CONNECT_EXIT);
				FacebookWrapper.logout();
				// The message reaches the web login screen as the "error" extra. Stored and
				// in-memory data are then wiped, so a later loadLogin finds no credentials.
				PPYActivityManager.startActivity(new Intent(Papaya.getApplicationContext() ,LoginWebActivity.class).putExtra("error", msg));
				clearRMSData();
				clearSessionData();
				chattings.fireDataStateChanged();
				fireDataStateChanged();
			}
			break;
		}
		case 1: // on alias updated
			// Payload is (contactID, userID) pairs from index 1. For example, [1, 10, 500, 11, 0]
			// gives contact 10 user ID 500, which moves it to friends, and contact 11 user ID 0,
			// which puts it in contacts.
			for (int i = 1; i < s.size(); i += 2) {
				int contactID = LangUtils.sgetInt(s, i);
				UserCard uc = this.allContacts.findByContactID(contactID);
				if(uc != null) {
					// The card is removed before its user ID changes, because removeUserCard picks
					// friends or contacts from the current ID; changing the ID first would look in
					// the wrong list.
					removeUserCard(uc);
					uc.setState(0);
					uc.setUserID(LangUtils.sgetInt(s, i+1,0));
				} else {
					// A contact ID this session doesn't know is taken as the answer for the oldest
					// pending add in waitAdds.
					if(waitAdds.size() > 0) {
						uc = waitAdds.remove(0);
						if(uc != null) {
							uc.setContactID(LangUtils.sgetInt(s, i));
							uc.setUserID(LangUtils.sgetInt(s, i+1,0));
						}
					} else {
						LogUtils.e("wait add is empty?");
					}
				}
				// insertUserCard ignores null, so an empty waitAdds only produces the log line.
				insertUserCard(uc);
			}
			break;
		case 2: { // contact list
			// Index 1 holds the revision, index 2 an int[] of deleted contact IDs, and index 3 a
			// flat list of triples (contactID, userID, info map). Deleted IDs that are not found
			// yield null, which removeUserCard ignores.
			this.revision = LangUtils.sgetInt(s, 1);
			int[] delete = (int[]) LangUtils.sget(s, 2);
			for(int i=0; i<delete.length; i++){
				removeUserCard(allContacts.findByContactID(delete[i]));
			}
			updates.add( (List) s.get(3) );
			for(List update : updates) {
				for(int i=0; i<update.size(); i+=3) {
					int contactID = LangUtils.sgetInt(update, i);
					UserCard uc = this.allContacts.findByContactID(contactID);
					// A known contact is removed, updated and reinserted, so it moves between
					// friends and contacts if its user ID changed to or from 0.
					if(uc != null) {
						removeUserCard(uc);
						uc.setUI((HashMap) update.get(i + 2));
						uc.setUserID(LangUtils.sgetInt(update,i+1));
						insertUserCard(uc);
					} else {
						uc = new UserCard( (HashMap) update.get(i + 2));
						uc.setContactID(contactID);
						uc.setUserID(LangUtils.sgetInt(update,i+1));
						insertUserCard(uc);
					}
				}
			}
			updates.clear();
			// The contact cache is written after each full contact list.
			saveCards();
			break;
		}
		case 3: { // message from
			// The sender at index 1 is matched only when it is an Integer and belongs to a friend.
			// Messages from anyone else are dropped. The timestamp at index 3 defaults to 0.
			String msg = (String) LangUtils.sget(s, 2);
			UserCard user = null;
			if (!(s.get(1) instanceof String)) {
				if (s.get(1) instanceof Integer) {
					user = this.friends.findByUserID(LangUtils.sgetInt(s, 1, 0));
				}
			}
			
			if (user != null) {
				user.addChatMessage(msg, user, LangUtils.sgetInt(s, 3, 0));
				this.chattings.add(user);
				this.chattings.fireDataStateChanged();
				user.fireDataStateChanged();
			}
			
			break;
		}
		case 5: { // im login response
			// The account is found by protocol (index 2) and username (index 3), and the assigned
			// imID is at index 1. A positive ID sets state 3. Otherwise the state becomes 1, and
			// the failure is shown only if the account was in state 2, the state addIMAccount sets
			// while waiting.
			IMCardList im = findIM(LangUtils.sgetInt(s, 2), (String) LangUtils.sget(s, 3));
			if (im != null) {
				im.imID = LangUtils.sgetInt(s, 1);
				if (im.imID > 0) {
					im.setImState(3);
				} else {
					if (im.getImState() == 2) {
						PPYActivityManager.showInfo(LangUtils.format(Papaya.getString("info_im_failed_login"), im.username));
					}
					im.setImState(1);
				}
				fireDataStateChanged();
			}
			break;
		}
		case 6: { // im friend status
			IMCardList im = findIM(LangUtils.sgetInt(s, 1));
			if (im != null) {
				IMUserCard item = im.getIMUser((String) s.get(2));
				item.displayName = (String) LangUtils.sget(s, 3);
				item.setState(LangUtils.sgetInt(s, 4));
				// The IM status text at index 5 is optional.
				if (s.size() > 5) {
					item.imStatus = (String) LangUtils.sget(s, 5);
				}
				item.fireDataStateChanged();
				fireDataStateChanged();
			}
			break;
		}
		case 7: {
			// Only buffers the list; the contact lists change when the next command 2 arrives.
			updates.add( (List) s.get(1));
			break;
		}
		case 8: { // im messages
			IMCardList im = findIM(LangUtils.sgetInt(s, 1));
			if (im != null) {
				IMUserCard m = im.getIMUser((String) s.get(2));
				m.addChatMessage((String) s.get(3), m, 0);
				m.fireDataStateChanged();
				fireDataStateChanged();
			}
			break;
		}
		case 11: { // message to ack
			// imID -1 means a friend looked up by user ID at index 2, and -2 means a chat group by
			// group ID. Any other value means an IM account, with the username at index 2. The
			// confirmed text at index 3 is added as the user's own message.
			int imID = LangUtils.sgetInt(s, 1);
			Card card = null;
			if (imID == -1) {
				card = this.friends.findByUserID(LangUtils.sgetInt(s, 2));
			} else if (imID == -2) {
				card = this.chatGroups.findByGroupID(LangUtils.sgetInt(s, 2));
			} else {
				IMCardList im = findIM(imID);
				if (im != null) {
					card = im.getIMUser((String) s.get(2));
				}
			}
			if (card != null) {
				card.addSelfMessage((String) s.get(3));
				card.fireDataStateChanged();
			}
			break;
		}
		case 13: {// online update
			// Every element from index 1 is a friend's user ID. Each matched friend is re-sorted
			// after its online change, and the friends list fires once after the loop.
			for (int i = 1; i < s.size(); i++) {
				UserCard user = this.friends.findByUserID(LangUtils.sgetInt(s, i));
				if (user != null) {
					user.updateOnline(true);
					this.friends.remove(user);
					this.friends.insertSort(user);
					user.fireDataStateChanged();
				}
			}
			this.friends.fireDataStateChanged();
			fireDataStateChanged();
			break;
		}
		case 14: {// offline update
			for (int i = 1; i < s.size(); i++) {
				UserCard user = this.friends.findByUserID(LangUtils.sgetInt(s, i));
				if (user != null) {
					user.updateOnline(false);
					this.friends.remove(user);
					this.friends.insertSort(user);
					user.fireDataStateChanged();
				}
			}
			this.friends.fireDataStateChanged();
			fireDataStateChanged();
			break;
		}
		case 15: { // miniblog update
			UserCard user = this.friends.findByUserID(LangUtils.sgetInt(s, 1));
			if (user != null) {
				user.setMiniblog((String) s.get(3));
				// Command 15 carries no time, so the miniblog is stamped with the current time in
				// seconds.
				user.setMiniblogTime(System.currentTimeMillis() / 1000);
				this.friends.fireDataStateChanged();
				fireDataStateChanged();
			}
			break;
		}
		case 16: { // miniblogs update
			List list = (List) LangUtils.sget(s, 1);
			// Flat groups of four: user ID at +0, text at +2, age in seconds at +3. The time is
			// now minus age; for example, now 1000 and age 60 give 940.
			for (int i = 0; i < list.size(); i += 4) {
				UserCard user = this.friends.findByUserID(LangUtils.sgetInt(list, i));
				if (user != null) {
					user.setMiniblog((String) list.get(i + 2));
					long now = System.currentTimeMillis() / 1000;
					user.setMiniblogTime(now - LangUtils.sgetInt(list, i + 3));
				}
				this.friends.fireDataStateChanged();
				fireDataStateChanged();
			}
			this.friends.fireDataStateChanged();
			break;
		}
		// These commands are registered but need no local change; the empty case keeps them out of
		// the unknown-command log.
		case 17:
		case 57:
		case 200:
			break;
		case 25: { // chat room userlist update
			ChatRoomCard room = this.chatRooms.findByRoomID(LangUtils.sgetInt(s, 1));
			if (room != null) {
				// The change list holds the action at 0, user ID at 1, nickname at 3, sid at 4 and
				// an admin flag at 5.
				List list = (List) LangUtils.sget(s, 2);
				String action = (String) LangUtils.sget(list, 0);
				int userID = LangUtils.sgetInt(list, 1);
				String nickname = (String) LangUtils.sget(list, 3);
				if ("login".equals(action)) {
					ChatRoomUserCard user = new ChatRoomUserCard();
					user.userID = userID;
					user.sid = LangUtils.sgetInt(list,4);
					user.nickname = nickname;
					user.myFriend = this.friends.isFriend(userID);
					user.admin = LangUtils.sgetInt(list, 5) > 0;
					room.addUser(user);
					room.addSystemMessage(LangUtils.format(Papaya.getString("chat_msg_sys_enter"), nickname));
				} else if ("logout".equals(action)) {
					room.removeUser(userID);
					room.addSystemMessage(LangUtils.format(Papaya.getString("chat_msg_sys_left"), nickname));
				} else {
					LogUtils.e("unknown chatroom action: %s", action);
				}
				room.fireDataStateChanged();
				fireDataStateChanged();
			}
			break;
		}
		case 26: { // chat room messages
			int roomID = LangUtils.sgetInt(s, 1);
			int userID = LangUtils.sgetInt(s, 2);
			ChatRoomCard room = this.chatRooms.findByRoomID(roomID);
			if (room != null) {
				// A negative user ID marks a system line, with its text at index 3. Otherwise the
				// nickname is at 3 and the message at 4. A sender not in the room gets a temporary
				// card that is never added to the room's users.
				if (userID < 0) {
					room.addSystemMessage((String)LangUtils.sget(s, 3));
				} else {
					ChatRoomUserCard user = room.findUser(userID);
					if (user == null) {
						user = new ChatRoomUserCard();
						user.userID = userID;
						user.nickname = (String)LangUtils.sget(s, 3);
					}
					room.addChatMessage((String)LangUtils.sget(s, 4), user, LangUtils.sgetInt(s, 5, 0));
				}
				room.fireDataStateChanged();
				fireDataStateChanged();
			}
			break;
		}
		case 27: { // chat room userlist
			ChatRoomCard room = this.chatRooms.findByRoomID(LangUtils.sgetInt(s, 1));
			if (room != null) {
				// Replaces the whole user list and marks the room joined (state 1). Each entry
				// holds user ID at 0, nickname at 2, sid at 4 and an admin flag at 5.
				room.users.clear();
				room.setState(1);
				List<List> users = (List) LangUtils.sget(s, 2);
				for (int i=0; i<users.size(); i++) {
					List arr = users.get(i);
					ChatRoomUserCard instance = new ChatRoomUserCard();
					instance.userID = LangUtils.sgetInt(arr, 0);
					instance.sid    = LangUtils.sgetInt(arr, 4);
					instance.myFriend = this.friends.isFriend(instance.userID);
					instance.nickname = (String)LangUtils.sget(arr, 2);
					instance.admin = LangUtils.sgetInt(arr, 5) > 0;
					room.addUser(instance);
				}
				room.addSystemMessage(Papaya.getString("chat_msg_sys_you_joined") + room.name);
				room.fireDataStateChanged();
				fireDataStateChanged();
			}
			break;
		}
		case 28: { // presence chat
			// Commands 28, 29 and 72 set each listed friend's state to 2, 1 and 3. Unlike 13 and
			// 14, they do not re-sort the friends list.
			for(int i=1; i<s.size(); i++) {
				UserCard user = this.friends.findByUserID(LangUtils.intValue(s.get(i)));
				if(user != null){
					user.setState(2);
				}
			}
			fireDataStateChanged();
			break;
		}
		case 29: { // presence available
			for(int i=1; i<s.size(); i++) {
				UserCard user = this.friends.findByUserID(LangUtils.intValue(s.get(i)));
				if(user != null){
					user.setState(1);
				}
			}
			fireDataStateChanged();
			break;
		}
		case 72: { // presence dnd
			for(int i=1; i<s.size(); i++) {
				UserCard user = this.friends.findByUserID(LangUtils.intValue(s.get(i)));
				if(user != null){
					user.setState(3);
				}
			}
			fireDataStateChanged();
			break;
		}
		case 34: {
			// Logs out of the room locally and shows the server's text from index 3.
			ChatRoomCard room = this.chatRooms.findByRoomID(LangUtils.sgetInt(s, 1));
			if (room != null) {
				room.logout();
				room.addSystemMessage((String) LangUtils.sget(s, 3));
				room.fireDataStateChanged();
				fireDataStateChanged();
			}
			break;
		}
		case 90: { // all chat rooms
			// Replaces every room. Each entry is an array of roomID, name, active count, capacity,
			// attribute, admin flag and rule.
			this.chatRooms.clear();
			List list = (List) s.get(1);
			for (int i = 0; i < list.size(); i++) {
				List arr = (List) LangUtils.sget(list, i);
				ChatRoomCard instance = new ChatRoomCard();
				instance.roomID = LangUtils.sgetInt(arr, 0);
				instance.name = (String) LangUtils.sget(arr, 1);
				instance.activeUserCount = LangUtils.sgetInt(arr, 2);
				instance.capacity = LangUtils.sgetInt(arr, 3);
				instance.attribute = LangUtils.sgetInt(arr, 4);
				instance.admin = LangUtils.sgetInt(arr, 5) > 0;
				instance.rule = (String) LangUtils.sget(arr, 6);
				this.chatRooms.add(instance);
			}
			fireDataStateChanged();
			break;
		}
		case 91: { // chat room update user count
			int roomID;
			// Pairs (roomID, count) start at index 1, and odd indexes pick the room IDs. For
			// example, [91, 5, 12, 6, 3] sets room 5 to 12 users and room 6 to 3.
			for (int i = 0; i < s.size(); i++) {
				if (i % 2 == 1) {
					roomID = LangUtils.sgetInt(s, i);

					ChatRoomCard room = this.chatRooms.findByRoomID(roomID);
					if (room != null) {
						room.activeUserCount = LangUtils.sgetInt(s, i + 1);
						room.fireDataStateChanged();
					}
				}
			}
			fireDataStateChanged();
			break;
		}
		case 92: { // chat room notify rule
			// Pairs (roomID, rule) from index 1. Only the room cards fire; the session-level
			// listeners are not notified.
			for(int i=1; i < s.size(); i++) {
				if(i % 2 == 1) {
					int roomID = LangUtils.sgetInt(s, i);
					String rule = (String) LangUtils.sget(s, i+1);
					ChatRoomCard room = this.chatRooms.findByRoomID(roomID);
					if(room != null) {
						room.rule = rule;
						room.fireDataStateChanged();
					}
				}
			}
			break;
		}
		case 37: { // private chat start
			int sid = LangUtils.sgetInt(s, 1);
			int uid = LangUtils.sgetInt(s, 2);
			String nickname = (String) LangUtils.sget(s, 3);
			List status = (List) LangUtils.sget(s, 4);
			
			// The whitelist check comes first, so a refused chat creates no card.
			if (!this.privateChatWhiteList.contains(uid)) {
				//not in white list, so reject
				Papaya.send(62, sid);
				break;
			}
			// A card is reused by sid. A new one is added to both chattings and privateChats.
			PrivateChatUserCard user = this.privateChats.findBySID(sid);
			if (user == null) {
				user = new PrivateChatUserCard();
				user.sid = sid;
				user.userID = uid;
				user.nickname = nickname;
				this.chattings.add(user);
				this.privateChats.add(user);
				this.chattings.fireDataStateChanged();
				fireDataStateChanged();
			}
			if(user != null) {
				// The status list holds a type and a text. Type -1 is a chat message with its
				// timestamp at s[5], and any other type is shown as a system line.
				int type = LangUtils.sgetInt(status, 0);
				String msg = (String) LangUtils.sget(status, 1);
				
				if (type == -1) {
					user.addChatMessage(msg, user, LangUtils.sgetInt(s, 5));
				} else {
					user.addSystemMessage(msg);
				}
				
				user.fireDataStateChanged();
				fireDataStateChanged();
			}
			break;
		}
		case 56: { // group chat user kick
			// The result list is [roomID, username, result], and the kicked user's ID is at s[3].
			// A result above 0 means the kick succeeded and the user is removed.
			List arr = (List)LangUtils.sget(s, 1);
			int roomID = LangUtils.sgetInt(arr, 0);
			String username = (String)LangUtils.sget(arr, 1);
			int result = LangUtils.sgetInt(arr, 2);
			int userID = LangUtils.sgetInt(s, 3); //kicked user id
			ChatRoomCard room = this.chatRooms.findByRoomID(roomID);
			if(room != null) {
				if(result > 0) {
					room.removeUser(userID);
					room.addSystemMessage(username + Papaya.getString("base_kickout"));
				} else {
					room.addSystemMessage(Papaya.getString( "chat_msg_sys_fail_kick") + username);
				}
				room.fireDataStateChanged();
				fireDataStateChanged();
			}
			break;
		}
		case 58: {
			UserCard c = friends.findByUserID(LangUtils.intValue(s.get(1)));
			if(c != null) {
				c.addSystemMessage((String) s.get(2));
				c.fireDataStateChanged();
				fireDataStateChanged();
			}
			break;
		}
		case 59: {
			final int roomID = LangUtils.sgetInt(s, 1);
			final ChatRoomCard room = chatRooms.findByRoomID(roomID);
			if(room != null){
				// The room is logged out locally and the localized "you were removed" notice is
				// added.
				room.logout();
				room.fireDataStateChanged();
				room.addSystemMessage( Papaya.getString("base_meout"));
				fireDataStateChanged();
			}
			break;
		}
		case 300: {
			// Command 300 replaces all groups; 313 below appends through the same parser without
			// clearing.
			this.chatGroups.clear();
			addChatGroups(s);
			break;
		}
		case 313: {
			addChatGroups(s);
			break;
		}
		case 306: {
			int groupID = LangUtils.sgetInt(s, 1);
			// Commands 306, 307 and 314 all drop the group from both chatGroups and chattings.
			removeChatGroup(groupID);
			break;
		}
		case 307: { // remove a group chat user card
			int groupID = LangUtils.sgetInt(s, 1);
			removeChatGroup(groupID);
			break;
		}
		case 314: {
			int groupID = LangUtils.sgetInt(s, 1);
			removeChatGroup(groupID);
			break;
		}
		case 309:{
			ChatGroupCard chatGroup = this.chatGroups.findByGroupID(LangUtils.sgetInt(s, 1));
			if (chatGroup != null) {
				// From index 2, each element is [userID, name, text, time]. The sender's card
				// comes from the group and is marked online.
				for (int i = 2; i < s.size(); i++) {
					List list = (List) LangUtils.sget(s, i);
					ChatGroupUserCard user = chatGroup.getUserCard(LangUtils.sgetInt(list, 0), (String) list.get(1));
					user.setState(1);
					chatGroup.addChatMessage((String) LangUtils.sget(list, 2), user, LangUtils.sgetInt(list, 3));
				}
				chatGroup.fireDataStateChanged();
				fireDataStateChanged();
			}
			break;
		}
		case 312:{
			// Upserts groups by ID: a missing group is created, an existing one is updated in
			// place.
			for(int i=1; i < s.size(); i++) {
				List l = (List) LangUtils.sget(s, i);
				ChatGroupCard card = chatGroups.findByGroupID(LangUtils.sgetInt(l, 0));
				if(card == null) {
					card = new ChatGroupCard();
					card.groupID = LangUtils.sgetInt(l, 0);
					chatGroups.add(card);
				}
				card.isAdmin = (LangUtils.sgetInt(l, 1)==1);
				card.attribute = LangUtils.sgetInt(l, 2);
				card.name = (String)LangUtils.sget(l, 3);
				card.activeUserCount = LangUtils.sgetInt(l, 4);
				card.size = LangUtils.sgetInt(l, 5);
				card.description = (String)LangUtils.sget(l, 6);
				card.memberAttribute = LangUtils.sgetInt(l, 7);
				card.fireDataStateChanged();
			}
			fireDataStateChanged();
			break;
		}
		case 303:{
			int reason = LangUtils.sgetInt(s, 2);
			// A non-zero reason at index 2 shows the server's text from index 3, or a localized
			// fallback when that is null.
			if(reason != 0){
				String info = (String)LangUtils.sget(s, 3);
				if(info == null)info = Papaya.getString("alert_chatgroup_failed_leave");
				PPYActivityManager.showInfo(info);
			}
			break;
		}
		case 317: {
			ChatGroupCard card = this.chatGroups.findByGroupID(LangUtils.sgetInt(s, 1));
			if(card != null) {
				card.addSystemMessage((String)s.get(2));
				card.fireDataStateChanged();
			}
			break;
		}
		case 80: { // more miniblogs
			List data = (List) s.get(1);
			// Flat triples (userID, text, int) are passed to friends.updateMiniblog.
			for (int i = 0; i < data.size(); i += 3) {
				this.friends.updateMiniblog(LangUtils.intValue(data.get(i)), (String) data.get(i + 1), LangUtils.intValue(data.get(i + 2)));
			}
			fireDataStateChanged();
			break;
		}
		case 502: {
			PPYBillingManager.getBilling().setItems(s);
			break;
		}
		case 93: {
			gender = LangUtils.sgetInt(s, 1);
			birthDay = LangUtils.stringValue(LangUtils.sget(s, 2));
			break;
		}
		case 10001:
			// Reply to the Facebook token. Phone is at index 2 and the password string at index 3.
			// Once phone is set, login takes the phone path.
			phone = (String) LangUtils.sget(s, 2);
			pass = ((String)s.get(3)).getBytes();
			login();
			break;
		default:
			LogUtils.e("Unknown cmd: " + cmd);
		}
	}
	
	@Override
	public void onConnectionEstablished() {
		
	}
	
	@Override
	public void onConnectionLost() {
		// set all buddy offline
		this.chattings.clear();
		for (int i=0; i < this.ims.size(); i++) {
			this.ims.get(i).setImState(1);
		}
		SELF_CARD.setState(0);
		
		this.chatGroups.clear();
		this.chatRooms.setCardStates(0);
		this.friends.setCardStates(0);
		ChatMessageIndicatorService.refreshUnread();
		this.chattings.fireDataStateChanged();
		SELF_CARD.fireDataStateChanged();
		fireDataStateChanged();
	}
	
	/* functional methods */
	
	public void removeUserCard(UserCard c) {
		// Null is ignored. The list is chosen by the current user ID, so call this before changing
		// the ID.
		if (c != null) {
			this.allContacts.remove(c);
			if (c.getUserID() != 0) {
				this.friends.remove(c);
			} else {
				this.contacts.remove(c);
			}
		}
	}
	public void increaseRevision(){
		this.revision++;
	}
	
	/**
	 * Mirrors removeUserCard: a user ID of 0 puts the card in contacts, anything else in friends,
	 * and allContacts always gets it.
	 */
	public void insertUserCard(@CheckForNull UserCard c) {
		if (c != null) {
			this.allContacts.insertSort(c);
			if (c.getUserID() != 0) {
				this.friends.insertSort(c);
			} else {
				this.contacts.insertSort(c);
			}
		}
	}
	
	/**
	 * Linear search over the IM accounts; returns null when no account has this imID.
	 */
	@CheckForNull public IMCardList findIM(int imID) {
		IMCardList im;
		for (int i = 0; i < this.ims.size(); i++) {
			im = this.ims.get(i);
			if (im.imID == imID) {
				return im;
			}
		}
		return null;
	}
	
	/**
	 * Matches on protocol and username together and uses the field name protocal as declared.
	 * Returns null when none matches.
	 */
	@CheckForNull public IMCardList findIM(int protocol, String name) {
		IMCardList im;
		for (int i = 0; i < this.ims.size(); i++) {
			im = this.ims.get(i);
			if (im.protocal == protocol && LangUtils.equal(im.username, name)) {
				return im;
			}
		}
		return null;
	}
	
	/**
	 * A duplicate (protocol, username) is ignored. A new account is added, cardLists is rebuilt,
	 * login command 4 is sent, and the state is 2 until command 5 answers. The list, including the
	 * password, is then saved under "papayaim1".
	 */
	public void addIMAccount(int protocol, String username, String password) {
		// check existing
		if (findIM(protocol, username) == null) {
			IMCardList im = new IMCardList();
			im.protocal = protocol;
			im.username = username;
			im.password = password;
			this.ims.add(im);
			this.refreshCardLists();
			
			Papaya.send(4, protocol, username, password);
			im.setImState(2);
			fireDataStateChanged();
			this.ims.saveToFile("papayaim1");
		}
	}
	
	/**
	 * Only the account's user cards are removed from chattings and the account is set to state 1.
	 * It stays in ims and cardLists.
	 */
	public void closeIM(IMCardList im) {
		for (IMUserCard user : im.toList()) {
			this.chattings.remove(user);
		}
		im.setImState(1);
		this.chattings.fireDataStateChanged();
		fireDataStateChanged();
	}
	
	/**
	 * Works only for friends. The "active" extra is the friend's index in chattings after the add.
	 */
	public void startChat(int userID) {
		UserCard u = this.friends.findByUserID(userID);
		if (u != null) {
			this.chattings.add(u);
			
			PPYActivityManager.startActivity(new Intent(Papaya.getApplicationContext() ,ChatActivity.class)
				.putExtra("active", this.chattings.indexOf(u)));
		}
	}
	
	/* data load and save functions */
	
	public synchronized void loadCoreData() {
		if (loadLogin()) {
			loadCards();
		}
	}
	
	@SuppressWarnings("unchecked")
	public void loadMiscData() {
		try {
			this.ims.loadFromFile("papayaim1");
			this.displayGuide = (HashMap<Integer, Integer>) IOUtils.loadPotpStorage("papayagameguide");
			if(this.displayGuide == null) {
				this.displayGuide = new HashMap<Integer, Integer>();
			}
			this.refreshCardLists();
			fireDataStateChanged();
		} catch (Exception e) {
			LogUtils.e(e, "Failed in loadMiscData");
		}
	}
	
	public void saveLogin() {
		// Skipped under a Facebook session, because there the credentials come from the server on
		// each login through command 10001.
		if(!FacebookWrapper.isSessionValid()) {
			try {
				Vector s = new Vector();
				s.addElement(phone);
				s.addElement(pass);
				util.write("papayaaccount1", util.dumps(s));
			} catch (Exception e) {
				LogUtils.e(e, "Failed in saveLogin");
			}
		}
	}
	
	public void saveGameGuide() {
		try {
			util.write("papayagameguide", util.dumps(displayGuide));
		} catch (Exception e) {
			LogUtils.e(e, "Failed insaveGameGuide");
		}
	}
	
	public void saveData() {
		if (this.isLoggedIn()) {
			saveCards();
			saveGameGuide();
			this.ims.saveToFile("papayaim1");
		}
	}
	
	/**
	 * Layout: [revision, 0 old entries, count, then four slots per contact: contactID, info map,
	 * null, 0]. For example, two contacts give 3 + 8 = 11 elements.
	 */
	private void saveCards() {
		try {
			Vector v = new Vector();
			v.add(this.revision);
			v.add(Integer.valueOf(0));
			v.add(Integer.valueOf(this.allContacts.size()));
			for (int i = 0; i < this.allContacts.size(); i++) {
				UserCard contact = this.allContacts.get(i);
				v.add(contact.getContactID());
				v.add(contact.getUI());
				v.add(null);
				v.add(Integer.valueOf(0));
			}
			util.write("papayacontact1", util.dumps(v));
		} catch (Exception e) {
			LogUtils.e(e,"Failed in saveCards");
		}
	}
	
	@SuppressWarnings("unchecked")
	private void loadCards() {
		try {
			List v = (List) IOUtils.loadPotpStorage("papayacontact1");
			if(v != null) {
				oldUsers.clear();
				allContacts.clear();
				friends.clear();
				contacts.clear();
				
				int j;
				this.revision = (Integer) v.get(0);
				int old = (Integer) v.get(1);
				j = 2;
				for (int i = 0; i < old; i++) {
					UserCard u = new UserCard((HashMap) v.get(j + 1));
					u.setContactID((Integer) v.get(j));
					oldUsers.add(u);
					j += 2;
				}
				int t = (Integer) v.get(j++);
				for (int i = 0; i < t; i++) {
					UserCard u = new UserCard((HashMap) v.get(j + 1));
					u.setContactID((Integer) v.get(j));
					this.allContacts.add(u);
					// User ID above 0 means friend. The lists are sorted once after the loop
					// instead of using insertSort for each card.
					if (u.getUserID() > 0) {
						this.friends.add(u);
					} else {
						this.contacts.add(u);
					}
					j += 4;
				}
				friends.sort();
				contacts.sort();
				LogUtils.i("load storage: old %d, all %d, friends %d, contacts %d", oldUsers.size(), allContacts.size(),
						friends.size(), contacts.size());
			}
		} catch (Exception e) {
			LogUtils.e(e, "Failed to load cards from storage");
		}
	}
	
	/**
	 * Prefers "papayaaccount1" [phone, pass] and falls back to "papayaregister" [dispname, phone,
	 * pass]. Returns false when neither exists or reading fails.
	 */
	private boolean loadLogin() {
		try {
			List v = (List) IOUtils.loadPotpStorage("papayaaccount1");
			if(v != null){
				this.phone = (String) LangUtils.sget(v, 0);
				this.pass = (byte[]) LangUtils.sget(v, 1);
				return true;
			}
			v = (List) IOUtils.loadPotpStorage("papayaregister");
			if(v != null){
				this.dispname = (String) LangUtils.sget(v, 0);
				this.phone = (String) LangUtils.sget(v, 1);
				this.pass = (byte[])LangUtils.sget(v, 2);
				return true;
			}
		} catch (Exception e) {
			LogUtils.e(e, "Failed to load login from storage");
		}
		return false;
	}
	
	private void registerCommands() {
		// Each listed ID is routed to handleServerResponse. An ID here without a case in the
		// switch reaches the default branch and is logged as unknown.
		Papaya.papaya.registerCmds(this, 0, 1, 2, 3, 5, 6, 7, 8, 11, 13, 14, 15, 16, 17, 25, 26, 27, 28, 29, 34, 37, 56,
				57, 58, 59, 72, 80, 90, 91, 92, 93, 200, 300, 303, 305, 306, 307, 309, 310, 311, 312, 313, 314, 317,
				502, 10001);
	}
	
	/**
	 * Parses from index 1 the same 8-field group arrays as command 312, but always creates new
	 * cards without looking up existing IDs.
	 */
	private void addChatGroups(@NonNull List s) {
		for(int i=1; i < s.size(); i++) {
			List l = (List) LangUtils.sget(s, i);
			ChatGroupCard card = new ChatGroupCard();
			card.groupID = LangUtils.sgetInt(l, 0);
			card.isAdmin = (LangUtils.sgetInt(l, 1)==1);
			card.attribute = LangUtils.sgetInt(l, 2);
			card.name = (String)LangUtils.sget(l, 3);
			card.activeUserCount = LangUtils.sgetInt(l, 4);
			card.size = LangUtils.sgetInt(l, 5);
			card.description = (String)LangUtils.sget(l, 6);
			card.memberAttribute = LangUtils.sgetInt(l, 7);
			chatGroups.add(card);
		}
		chatGroups.fireDataStateChanged();
		fireDataStateChanged();
	}

	/**
	 * An unknown group ID changes nothing and fires nothing.
	 */
	private void removeChatGroup(int groupID) {
		ChatGroupCard card = chatGroups.findByGroupID(groupID);
		if(card != null) {
			chattings.remove(card);
			chatGroups.remove(card);
			chattings.fireDataStateChanged();
			fireDataStateChanged();
		}
	}

	/**
	 * Clears only in-memory contacts, chats and IM accounts; rooms, groups, private chats and both
	 * whitelists stay. It fires no listener itself.
	 */
	private void clearSessionData() {
		allContacts.clear();
		friends.clear();
		contacts.clear();
		chattings.clear();
		ims.clear();
		refreshCardLists();
		
		revision = -1;
		sessionID = null;
		SELF_CARD.setUserID(0);
	}
	
	/**
	 * Deletes every storage key this class reads or writes, plus further keys it never touches
	 * itself.
	 */
	private void clearRMSData(){
		util.del("papayacontact1");
		util.del("papayaaccount1");
		util.del("papayaim1");
		util.del("papayafact");
		util.del("papayacontactorder");
		util.del("papayaregister");
		util.del("papayagameguide");
		util.del("papayamyface");
		util.del("papayauserid");
	}
}
