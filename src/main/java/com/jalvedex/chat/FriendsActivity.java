/*
 * Flattens the session's card lists into one ListView of header rows and card rows, and routes
 * taps by the row's list and card type. CardsAdapter keeps two parallel arrays, rows and their
 * owning lists, rebuilt on create, on resume and on every change fired by the session or its open
 * chats. The two monitors registered in onCreate are removed in onDestroy.
 */
package com.jalvedex.chat;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.jalvedex.PPYActivityManager;
import com.jalvedex.Papaya;
import com.jalvedex.base.RR;
import com.jalvedex.base.Session;
import com.jalvedex.base.TitleActivity;
import com.jalvedex.utils.DataStateMonitor;
import com.jalvedex.view.CardImageView;

import java.util.ArrayList;
import java.util.List;

/**
 * The chat tab (and the friends:// screen): the session's card lists, each non-empty one under its
 * label, each card with its title, subtitle, time label and picture. A tap on a friend starts a
 * chat; a tap on a room you are not in asks to enter it; a tap on an open chat, a chat group, a
 * room you are in or an IM buddy opens it in ChatActivity.
 */
public class FriendsActivity extends TitleActivity implements AdapterView.OnItemClickListener {
    private ListView listView;
    private final CardsAdapter adapter = new CardsAdapter();

    /** Watches the session and its open chats, which change without the session firing. */
    private final DataStateMonitor<Object> sessionMonitor = new DataStateMonitor<Object>() {
        @Override
        public boolean onDataStateChanged(Object provider) {
            adapter.refresh();
            return false;
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Papaya.getSession().registerMonitor(sessionMonitor);
        Papaya.getSession().getChattings().registerMonitor(sessionMonitor);
        adapter.refresh();
    }

    @Override
    protected View createContentView(Bundle savedState) {
        listView = new ListView(this);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(this);
        return listView;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Rebuilds on return to the screen because some changes fire nothing here, such as a
        // card's setState, and rows would otherwise show stale titles or states.
        adapter.refresh();
    }

    @Override
    public void onDestroy() {
        // Unregisters from the same two providers as onCreate, so neither keeps calling this
        // screen's monitor after it is gone.
        Papaya.getSession().unregisterMonitor(sessionMonitor);
        Papaya.getSession().getChattings().unregisterMonitor(sessionMonitor);
        super.onDestroy();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        Object item = adapter.getItem(position);
        Session session = Papaya.getSession();
        ChattingCardList chattings = session.getChattings();
        // This check comes first so that a card already among the open chats reopens at its page
        // there, even when it is also a room, group or friend.
        if (adapter.lists.get(position) == chattings) {
            openChat(chattings.indexOf((Card) item));
        } else if (item instanceof ChatRoomCard && ((ChatRoomCard) item).getState() == 0) {
            Papaya.send(27, ((ChatRoomCard) item).roomID); // enter the room: 27 answers with its users
        } else if (item instanceof ChatGroupCard || item instanceof ChatRoomCard || item instanceof IMUserCard) {
            // add ignores a card the list already holds, so a repeated tap reuses its page. The
            // fire updates watchers, this screen included, before ChatActivity opens at the card's
            // index.
            chattings.add((Card) item);
            chattings.fireDataStateChanged();
            openChat(chattings.indexOf((Card) item));
        } else if (item instanceof UserCard && ((UserCard) item).getUserID() > 0) {
            // Cards whose user ID is not positive fall through every branch, so a tap on them does
            // nothing.
            session.startChat(((UserCard) item).getUserID());
        }
    }

    private void openChat(int index) {
        // The index is the card's place in the open chats list, which ChatActivity takes as the
        // page to show first.
        PPYActivityManager.startActivity(new Intent(Papaya.getApplicationContext(), ChatActivity.class)
                .putExtra(ChatActivity.EXTRAS_INT_ACTIVE, index));
    }

    /** One row per list label and per card, rebuilt from the session on each refresh. */
    private class CardsAdapter extends BaseAdapter {
        /** The rows: a String label or a Card. */
        final List<Object> items = new ArrayList<Object>();
        /** The list each row belongs to. */
        final List<CardList<?>> lists = new ArrayList<CardList<?>>();

        void refresh() {
            // Rows come from copies made by toList, so they stay fixed until the next refresh.
            // Empty lists are skipped, so no header ever stands alone. For example, a groups list
            // with two cards gives the rows label, g1, g2, each mapped to that list.
            items.clear();
            lists.clear();
            Session session = Papaya.getSession();
            if (session != null) {
                for (CardList<?> list : session.getCardLists()) {
                    List<? extends Card> cards = list.toList();
                    if (cards.isEmpty()) {
                        continue;
                    }
                    String label = list.getLabel();
                    if (label != null) {
                        items.add(label);
                        // The header also records its list, so that items and lists stay the same
                        // length and one position indexes both.
                        lists.add(list);
                    }
                    for (Card c : cards) {
                        items.add(c);
                        lists.add(list);
                    }
                }
            }
            notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public Object getItem(int position) {
            return items.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public int getViewTypeCount() {
            // Type 0 is a header and type 1 is a card, so the ListView recycles a header view only
            // into a header row, which the casts in getView depend on.
            return 2;
        }

        @Override
        public int getItemViewType(int position) {
            return items.get(position) instanceof Card ? 1 : 0;
        }

        @Override
        public boolean isEnabled(int position) {
            // Header rows are not clickable, so onItemClick never casts a label String to Card,
            // even though a label maps to its list.
            return items.get(position) instanceof Card;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            Object item = items.get(position);
            LayoutInflater inflater = getLayoutInflater();
            if (!(item instanceof Card)) {
                if (convertView == null) {
                    convertView = inflater.inflate(RR.layoutID("card_header"), parent, false);
                }
                ((TextView) convertView).setText((String) item);
                return convertView;
            }
            Card card = (Card) item;
            if (convertView == null) {
                convertView = inflater.inflate(RR.layoutID("card_item"), parent, false);
            }
            ((CardImageView) convertView.findViewById(RR.id("image"))).refreshWithCard(card);
            ((TextView) convertView.findViewById(RR.id("title"))).setText(card.getTitle());
            setText((TextView) convertView.findViewById(RR.id("subtitle")), card.getSubtitle());
            setText((TextView) convertView.findViewById(RR.id("time")), card.getTimeLabel());
            return convertView;
        }

        private void setText(TextView v, CharSequence text) {
            v.setText(text);
            // A null or empty text hides the view, so the row leaves no blank line where that text
            // would be.
            v.setVisibility(text == null || text.length() == 0 ? View.GONE : View.VISIBLE);
        }
    }
}
