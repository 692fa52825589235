package com.jalvedex.chat;

import com.jalvedex.Papaya;

/** The contacts that have a user ID: friends one can chat with. */
public class FriendCardList extends UserCardList {

    @Override
    public String getLabel() {
        return Papaya.getString("chat_list_friends");
    }

    public synchronized UserCard findByUserID(int userID) {
        // First card with this user ID; unknown IDs give null.
        for (UserCard c : cards) {
            if (c.getUserID() == userID) {
                return c;
            }
        }
        return null;
    }

    public boolean isFriend(int userID) {
        return findByUserID(userID) != null;
    }

    /** Sets a friend's miniblog, written {@code secondsAgo} seconds before now. */
    public void updateMiniblog(int userID, String miniblog, int secondsAgo) {
        UserCard c = findByUserID(userID);
        // An unknown user ID is ignored.
        if (c != null) {
            c.setMiniblog(miniblog);
            // Seconds since the epoch. Example: now 1,000,000 s, 30 seconds ago, stores 999,970.
            c.setMiniblogTime(System.currentTimeMillis() / 1000 - secondsAgo);
            c.fireDataStateChanged();
        }
    }
}
