package com.jalvedex.chat;

import android.view.View;
import android.widget.TextView;

import com.jalvedex.base.RR;

/** The views of a system line row (layout message_system). */
class SystemMessageViewHolder {
    TextView messageView;

    /**
     * A row without the id message leaves messageView null.
     */
    SystemMessageViewHolder(View row) {
        messageView = (TextView) row.findViewById(RR.id("message"));
    }
}
