package com.jalvedex.chat;

import com.jalvedex.Papaya;

/** The open chats, in the order they were opened; ChatActivity pages through them. */
public class ChattingCardList extends CardList<Card> {

    /**
     * Chats are added through CardList.add, which skips repeats, so each open chat is one page.
     */
    @Override
    public String getLabel() {
        return Papaya.getString("chat_list_chatting");
    }
}
