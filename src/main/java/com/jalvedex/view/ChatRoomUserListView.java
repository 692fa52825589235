/*
 * Lists a chat room's users by nickname in a ListView. Tapping a row passes the user at that row
 * to the delegate.
 */
package com.jalvedex.view;

import android.content.Context;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.jalvedex.Papaya;
import com.jalvedex.chat.ChatRoomCard;
import com.jalvedex.chat.ChatRoomUserCard;

import java.util.ArrayList;
import java.util.List;

/** The users in a chat room; a tap on one goes to the delegate. */
public class ChatRoomUserListView extends ListView implements AdapterView.OnItemClickListener {
    /** Tells which user was tapped. */
    public interface Delegate {
        void onChatroomUserSelected(ChatRoomUserListView view, ChatRoomUserCard user);
    }

    /**
     * Kept in the same order as the adapter's rows, so a row position is also an index into this
     * list.
     */
    private final List<ChatRoomUserCard> users = new ArrayList<ChatRoomUserCard>();
    private final ArrayAdapter<String> adapter;
    private Delegate delegate;

    public ChatRoomUserListView(Context context) {
        super(context);
        adapter = new ArrayAdapter<String>(context, android.R.layout.simple_list_item_1);
        setAdapter(adapter);
        setOnItemClickListener(this);
    }

    public void setDelegate(Delegate delegate) {
        this.delegate = delegate;
    }

    /** Lists the room's users by nickname, marking admins and friends. */
    public void refreshWithCard(ChatRoomCard room) {
        // The room's users are copied, so the tapped-user lookup uses this snapshot until the next
        // refresh.
        users.clear();
        users.addAll(room.users);
        adapter.clear();
        for (ChatRoomUserCard u : users) {
            String name = u.nickname;
            // The admin mark comes before the friend mark. An admin who is also a friend shows as
            // the nickname, then the admin mark, then the friend mark, separated by spaces.
            if (u.admin) {
                name += " " + Papaya.getString("chat_mark_admin");
            }
            if (u.myFriend) {
                name += " " + Papaya.getString("chat_mark_friend");
            }
            adapter.add(name);
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        if (delegate != null) {
            // No check is made against a null delegate beyond skipping the call.
            delegate.onChatroomUserSelected(this, users.get(position));
        }
    }
}
