package com.jalvedex.chat;

import com.jalvedex.utils.LangUtils;

/** A list of address-book cards: the user's contacts as the server keeps them. */
public class UserCardList extends CardList<UserCard> {

    /**
     * The first card with this contact ID, or null when none has it.
     */
    public synchronized UserCard findByContactID(int contactID) {
        for (UserCard c : cards) {
            if (c.getContactID() == contactID) {
                return c;
            }
        }
        return null;
    }

    /**
     * The card that stands for the same person as {@code card} (a phone address-book entry):
     * same name, same first phone number and same e-mail; null when there is none.
     */
    public synchronized UserCard existUserCard(UserCard card) {
        for (UserCard c : cards) {
            // Phone and e-mail are compared exactly and called on the stored card, so its values
            // must not be null.
            if (LangUtils.equal(c.getName(), card.getName()) && c.gettel1().equals(card.gettel1())
                    && c.getemail().equals(card.getemail())) {
                return c;
            }
        }
        return null;
    }
}
