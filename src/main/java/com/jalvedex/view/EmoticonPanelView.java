/*
 * Shows the chat emoticons in a seven-column grid through an inline adapter. Each cell's drawable
 * name is built from its position. A tap hands the delegate that position and the matching string
 * from ChatMessage.getEmoticonString.
 */
package com.jalvedex.view;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;

import com.jalvedex.Papaya;
import com.jalvedex.chat.ChatMessage;
import com.jalvedex.utils.ViewUtils;

/**
 * A grid of the chat emoticons (drawables e0 to e41, in ChatMessage's order); a tap gives the
 * delegate the emoticon's index and text.
 */
public class EmoticonPanelView extends GridView implements AdapterView.OnItemClickListener {
    /** Tells which emoticon was picked. */
    public interface Delegate {
        void onEmoticonSelected(EmoticonPanelView view, int index, String emoticonString);
    }

    private Delegate delegate;

    public EmoticonPanelView(Context context) {
        super(context);
        setNumColumns(7);
        setAdapter(new BaseAdapter() {
            @Override
            public int getCount() {
                // The number of cells is ChatMessage's count, so the grid and the strings stay in
                // step.
                return ChatMessage.EMOTICON_COUNT;
            }

            @Override
            public Object getItem(int position) {
                return ChatMessage.getEmoticonString(position);
            }

            @Override
            public long getItemId(int position) {
                return position;
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                // A recycled cell is reused when it is an ImageView; otherwise a new one is made.
                ImageView v = convertView instanceof ImageView ? (ImageView) convertView : new ImageView(getContext());
                int size = ViewUtils.rp(32);
                // The layout params are set on every bind, so reused and new cells get the same
                // square size.
                v.setLayoutParams(new GridView.LayoutParams(size, size));
                // The drawable name is "e" plus the position; for example, cell 5 uses "e5".
                v.setImageDrawable(Papaya.getDrawable("e" + position));
                return v;
            }
        });
        setOnItemClickListener(this);
    }

    public void setDelegate(Delegate delegate) {
        this.delegate = delegate;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        if (delegate != null) {
            // Uses the same position-to-string mapping as getItem.
            delegate.onEmoticonSelected(this, position, ChatMessage.getEmoticonString(position));
        }
    }
}
