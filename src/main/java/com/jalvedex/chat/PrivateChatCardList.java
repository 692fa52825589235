package com.jalvedex.chat;

/** The private chats with chat-room users who are not friends. */
public class PrivateChatCardList extends CardList<PrivateChatUserCard> {

    /**
     * The first card with this connection ID, or null when no card has it.
     */
    public synchronized PrivateChatUserCard findBySID(int sid) {
        for (PrivateChatUserCard c : cards) {
            if (c.sid == sid) {
                return c;
            }
        }
        return null;
    }
}
