/*
 * Lists a chat group's members by nickname. refreshWithGroup empties the list and refills it from
 * the group's users.
 */
package com.jalvedex.view;

import android.content.Context;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.jalvedex.chat.ChatGroupCard;
import com.jalvedex.chat.ChatGroupUserCard;

/** The members of a chat group seen so far, by nickname. */
public class ChatGroupUserListView extends ListView {
    private final ArrayAdapter<String> adapter;

    public ChatGroupUserListView(Context context) {
        super(context);
        adapter = new ArrayAdapter<String>(context, android.R.layout.simple_list_item_1);
        setAdapter(adapter);
    }

    public void refreshWithGroup(ChatGroupCard group) {
        adapter.clear();
        // The list keeps the order of group.users.
        for (ChatGroupUserCard u : group.users) {
            adapter.add(u.nickname);
        }
    }
}
