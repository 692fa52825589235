/*
 * Shows the session's open chats one at a time: the active card's messages go through ChatAdapter,
 * and a bar shows the cards before and after it, with an actions menu built for the card's type.
 * The session's chatting list is watched by chattingMonitor, and the active card is watched by
 * cardMonitor. refreshWithCard is the one place that moves cardMonitor and the chat-active flag to
 * a new card and redraws the bar, input area and messages, so other paths switch cards through it.
 * Dialogs are built once in onCreateDialog and refilled from the current active card in
 * onPrepareDialog. onCreate registers chattingMonitor, and onDestroy unregisters it and releases
 * the active card.
 */
package com.jalvedex.chat;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.Editable;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.jalvedex.PPYActivityManager;
import com.jalvedex.Papaya;
import com.jalvedex.base.RR;
import com.jalvedex.base.Session;
import com.jalvedex.base.TitleActivity;
import com.jalvedex.utils.DataStateMonitor;
import com.jalvedex.utils.LangUtils;
import com.jalvedex.utils.LogUtils;
import com.jalvedex.utils.ViewUtils;
import com.jalvedex.view.Action;
import com.jalvedex.view.ActionsImageButton;
import com.jalvedex.view.CardImageView;
import com.jalvedex.view.ChatGroupUserListView;
import com.jalvedex.view.ChatRoomUserListView;
import com.jalvedex.view.CustomDialog;
import com.jalvedex.view.EmoticonPanelView;

public class ChatActivity extends TitleActivity implements ChatRoomUserListView.Delegate {
  /**
   * Intent extra holding the index in the chatting list of the card to show first. A missing extra
   * reads as 0, and an out-of-range index shows no card until chattingMonitor fires.
   */
  public static final String EXTRAS_INT_ACTIVE = "active";

  /**
   * Action IDs shared by both menus and matched on action.id in each delegate. ACTION_HOME targets
   * the active card in actionsDelegate but the selected room user in chatRoomUserActionsDelegate.
   */
  public static final int ACTION_CLOSE = 0;
  public static final int ACTION_HOME = 1;
  public static final int ACTION_PRIVATE_CHAT = 2;
  public static final int ACTION_DELETE_USER = 3;
  public static final int ACTION_KICK = 4;
  public static final int ACTION_ROOM_USERS = 5;
  public static final int ACTION_DISALLOW_PRIVATE_CHAT = 6;
  public static final int ACTION_ALLOW_PRIVATE_CHAT = 7;
  public static final int ACTION_CHAT_GROUP_LEAVE = 8;
  public static final int ACTION_CHAT_GROUP_MANAGE = 9;
  public static final int ACTION_CHAT_GROUP_USERS = 10;
  public static final int ACTION_CHAT_GROUP_BLOCK = 11;
  public static final int ACTION_CHAT_GROUP_UNBLOCK = 12;

  /**
   * Dialog IDs passed to showDialog and dismissDialog. Each dialog is built once by onCreateDialog
   * and then refilled by onPrepareDialog on every showing.
   */
  public static final int DIALOG_EMOTICON = 0;
  public static final int DIALOG_PHOTO = 1;
  public static final int DIALOG_ROOM_USERS = 2;
  public static final int DIALOG_CHAT_GROUP_USERS = 3;
  public static final int DIALOG_CHAT_GROUP_LEAVE = 4;
  public static final int DIALOG_REMOVE_FRIEND = 5;

  /**
   * Request codes matched in onActivityResult to tell a camera result from a gallery result.
   */
  public static final int INTENT_REQUEST_CAMERA = 1;
  public static final int INTENT_REQUEST_GALLERY = 2;

  private ImageView previousButton, nextButton;
  private View previousContent, nextContent;
  private ActionsImageButton actionsButton;
  private CardImageView leftImageView, middleImageView, rightImageView;
  private TextView nameView;
  private ListView listView;
  private ChatAdapter adapter;
  private ImageButton photoButton, emoticonButton;
  private EditText inputView;
  private ActionsImageButton chatRoomActionsButton;

  /**
   * Card whose messages are shown. It is the only card that has cardMonitor registered and
   * chat-active set to true. It stays null until refreshWithCard or chattingMonitor picks a card,
   * and it still holds a closed card when closeActiveChat leaves nothing to show.
   */
  private Card activeCard;

  /**
   * Picking an emoticon only appends its text at the end of the input and closes the panel;
   * nothing is sent until sendText runs.
   */
  private EmoticonPanelView.Delegate emoticonPanelDelegate = new EmoticonPanelView.Delegate() {
    @Override
    public void onEmoticonSelected(EmoticonPanelView panelView, int index, String emoticonString) {
      inputView.append(emoticonString);
      dismissDialog(DIALOG_EMOTICON);
    }
  };

  /**
   * Runs when the session's chatting list changes. An empty list finishes the activity. A null
   * active card takes the first entry by plain assignment, so only the bar is redrawn here, not
   * the messages. If the active card has left the list, closeActiveChat moves to a neighbouring
   * card instead.
   */
  private DataStateMonitor<ChattingCardList> chattingMonitor = new DataStateMonitor<ChattingCardList>() {
    @Override
    public boolean onDataStateChanged(ChattingCardList chattings) {
      if (chattings.size() == 0) {
        finish();
      } else {
        if (activeCard == null) {
          activeCard = chattings.get(0);
        }
        if (!chattings.contains(activeCard)) {
          closeActiveChat();
        } else {
          refreshChattingBar(chattings);
        }
      }
      return false;
    }
  };

  /**
   * Any change to the active card re-runs refreshWithCard with that same card. Because it is
   * already active, no monitor is moved; the bar, input area and messages are redrawn, which also
   * rebuilds the menus from the card's new state.
   */
  private DataStateMonitor<Card> cardMonitor = new DataStateMonitor<Card>() {
    @Override
    public boolean onDataStateChanged(Card provider) {
      refreshWithCard(provider, false);
      return false;
    }
  };

  /**
   * Handles the top actions menu for the active card. Each case checks the card's type, so an
   * action that does not fit the current card does nothing. Any exception is logged rather than
   * passed on.
   */
  private ActionsImageButton.Delegate actionsDelegate = new ActionsImageButton.Delegate() {
    @Override
    public void onActionSelected(ActionsImageButton btn, Action action) {
      try {
        Session session = Papaya.getSession();

        switch (action.id) {
          case ACTION_CLOSE:
            if (activeCard != null) {
              closeActiveChat();
            }
            break;
          case ACTION_HOME:
            if (activeCard instanceof UserCard) {
              UserCard c = (UserCard)activeCard;
              PPYActivityManager.openHome(ChatActivity.this, c.getUserID());
            }
            break;
          // For a room, every user currently in it is removed from the session's private chat
          // whitelist; for a private chat, only that user. Firing the card reaches cardMonitor,
          // and refreshActionsButton then offers Allow instead of Disallow.
          case ACTION_DISALLOW_PRIVATE_CHAT:
            if (activeCard instanceof ChatRoomCard) {
              ChatRoomCard room = (ChatRoomCard)activeCard;
              room.addSystemMessage(Papaya.getString("privateoff_info"));
              room.allowPrivateChat = false;

              for (int i = 0; i < room.users.size(); i++) {
                session.getPrivateChatWhiteList().remove(room.users.get(i).userID);
              }
              room.fireDataStateChanged();
            } else if (activeCard instanceof PrivateChatUserCard) {
              activeCard.addSystemMessage(Papaya.getString("chat_msg_sys_private_chat_off"));
              session.getPrivateChatWhiteList().remove(((PrivateChatUserCard)activeCard).userID);
              activeCard.fireDataStateChanged();
            }
            break;
          // Mirror of the disallow case: whitelist entries are added, and for a room
          // allowPrivateChat is set, so the menu then offers Disallow.
          case ACTION_ALLOW_PRIVATE_CHAT:
            if (activeCard instanceof ChatRoomCard) {
              ChatRoomCard room = (ChatRoomCard)activeCard;
              room.addSystemMessage(Papaya.getString("privateon_info"));
              room.allowPrivateChat = true;

              for (int i = 0; i < room.users.size(); i++) {
                session.getPrivateChatWhiteList().add(room.users.get(i).userID);
              }
              room.fireDataStateChanged();
            } else if (activeCard instanceof PrivateChatUserCard) {
              activeCard.addSystemMessage(Papaya.getString("chat_msg_sys_private_chat_on"));
              session.getPrivateChatWhiteList().add(((PrivateChatUserCard)activeCard).userID);
              activeCard.fireDataStateChanged();
            }
            break;
          // Removal is not done here; it waits for the user to confirm in DIALOG_REMOVE_FRIEND.
          case ACTION_DELETE_USER:
            if (activeCard instanceof UserCard) {
              showDialog(DIALOG_REMOVE_FRIEND);
            }
            break;
          case ACTION_ROOM_USERS:
            if (activeCard instanceof ChatRoomCard) {
              showDialog(DIALOG_ROOM_USERS);
            }
            break;
          // Shown without a type check; onPrepareDialog fills the list only when the active card
          // is a ChatGroupCard.
          case ACTION_CHAT_GROUP_USERS:
            showDialog(DIALOG_CHAT_GROUP_USERS);
            break;
          case ACTION_CHAT_GROUP_MANAGE:
            if (activeCard instanceof ChatGroupCard) {
              PPYActivityManager.openPRIALink(
                  ChatActivity.this,
                  "static_manage_chatgroup?gid=" + ((ChatGroupCard)activeCard).groupID);
            }
            break;
          case ACTION_CHAT_GROUP_LEAVE:
            showDialog(DIALOG_CHAT_GROUP_LEAVE);
            break;
          // Sends message 315 with the group ID and 1, then sets bit 0 of memberAttribute locally.
          // refreshActionsButton tests that same bit, so once the card fires, the menu offers
          // Unblock; the unblock case sends 0 and clears the bit.
          case ACTION_CHAT_GROUP_BLOCK:
            if (activeCard instanceof ChatGroupCard) {
              ChatGroupCard group = (ChatGroupCard)activeCard;
              Papaya.send(315, group.groupID, 1);
              group.memberAttribute = LangUtils.bitSet(group.memberAttribute, 0, 1);
              group.fireDataStateChanged();
            }
            break;
          case ACTION_CHAT_GROUP_UNBLOCK:
            if (activeCard instanceof ChatGroupCard) {
              ChatGroupCard group = (ChatGroupCard)activeCard;
              Papaya.send(315, group.groupID, 0);
              group.memberAttribute = LangUtils.bitSet(group.memberAttribute, 0, 0);
              group.fireDataStateChanged();
            }
            break;
          default:
            LogUtils.e("unknown action: " + action.id);
            break;
        }
      } catch (Exception e) {
        LogUtils.e(e, "Error occurred in onActionSelected");
      }
    }
  };

  /**
   * Handles the menu for a single chat room user. The user comes from btn.payload, which
   * onChatroomUserSelected sets just before opening the menu.
   */
  public ActionsImageButton.Delegate chatRoomUserActionsDelegate = new ActionsImageButton.Delegate() {
    @Override
    public void onActionSelected(ActionsImageButton btn, Action action) {
      Session session = Papaya.getSession();
      try {
        ChatRoomUserCard c = (ChatRoomUserCard)btn.payload;

        switch (action.id) {
          case ACTION_HOME:
            dismissDialog(DIALOG_ROOM_USERS);
            PPYActivityManager.openHome(ChatActivity.this, c.userID);
            break;
          // Whitelists the user, then looks for a card to reuse: a friend card with the same user
          // ID first, then a private chat with the same sid. Only if neither exists is a new
          // PrivateChatUserCard made from the room user's nickname, ID and sid and added to the
          // private chats.
          case ACTION_PRIVATE_CHAT:
            dismissDialog(DIALOG_ROOM_USERS);
            session.getPrivateChatWhiteList().add(c.userID);
            Card card = session.getFriends().findByUserID(c.userID);
            if (card == null) {
              card = session.getPrivateChats().findBySID(c.sid);
            }

            if (card == null) {
              PrivateChatUserCard tmp = new PrivateChatUserCard();
              tmp.nickname = c.nickname;
              tmp.userID = c.userID;
              tmp.sid = c.sid;
              card = tmp;
              session.getPrivateChats().add(tmp);
            }
            session.getChattings().add(card);
            // Switching first makes this card active, so the card's own fire below reaches
            // cardMonitor.
            refreshWithCard(card, false);

            card.fireDataStateChanged();
            session.fireDataStateChanged();
            break;
          // Only the request is sent, as message 48 with the room ID and the user's ID. The room's
          // user list is not changed here.
          case ACTION_KICK:
            dismissDialog(DIALOG_ROOM_USERS);
            if (activeCard instanceof ChatRoomCard) {
              Papaya.send(48, ((ChatRoomCard)activeCard).roomID, c.userID);
            }
            break;
          default:
            LogUtils.e("unknown action id: " + action.id);
            break;
        }
      } catch (Exception e) {
        LogUtils.e(e, "Failed in onActionSelected");
      }
    }
  };

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    // Views are looked up by their resource names through ViewUtils.find. The click areas around
    // the previous and next arrows step through the chatting list.
    previousButton = (ImageView)ViewUtils.find(this, "previous");
    nextButton = (ImageView)ViewUtils.find(this, "next");
    previousContent = ViewUtils.find(this, "previous_content");
    nextContent = ViewUtils.find(this, "next_content");

    previousContent.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        goPrevious();
      }
    });
    nextContent.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        goNext();
      }
    });

    actionsButton = (ActionsImageButton)ViewUtils.find(this, "actions");
    actionsButton.setActionDelegate(actionsDelegate);
    actionsButton.setCombinedDrawable(Papaya.getDrawable("chat_icon_dropdown"));

    leftImageView = (CardImageView)ViewUtils.find(this, "left_image");
    middleImageView = (CardImageView)ViewUtils.find(this, "middle_image");
    rightImageView = (CardImageView)ViewUtils.find(this, "right_image");

    nameView = (TextView)ViewUtils.find(this, "name");

    listView = (ListView)ViewUtils.find(this, "messages");
    adapter = new ChatAdapter(this);
    listView.setAdapter(adapter);
    listView.setOnItemClickListener(adapter);

    photoButton = (ImageButton)ViewUtils.find(this, "photo");
    emoticonButton = (ImageButton)ViewUtils.find(this, "emoticon");
    inputView = (EditText)ViewUtils.find(this, "input");

    // The click checks again that a card is active and not in state 0, since the button's
    // visibility is only updated in refreshInputArea.
    photoButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        if (activeCard != null && (activeCard.getState() != 0)) {
          showDialog(DIALOG_PHOTO);
        }
      }
    });

    // Returns true for every editor action, so all IME actions are consumed, though only Send
    // sends.
    inputView.setOnEditorActionListener(new TextView.OnEditorActionListener() {
      @Override
      public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        if (actionId == EditorInfo.IME_ACTION_SEND) {
          sendText();
        }
        return true;
      }
    });

    // Returning false leaves the key event unhandled for the EditText's own processing.
    inputView.setOnKeyListener(new View.OnKeyListener() {
      @Override
      public boolean onKey(View v, int keyCode, KeyEvent event) {
        // The listener sees both key down and key up; only key down sends.
        if (((keyCode == KeyEvent.KEYCODE_DPAD_CENTER) || (keyCode == KeyEvent.KEYCODE_ENTER)) && event.getAction() == KeyEvent.ACTION_DOWN) {
          sendText();
        }
        return false;
      }
    });

    emoticonButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        showDialog(DIALOG_EMOTICON);
      }
    });

    // Built in code rather than looked up from the layout. It is opened by onChatroomUserSelected
    // calling its onClick directly, and its actions are filled in by refreshActionsButton.
    chatRoomActionsButton = new ActionsImageButton(this);
    chatRoomActionsButton.setActionDelegate(chatRoomUserActionsDelegate);

    Session session = Papaya.getSession();
    ChattingCardList chattings = session.getChattings();
    chattings.registerMonitor(chattingMonitor);

    // For example, with three chats, active 2 shows the third card and active 5 shows none.
    int active = getIntent().getIntExtra(EXTRAS_INT_ACTIVE, 0);

    if (active >= 0 && active < chattings.size()) {
      refreshWithCard(chattings.get(active), false);
    }
  }

  @Override
  protected void onResume() {
    super.onResume();
    // The adapter is told when the activity leaves and returns to the foreground.
    adapter.setPaused(false);
  }

  @Override
  protected void onPause() {
    super.onPause();
    adapter.setPaused(true);
  }

  /**
   * Releases the active card so it is no longer marked chat-active and no longer calls back into
   * this finished activity.
   */
  @Override
  public void onDestroy() {
    super.onDestroy();

    if (activeCard != null) {
      activeCard.setChatActive(false);
      activeCard.unregisterMonitor(cardMonitor);
    }

    Session session = Papaya.getSession();
    session.getChattings().unregisterMonitor(chattingMonitor);
  }

  /**
   * Tapping your own entry does nothing. Any other user becomes the menu's payload, and the room
   * user menu opens at once.
   */
  @Override
  public void onChatroomUserSelected(ChatRoomUserListView v, ChatRoomUserCard c) {
    if (c.userID != Session.SELF_CARD.getUserID()) {
      chatRoomActionsButton.payload = c;
      chatRoomActionsButton.onClick(chatRoomActionsButton);
    }
  }

  @Override
  protected int myLayout() {
    return RR.layoutID("chats");
  }

  /**
   * Every dialog built here closes on a touch outside it. An unknown ID is logged and null is
   * returned.
   */
  @Override
  protected Dialog onCreateDialog(int id) {
    CustomDialog dlg = null;
    switch (id) {
      case DIALOG_EMOTICON:
        EmoticonPanelView panel = new EmoticonPanelView(this);
        panel.setDelegate(emoticonPanelDelegate);
        dlg = new CustomDialog.Builder(this).setView(panel).create();
        break;
      case DIALOG_PHOTO:
        dlg =
            new CustomDialog.Builder(this).setItems(
                new CharSequence[] {Papaya.getString("web_up_photo_camera"), Papaya.getString("web_up_photo_pictures")},
                new DialogInterface.OnClickListener() {
                  @Override
                  public void onClick(DialogInterface dialog, int which) {
                    // Item 0 is the camera entry; any other item opens the gallery.
                    if (which == 0) {
                      ViewUtils.startCameraActivity(ChatActivity.this, INTENT_REQUEST_CAMERA);
                    } else {
                      ViewUtils.startGalleryActivity(ChatActivity.this, INTENT_REQUEST_GALLERY);
                    }
                  }
                }).create();
        break;
      case DIALOG_ROOM_USERS:
        ChatRoomUserListView roomUsersView = new ChatRoomUserListView(this);
        roomUsersView.setDelegate(this);
        dlg = new CustomDialog.Builder(this).setView(roomUsersView).create();
        break;
      case DIALOG_CHAT_GROUP_USERS:
        ChatGroupUserListView groupUsersView = new ChatGroupUserListView(this);
        dlg = new CustomDialog.Builder(this).setView(groupUsersView).create();
        break;
      case DIALOG_CHAT_GROUP_LEAVE:
        dlg =
            new CustomDialog.Builder(this).setPositiveButton(Papaya.getString("btn_leave"),
                new DialogInterface.OnClickListener() {
                  @Override
                  public void onClick(DialogInterface dialog, int which) {
                    // The group is captured before closeActiveChat, because that call may move
                    // activeCard to another card. Admins send 306 and other members send 303, each
                    // with the group ID.
                    if (activeCard instanceof ChatGroupCard) {
                      ChatGroupCard group = (ChatGroupCard)activeCard;
                      closeActiveChat();
                      Papaya.getSession().getChatGroups().remove(group);
                      Papaya.getSession().fireDataStateChanged();
                      if (group.isAdmin) {
                        Papaya.send(306, group.groupID);
                      } else {
                        Papaya.send(303, group.groupID);
                      }
                    }
                  }
                }).setNegativeButton(Papaya.getString("btn_cancel"), null).create();
        break;
      case DIALOG_REMOVE_FRIEND:
        dlg =
            new CustomDialog.Builder(this).setPositiveButton(Papaya.getString("btn_remove"),
                new DialogInterface.OnClickListener() {
                  @Override
                  public void onClick(DialogInterface dialog, int which) {
                    // Removes the card from the session, bumps the session revision, sends message
                    // 19 with the contact ID, and then closes the chat.
                    if (activeCard instanceof UserCard) {
                      UserCard c = (UserCard)activeCard;
                      Papaya.getSession().removeUserCard(c);
                      Papaya.getSession().increaseRevision();
                      Papaya.send(19, c.contactID);
                      closeActiveChat();
                    }
                  }
                }).setNegativeButton(Papaya.getString("btn_cancel"), null).create();
        break;
      default:
        LogUtils.e("unknown dialog id: " + id);
        break;
    }
    if (dlg != null) {
      dlg.setCanceledOnTouchOutside(true);
    }
    return dlg;
  }

  /**
   * Runs on each showDialog, so cached dialogs show data for the card that is active now. For
   * example, the leave dialog names the group and uses the admin text when isAdmin is set.
   */
  @Override
  protected void onPrepareDialog(int id, Dialog dialog) {
    super.onPrepareDialog(id, dialog);
    switch (id) {
      case DIALOG_ROOM_USERS:
        if (activeCard instanceof ChatRoomCard) {
          ChatRoomUserListView v = (ChatRoomUserListView)((CustomDialog)dialog).getCustomView();
          v.refreshWithCard((ChatRoomCard)activeCard);
        }
        break;
      case DIALOG_CHAT_GROUP_USERS:
        if (activeCard instanceof ChatGroupCard) {
          ChatGroupUserListView v = (ChatGroupUserListView)((CustomDialog)dialog).getCustomView();
          v.refreshWithGroup((ChatGroupCard)activeCard);
        }
        break;
      case DIALOG_CHAT_GROUP_LEAVE:
        if (activeCard instanceof ChatGroupCard) {
          ChatGroupCard group = (ChatGroupCard)activeCard;
          if (group.isAdmin) {
            ((CustomDialog)dialog).setMessage(LangUtils.format(
                Papaya.getString("alert_chatgroup_admin_leave_confirm"), group.name));
          } else {
            ((CustomDialog)dialog).setMessage(LangUtils.format(
                Papaya.getString("alert_chatgroup_leave_confirm"), group.name));
          }
        }
        break;
      case DIALOG_REMOVE_FRIEND:
        if (activeCard instanceof UserCard) {
          ((CustomDialog)dialog).setMessage(LangUtils.format(Papaya.getString("alert_remove_friend"),
              ((UserCard)activeCard).getName()));
        }
        break;
    }
  }

  /**
   * Both sources are scaled to fit 240 by 240, compressed as JPEG at quality 35 and sent to the
   * active card. A cancelled result or an empty byte array sends nothing, the bitmap is recycled
   * once compressed, and failures are only logged.
   */
  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    try {
      Bitmap bm = null;
      if (resultCode == RESULT_OK) {
        if (requestCode == INTENT_REQUEST_CAMERA) {
          bm = ViewUtils.getCameraBitmap(this, data, 240, 240, true);
        } else if (requestCode == INTENT_REQUEST_GALLERY) {
          bm = ViewUtils.createScaledBitmap(getContentResolver(), data.getData(), 240, 240, true);
        }

        if (bm != null) {
          byte[] bytes = ViewUtils.compressBitmap(bm, Bitmap.CompressFormat.JPEG, 35);
          if (bytes != null && bytes.length > 0) {
            Papaya.getSession().sendPhoto(activeCard, bytes, "jpg");
          }
          bm.recycle();
        }
      }
    } catch (Exception e) {
      LogUtils.e(e, "Failed to send photo");
    }
  }

  /**
   * A card missing from the list is drawn as if it were at index 0. For example, with three chats
   * and index 0, the left side is hidden and the right shows entry 1; at index 2 the right side is
   * hidden.
   */
  private void refreshChattingBar(ChattingCardList chattings) {
    int index = chattings.indexOf(activeCard);
    if (index == -1) {
      index = 0;
    }

    previousButton.setVisibility(index == 0 ? View.INVISIBLE : View.VISIBLE);
    leftImageView.setVisibility(index == 0 ? View.INVISIBLE : View.VISIBLE);
    if (index - 1 >= 0 && index - 1 < chattings.size()) {
      leftImageView.refreshWithCard(chattings.get(index - 1));
    } else {
      leftImageView.refreshWithCard(null);
    }

    refreshActionsButton();

    if (activeCard != null) {
      middleImageView.refreshWithCard(activeCard);
      nameView.setText(activeCard.getTitle());
      setTitle(activeCard.getTitle());

    } else {
      middleImageView.refreshWithCard(null);
      nameView.setText(null);
      setTitle(getHintedTitle());
    }

    nextButton.setVisibility(index + 1 < chattings.size() ? View.VISIBLE : View.INVISIBLE);
    rightImageView.setVisibility(index + 1 < chattings.size() ? View.VISIBLE : View.INVISIBLE);

    if (index + 1 < chattings.size()) {
      rightImageView.refreshWithCard(chattings.get(index + 1));
    } else {
      rightImageView.refreshWithCard(null);
    }
  }

  /**
   * Both menus are cleared and rebuilt from the active card on every refresh, so they follow state
   * changes such as block or private chat toggles. Close is always the first entry.
   */
  private void refreshActionsButton() {
    actionsButton.clearActions();
    actionsButton.addAction(new Action<Void>(ACTION_CLOSE, Papaya.getDrawable("chat_icon_close"),
        Papaya.getString("close")));

    if (activeCard instanceof UserCard) {
      UserCard uc = (UserCard)activeCard;
      // Home and remove are offered only for a positive user ID that is not the session's own.
      if (uc.getUserID() > 0 && uc.getUserID() != Papaya.getSession().getUserID()) {
        actionsButton.addAction(new Action<Void>(ACTION_HOME, null, Papaya.getString("action_visit_home")));
        actionsButton.addAction(new Action<Void>(ACTION_DELETE_USER, null, Papaya.getString("action_remove_friend")));
      }
    } else if (activeCard instanceof ChatRoomCard) {
      ChatRoomCard room = (ChatRoomCard)activeCard;
      actionsButton.addAction(new Action<Void>(ACTION_ROOM_USERS, null, Papaya.getString("action_chatroom_users")));
      if (room.allowPrivateChat) {
        actionsButton.addAction(new Action<Void>(ACTION_DISALLOW_PRIVATE_CHAT, null, Papaya
            .getString("action_disallow_private_chat")));
      } else {
        actionsButton.addAction(new Action<Void>(ACTION_ALLOW_PRIVATE_CHAT, null, Papaya
            .getString("action_allow_private_chat")));
      }
    } else if (activeCard instanceof PrivateChatUserCard) {
      if (Papaya.getSession().getPrivateChatWhiteList().contains(((PrivateChatUserCard)activeCard).userID)) {
        actionsButton.addAction(new Action<Void>(ACTION_DISALLOW_PRIVATE_CHAT, null, Papaya
            .getString("action_disallow_private_chat")));
      } else {
        actionsButton.addAction(new Action<Void>(ACTION_ALLOW_PRIVATE_CHAT, null, Papaya
            .getString("action_allow_private_chat")));
      }
    } else if (activeCard instanceof ChatGroupCard) {
      ChatGroupCard group = (ChatGroupCard)activeCard;

      if (group.isAdmin) {
        actionsButton.addAction(new Action<Void>(ACTION_CHAT_GROUP_MANAGE, null, Papaya
            .getString("action_chatgroup_manage")));
      }

      actionsButton.addAction(new Action<Void>(ACTION_CHAT_GROUP_USERS, null, Papaya
          .getString("action_chatgroup_users")));

      // Bit 0 of memberAttribute is the same bit the block and unblock actions set and clear.
      if (LangUtils.bitTest(group.memberAttribute, 0)) {
        actionsButton.addAction(new Action<Void>(ACTION_CHAT_GROUP_UNBLOCK, null, Papaya
            .getString("action_chatgroup_unblock")));
      } else {
        actionsButton.addAction(new Action<Void>(ACTION_CHAT_GROUP_BLOCK, null, Papaya
            .getString("action_chatgroup_block")));
      }

      if (!group.isAdmin) {
        actionsButton.addAction(new Action<Void>(ACTION_CHAT_GROUP_LEAVE, null, Papaya
            .getString("action_chatgroup_leave")));
      } else {
        actionsButton.addAction(new Action<Void>(ACTION_CHAT_GROUP_LEAVE, null, Papaya
            .getString("action_chatgroup_admin_leave")));
      }
    }

    // The room user menu has entries only while a room is active. Kick is added only when
    // room.admin is set.
    chatRoomActionsButton.clearActions();
    if (activeCard instanceof ChatRoomCard) {
      ChatRoomCard room = (ChatRoomCard)activeCard;
      chatRoomActionsButton.addAction(new Action<Void>(ACTION_HOME, null, Papaya.getString("action_visit_home")));
      chatRoomActionsButton.addAction(new Action<Void>(ACTION_PRIVATE_CHAT, null, Papaya
          .getString("action_private_chat")));

      if (room.admin) {
        chatRoomActionsButton.addAction(new Action<Void>(ACTION_KICK, null, Papaya.getString("action_kick")));
      }
    }
  }

  // The photo button is shown only for user, IM user and chat group cards that are not offline.
  private void refreshInputArea() {
    // Since && binds tighter than ||, the condition reads (not user, not IM user, not group) or
    // state 0. A room card is GONE, a user card in state 0 is GONE, and a group card in another
    // state is VISIBLE. With no card, every instanceof is false, so the left side is true and
    // state is never read.
    photoButton
        .setVisibility((!(activeCard instanceof UserCard) && !(activeCard instanceof IMUserCard)
            && !(activeCard instanceof ChatGroupCard) || activeCard.getState() == 0) ? View.GONE
            : View.VISIBLE);
  }

  /**
   * When the card changes, the old card drops cardMonitor and its chat-active flag before the new
   * one takes both, so only one card holds them at a time. Every call shown passes false, so the
   * bar is always redrawn. A null c for a new card fails on registerMonitor, and the exception is
   * only logged.
   */
  private void refreshWithCard(Card c, boolean cancelCardBarRefresh) {
    try {
      if (activeCard != c) {
        if (activeCard != null) {
          activeCard.setChatActive(false);
          activeCard.unregisterMonitor(cardMonitor);
        }

        activeCard = c;
        activeCard.registerMonitor(cardMonitor);
      }
      // Set even when the card is unchanged, so a refresh of the same card keeps it marked active.
      activeCard.setChatActive(true);

      if (!cancelCardBarRefresh) {
        refreshChattingBar(Papaya.getSession().getChattings());
      }

      refreshInputArea();

      adapter.refreshWithCard(activeCard);
    } catch (Exception e) {
      LogUtils.e(e, "failed to refresh card");
    }
  }

  /**
   * A card missing from the list gives indexOf -1, so the next index is 0 and the first card is
   * shown.
   */
  private void goNext() {
    ChattingCardList chattings = Papaya.getSession().getChattings();
    int index = chattings.indexOf(activeCard) + 1;

    if (index < chattings.size()) {
      refreshWithCard(chattings.get(index), false);
    }
  }

  /**
   * On the first card, the index clamps to 0 and the same card is shown again. The size check
   * covers an empty list.
   */
  private void goPrevious() {
    ChattingCardList chattings = Papaya.getSession().getChattings();
    int index = chattings.indexOf(activeCard) - 1;
    if (index < 0) {
      index = 0;
    }

    if (index < chattings.size()) {
      refreshWithCard(chattings.get(index), false);
    }
  }

  /**
   * Null or empty text, or no active card, does nothing. A card not in state 0 gets the text as
   * its own message, sent through the session, and the input is cleared. A user card in state 0
   * gets a system note of its name plus the offline string, and the text stays in the input. Other
   * cards in state 0 get nothing.
   */
  private void sendText() {
    Editable text = inputView.getText();
    String msg = (text == null) ? null : text.toString();

    if (LangUtils.isEmpty(msg) || activeCard == null) {
      return;
    }

    if (activeCard.state != 0) {
      activeCard.addSelfMessage(msg);
      Papaya.getSession().sendChatMessage(activeCard, msg);
      activeCard.fireDataStateChanged();
      inputView.setText(null);
    } else if (activeCard instanceof UserCard) {
      activeCard.addSystemMessage(((UserCard)activeCard).getName() + Papaya.getString("base_status_offline"));
      activeCard.fireDataStateChanged();
    }
  }

  /**
   * Expects a non-null activeCard, which both callers in the actions delegate check and the
   * dialogs ensure by their type checks.
   */
  private void closeActiveChat() {
    Session session = Papaya.getSession();
    ChattingCardList chattings = session.getChattings();
    // The index is taken before removal. Afterwards the same index points at the card that
    // followed. If the closed card was last, step back one: with [A, B, C], closing C at 2 leaves
    // size 2, so index 1 shows B. A card already gone from the list gives way to the first card.
    int index = Math.max(0, chattings.indexOf(activeCard));
    chattings.remove(activeCard);
    if (index >= chattings.size()) {
      index--;
    }

    activeCard.fireDataStateChanged();

    // When the list is now empty, index ends below 0 and no card is shown. activeCard then still
    // holds the closed card.
    if (index >= 0 && index < chattings.size()) {
      refreshWithCard(chattings.get(index), false);
    }
    // Lets chattingMonitor see the shorter list; if it is now empty, the monitor finishes the
    // activity.
    chattings.fireDataStateChanged();
  }
}
