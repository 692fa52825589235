package com.jalvedex.chat;

import android.graphics.drawable.Drawable;

import com.jalvedex.Papaya;

import java.util.ArrayList;
import java.util.List;

/** A chat group you belong to. Its members show as they speak. */
public class ChatGroupCard extends Card {
    public int groupID;
    public boolean isAdmin;
    public int attribute;
    public String name;
    public int activeUserCount;
    public int size;
    public String description;
    /** Your own settings in the group; bit 0 set means you blocked its lines. */
    public int memberAttribute;
    /** The members seen so far. */
    public List<ChatGroupUserCard> users = new ArrayList<ChatGroupUserCard>();

    public ChatGroupCard() {
        // A group is there to chat in for as long as the server lists it.
        state = 1;
    }

    @Override
    public String getTitle() {
        return name;
    }

    @Override
    public CharSequence getSubtitle() {
        return description;
    }

    @Override
    public Drawable getDefaultDrawable() {
        return Papaya.getBitmapDrawable("chat_group");
    }

    /** The member with this user ID, added with the nickname if not seen before. */
    public ChatGroupUserCard getUserCard(int userID, String nickname) {
        // A plain walk over users, without a lock.
        for (ChatGroupUserCard u : users) {
            if (u.userID == userID) {
                // A known member's nickname is refreshed on every lookup.
                u.nickname = nickname;
                return u;
            }
        }
        // New members go to the end, so users keeps the order they were first seen.
        ChatGroupUserCard u = new ChatGroupUserCard();
        u.userID = userID;
        u.nickname = nickname;
        users.add(u);
        return u;
    }
}
