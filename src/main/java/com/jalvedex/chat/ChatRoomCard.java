package com.jalvedex.chat;

import android.graphics.drawable.Drawable;

import com.jalvedex.Papaya;

import java.util.ArrayList;
import java.util.List;

/** A public chat room; state 1 while you are in it, 0 once you have left or were put out. */
public class ChatRoomCard extends Card {
    public int roomID;
    public String name;
    public int activeUserCount;
    public int capacity;
    public int attribute;
    /** Whether you are an admin of the room, who may kick users. */
    public boolean admin;
    public String rule;
    /** Whether your chat shows private chat as allowed with the room's users. */
    public boolean allowPrivateChat;
    /** The users in the room while you are in it. */
    public List<ChatRoomUserCard> users = new ArrayList<ChatRoomUserCard>();

    @Override
    public String getTitle() {
        return name;
    }

    @Override
    public CharSequence getSubtitle() {
        // Example: 12 users in a room for 50 shows "12/50".
        return activeUserCount + "/" + capacity;
    }

    @Override
    public Drawable getDefaultDrawable() {
        return Papaya.getBitmapDrawable("chat_room");
    }

    @Override
    public boolean isGrayScaled() {
        // Rooms you are not in are drawn grayed.
        return state == 0;
    }

    /** Adds the user, in place of an entry with the same user ID. */
    public void addUser(ChatRoomUserCard user) {
        // Removing first keeps one entry per user ID, as long as users are added only here.
        removeUser(user.userID);
        users.add(user);
    }

    public ChatRoomUserCard findUser(int userID) {
        for (ChatRoomUserCard u : users) {
            if (u.userID == userID) {
                return u;
            }
        }
        return null;
    }

    public void removeUser(int userID) {
        ChatRoomUserCard u = findUser(userID);
        if (u != null) {
            users.remove(u);
        }
    }

    /** You are out of the room: the user list empties and the card goes offline. */
    public void logout() {
        users.clear();
        // setState fires nothing; a view that has to update needs a separate change event.
        setState(0);
    }
}
