package com.jalvedex.view;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageButton;

import java.util.ArrayList;
import java.util.List;

/** A button that, when tapped, lists its actions and tells its delegate which one was picked. */
public class ActionsImageButton extends ImageButton implements View.OnClickListener {
    /** Tells which action of the button was picked. */
    public interface Delegate {
        void onActionSelected(ActionsImageButton button, Action action);
    }

    /** What the actions apply to, set by the owner before showing them. */
    public Object payload;
    private final List<Action> actions = new ArrayList<Action>();
    private Delegate delegate;

    public ActionsImageButton(Context context) {
        super(context);
        setOnClickListener(this);
    }

    public ActionsImageButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOnClickListener(this);
    }

    public void setActionDelegate(Delegate delegate) {
        this.delegate = delegate;
    }

    public void setCombinedDrawable(Drawable drawable) {
        setImageDrawable(drawable);
    }

    public void addAction(Action action) {
        actions.add(action);
    }

    public void clearActions() {
        actions.clear();
    }

    /** Shows the actions as a list; picking one goes to the delegate. */
    @Override
    public void onClick(View v) {
        // With no actions, a tap does nothing.
        if (actions.isEmpty()) {
            return;
        }
        // The list is copied so that actions added or cleared while the dialog is open cannot
        // shift which action an index picks.
        final List<Action> shown = new ArrayList<Action>(actions);
        CharSequence[] labels = new CharSequence[shown.size()];
        for (int i = 0; i < labels.length; i++) {
            labels[i] = shown.get(i).label;
        }
        new CustomDialog.Builder(getContext()).setItems(labels, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // CustomDialog also dismisses itself after this listener returns.
                dialog.dismiss();
                if (delegate != null) {
                    // which is a position in the copied list, in the order the actions were added.
                    delegate.onActionSelected(ActionsImageButton.this, shown.get(which));
                }
            }
        }).create().show();
    }
}
