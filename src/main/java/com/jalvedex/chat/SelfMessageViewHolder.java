package com.jalvedex.chat;

import android.view.View;
import android.widget.TextView;

import com.jalvedex.base.RR;
import com.jalvedex.view.CardImageView;

/** The views of a row for your own line (layout message_self). */
class SelfMessageViewHolder {
    CardImageView imageView;
    TextView messageView;

    /**
     * row must be a message_self row; a view whose id it lacks is left null.
     */
    SelfMessageViewHolder(View row) {
        imageView = (CardImageView) row.findViewById(RR.id("image"));
        messageView = (TextView) row.findViewById(RR.id("message"));
    }
}
