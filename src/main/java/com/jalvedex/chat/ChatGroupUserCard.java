package com.jalvedex.chat;

/** A member of a chat group, as the sender of its lines. */
public class ChatGroupUserCard extends Card {
    public int userID;
    public String nickname;

    @Override
    public String getTitle() {
        // May be null; Card.compareTo sorts a null title as empty text.
        return nickname;
    }
}
