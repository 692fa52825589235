package com.jalvedex.chat;

/** A private chat with a chat-room user, reached through the user's connection ID. */
public class PrivateChatUserCard extends Card {
    /**
     * The connection ID that PrivateChatCardList.findBySID matches cards against.
     */
    public int sid;
    public int userID;
    public String nickname;

    public PrivateChatUserCard() {
        // The chat stays open as long as the card does.
        state = 1;
    }

    @Override
    public String getTitle() {
        return nickname;
    }
}
