/*
 * Gives the chat room list its localized header label and looks up a room card by its ID.
 */
package com.jalvedex.chat;

import com.jalvedex.Papaya;

/** The chat rooms the server offers. */
public class ChatRoomCardList extends CardList<ChatRoomCard> {

    @Override
    public String getLabel() {
        return Papaya.getString("chat_list_rooms");
    }

    /**
     * Finds the first match by a linear scan under the list's lock, or returns null when none
     * matches.
     */
    public synchronized ChatRoomCard findByRoomID(int roomID) {
        for (ChatRoomCard c : cards) {
            if (c.roomID == roomID) {
                return c;
            }
        }
        return null;
    }
}
