package com.jalvedex.chat;

import com.jalvedex.Papaya;
import com.jalvedex.base.EntryActivity;
import com.jalvedex.base.Session;
import com.jalvedex.base.TabBadgeValues;

import java.util.IdentityHashMap;

/** Shows the number of unread chat lines as the badge of the chat tab. */
public class ChatMessageIndicatorService {

    private ChatMessageIndicatorService() {}

    /** Counts the unread lines of every card in the session and sets the chat tab's badge. */
    public static void refreshUnread() {
        Session session = Papaya.getSession();
        TabBadgeValues badges = Papaya.getTabBadgeValues();
        // Either may be null before the session is set up; the badge then stays as it was.
        if (session == null || badges == null) {
            return;
        }
        // A card may sit in two lists (an open chat is also a friend), so count each once.
        IdentityHashMap<Card, Boolean> seen = new IdentityHashMap<Card, Boolean>();
        int count = 0;
        for (CardList<?> list : session.getCardLists()) {
            // toList copies, so the lists may change during the count.
            for (Card c : list.toList()) {
                // put returns null only the first time a card is seen.
                if (seen.put(c, Boolean.TRUE) == null) {
                    count += c.unread;
                }
            }
        }
        // Null clears the badge when nothing is unread.
        badges.setLabel(EntryActivity.TAB_CHAT, count > 0 ? String.valueOf(count) : null);
        badges.fireDataStateChanged();
    }
}
