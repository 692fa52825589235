package com.jalvedex.chat;

import android.view.View;
import android.widget.TextView;

import com.jalvedex.base.RR;
import com.jalvedex.view.AppIconView;
import com.jalvedex.view.CardImageView;

/** The views of a row for a line from someone else (layout message_friend). */
class FriendMessageViewHolder {
    CardImageView imageView;
    AppIconView appIconView;
    TextView messageView;

    /**
     * Looks the views up once per row; a view missing from the layout is left null.
     */
    FriendMessageViewHolder(View row) {
        imageView = (CardImageView) row.findViewById(RR.id("image"));
        appIconView = (AppIconView) row.findViewById(RR.id("app_icon"));
        messageView = (TextView) row.findViewById(RR.id("message"));
    }
}
