package com.jalvedex.chat;

/** A user in a chat room, who may be asked for a private chat through {@link #sid}. */
public class ChatRoomUserCard extends Card {
    public int userID;
    /** The user's connection ID, which private chat lines go to. */
    public int sid;
    public String nickname;
    /**
     * Both flags are set from outside; nothing here keeps them current.
     */
    public boolean myFriend;
    public boolean admin;

    @Override
    public String getTitle() {
        return nickname;
    }
}
