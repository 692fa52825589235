/*
 * Gives the chat group list its localized header label and looks up a group card by its ID.
 */
package com.jalvedex.chat;

import com.jalvedex.Papaya;

/** The chat groups you belong to. */
public class ChatGroupCardList extends CardList<ChatGroupCard> {

    @Override
    public String getLabel() {
        return Papaya.getString("chat_list_groups");
    }

    /**
     * Finds the first match by a linear scan under the list's lock, or returns null when none
     * matches.
     */
    public synchronized ChatGroupCard findByGroupID(int groupID) {
        for (ChatGroupCard c : cards) {
            if (c.groupID == groupID) {
                return c;
            }
        }
        return null;
    }
}
