package com.jalvedex.chat;

import com.jalvedex.Papaya;

/**
 * An IM account signed in through the server and its buddies. The account state is 1 signed
 * out, 2 signing in, 3 signed in.
 */
public class IMCardList extends CardList<IMUserCard> {
    /** The server's ID of the signed-in account, set by the sign-in answer. */
    public int imID;
    public int protocal;
    public String username;
    public String password;
    private int imState = 1;

    @Override
    public String getLabel() {
        // Any state other than 2 or 3 is shown as signed out.
        String key = imState == 3 ? "chat_im_online" : imState == 2 ? "chat_im_connecting" : "chat_im_offline";
        return username + " " + Papaya.getString(key);
    }

    public int getImState() {
        return imState;
    }

    /** Signing out takes every buddy offline. */
    public void setImState(int state) {
        imState = state;
        // Only signing out touches the buddies; card state 0 is what IMUserCard draws grayed.
        if (state == 1) {
            setCardStates(0);
        }
    }

    /** The buddy with this name, added if not seen before. */
    public synchronized IMUserCard getIMUser(String name) {
        // Locked so two threads adding the same new name make one card, not two. Names match
        // exactly, case included.
        for (IMUserCard c : cards) {
            if (c.username.equals(name)) {
                return c;
            }
        }
        IMUserCard c = new IMUserCard();
        c.im = this;
        c.username = name;
        cards.add(c);
        return c;
    }
}
