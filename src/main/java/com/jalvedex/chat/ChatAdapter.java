/*
 * A list adapter that shows the messages of one Card. refreshWithCard swaps the card and notifies
 * the list. getView chooses one of three row layouts by message type and reuses a recycled row
 * only when its tag holds the matching view-holder class. Item clicks show a message's image in a
 * dialog, and clicks on a friend row's app icon open that app's URL from Papaya.appUrlInfo.
 */
package com.jalvedex.chat;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

import com.jalvedex.Papaya;
import com.jalvedex.base.RR;
import com.jalvedex.utils.LangUtils;
import com.jalvedex.utils.LogUtils;
import com.jalvedex.utils.ViewUtils;
import com.jalvedex.view.AppIconView;
import com.jalvedex.view.BasePausableAdapter;
import com.jalvedex.view.CustomDialog;
import com.jalvedex.view.LazyImageView;

import edu.umd.cs.findbugs.annotations.CheckForNull;

public class ChatAdapter extends BasePausableAdapter implements AdapterView.OnItemClickListener, View.OnClickListener {
    private Context ctx;
    private LayoutInflater inflater;
    /**
     * Null until refreshWithCard is called; while it or its message list is null, the adapter
     * reports zero rows and null items.
     */
    private Card card;

    public ChatAdapter(Context ctx) {
        this.ctx = ctx;
        inflater = LayoutInflater.from(ctx);
    }

    /**
     * Stores the given card reference and makes the list redraw from it.
     */
    public void refreshWithCard(Card c) {
        this.card = c;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        if (card != null && card.messages != null) {
            return card.messages.size();
        } else {
            return 0;
        }
    }

    @Override
    @CheckForNull
    public Object getItem(int position) {
        if (card != null && card.messages != null) {
            return card.messages.get(position);
        } else {
            return null;
        }
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id, which matches hasStableIds returning false.
        return position;
    }

    @Override
    public int getItemViewType(int position) {
        // These checks only log; execution falls through to the return below either way.
        if (card == null) {
            LogUtils.e("invalid card states in getItemViewType: card is null");
        } else {
            if (position > 0 && (card.messages == null || card.messages.size() <= position)) {
                LogUtils.e("invalid card message states: %d, %s", position, card.messages);
            }
        }
        if (card != null && card.messages != null) {
            // The message's type (SYSTEM 1, SELF 2, FRIEND 3) is used directly as the view type.
            return card.messages.get(position).type;
        } else {
            return 0;
        }
    }

    @Override
    public int getViewTypeCount() {
        // view types are the message types 1..3, so the count must exceed the largest one
        return 4;
    }

    @Override
    public boolean hasStableIds() {
        return false;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (card != null && card.messages != null) {
            try {
                ChatMessage msg = card.messages.get(position);
                switch (msg.type) {
                    case ChatMessage.SYSTEM:
                        // The tag's holder class identifies the row layout, so a recycled view of
                        // another type, or one with no holder, is replaced by a fresh inflation
                        // rather than being rebound.
                        if (convertView == null || !(convertView.getTag() instanceof SystemMessageViewHolder)) {
                            convertView = inflater.inflate(RR.layoutID("message_system"), null);
                            convertView.setTag(new SystemMessageViewHolder(convertView));
                        }
                        SystemMessageViewHolder smHolder = (SystemMessageViewHolder) convertView.getTag();
                        smHolder.messageView.setText(msg.message);
                        break;
                    case ChatMessage.SELF:
                        if (convertView == null || !(convertView.getTag() instanceof SelfMessageViewHolder)) {
                            convertView = inflater.inflate(RR.layoutID("message_self"), null);
                            convertView.setTag(new SelfMessageViewHolder(convertView));
                        }
                        SelfMessageViewHolder smvHolder = (SelfMessageViewHolder) convertView.getTag();
                        smvHolder.imageView.refreshWithCard(msg.card);
                        smvHolder.messageView.setText(msg.message);
                        break;
                    case ChatMessage.FRIEND:
                        if (convertView == null || !(convertView.getTag() instanceof FriendMessageViewHolder)) {
                            convertView = inflater.inflate(RR.layoutID("message_friend"), null);
                            FriendMessageViewHolder tag = new FriendMessageViewHolder(convertView);
                            // The click listener is attached only at inflation; recycled friend
                            // rows keep it.
                            tag.appIconView.setOnClickListener(this);
                            convertView.setTag(tag);
                        }
                        FriendMessageViewHolder fmvHolder = (FriendMessageViewHolder) convertView.getTag();
                        fmvHolder.appIconView.setApp(msg.appID);
                        // The icon is hidden when appID is 0 or negative, so only messages tied to
                        // an app show it.
                        fmvHolder.appIconView.setVisibility(msg.appID > 0 ? View.VISIBLE : View.GONE);
                        fmvHolder.imageView.refreshWithCard(msg.card);
                        fmvHolder.messageView.setText(msg.message);
                        break;
                    default:
                        LogUtils.e("unknown message type " + msg.type);
                        break;
                }
            } catch (Exception e) {
                // Any failure while binding is logged, and convertView is returned in whatever
                // state it reached.
                LogUtils.e(e, "Failed in ChatAdapter.getView");
            }
        }
        // The list needs a non-null view, so an empty View stands in when there is nothing to
        // bind. For example, with a null card and no recycled row, the result is new View(ctx).
        return convertView == null ? new View(ctx) : convertView;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Any exception, including one from a null card or an out-of-range position, is logged
        // instead of propagating to the list.
        try {
            if (card.messages != null) {
                ChatMessage msg = card.messages.get(position);
                // Only messages with an imageUrl (taken from "[Picture ...]" text in ChatMessage)
                // open a dialog holding a LazyImageView for that url.
                if (!LangUtils.isEmpty(msg.imageUrl)) {
                    LazyImageView v = new LazyImageView(ctx);
                    v.setImageUrl(msg.imageUrl);
                    new CustomDialog.Builder(ctx).setView(v).create().show();
                }
            }
        } catch (Exception e) {
            LogUtils.e(e, "Failed in onItemClick");
        }
    }

    @Override
    public void onClick(View v) {
        if (v instanceof AppIconView) {
            AppIconView icon = (AppIconView) v;
            // An appID of 0 or less, or an empty URL lookup, leaves the click without effect.
            if (icon.getAppID() > 0) {
                String uri = Papaya.appUrlInfo.get(icon.getAppID());
                if (!LangUtils.isEmpty(uri)) ViewUtils.openExternalUri(ctx, uri);
            }
        }
    }
}
