package com.jalvedex.chat;

import com.jalvedex.Papaya;

/** The contacts without a user ID: address-book entries that are not on the service. */
public class ContactCardList extends UserCardList {

    /**
     * Only the label differs from UserCardList.
     */
    @Override
    public String getLabel() {
        return Papaya.getString("chat_list_contacts");
    }
}
