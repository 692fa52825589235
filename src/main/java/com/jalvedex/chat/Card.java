package com.jalvedex.chat;

import android.graphics.drawable.Drawable;

import com.jalvedex.Papaya;
import com.jalvedex.base.Session;
import com.jalvedex.utils.AbstractDataStateProvider;

import java.util.ArrayList;
import java.util.List;

/**
 * Something one can chat with and that shows as a row in the friends tab: a user, an IM buddy, a
 * chat room, a chat group or a private chat. It keeps its chat lines and counts the lines that
 * came while its chat was not on screen.
 */
public abstract class Card extends AbstractDataStateProvider implements Comparable<Card> {
    /** True while ChatActivity shows this card. */
    public boolean chatActive;
    /**
     * Grows with every line; nothing here trims it.
     */
    public List<ChatMessage> messages = new ArrayList<ChatMessage>();
    /** 0 is offline; any other value lets chat lines be sent. */
    public int state;
    /** Lines received since the chat was last shown. */
    int unread;

    public abstract String getTitle();

    public CharSequence getSubtitle() {
        return null;
    }

    public String getTimeLabel() {
        return null;
    }

    public Drawable getDefaultDrawable() {
        return Papaya.getBitmapDrawable("avatar_unknown");
    }

    public boolean isGrayScaled() {
        return false;
    }

    public int getState() {
        return state;
    }

    public void setState(int state) {
        this.state = state;
    }

    public void setChatActive(boolean active) {
        chatActive = active;
        // Showing the chat clears the count; the badge is refreshed only when there was something
        // to clear.
        if (active && unread > 0) {
            unread = 0;
            ChatMessageIndicatorService.refreshUnread();
        }
    }

    /** A line from {@code sender}; {@code appID} names the app it was sent from, if any. */
    public void addChatMessage(String msg, Card sender, int appID) {
        messages.add(new ChatMessage(ChatMessage.FRIEND, sender, msg, appID));
        // Lines for a chat on screen are not counted as unread.
        if (!chatActive) {
            unread++;
            ChatMessageIndicatorService.refreshUnread();
        }
    }

    public void addSelfMessage(String msg) {
        // Your own lines and system lines never count as unread.
        messages.add(new ChatMessage(ChatMessage.SELF, Session.SELF_CARD, msg, 0));
    }

    public void addSystemMessage(String msg) {
        messages.add(new ChatMessage(ChatMessage.SYSTEM, this, msg, 0));
    }

    /** Cards that are not offline come first, then by title, ignoring case. */
    public int compareTo(Card card) {
        // Any nonzero state counts as online, whatever its value.
        boolean on = state != 0, otherOn = card.state != 0;
        if (on != otherOn) {
            return on ? -1 : 1;
        }
        String a = getTitle(), b = card.getTitle();
        // A null title sorts as empty text, ahead of other titles in the same state.
        return (a == null ? "" : a).compareToIgnoreCase(b == null ? "" : b);
    }
}
