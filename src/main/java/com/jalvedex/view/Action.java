package com.jalvedex.view;

import android.graphics.drawable.Drawable;

/** One entry of an {@link ActionsImageButton}'s menu; {@code T} is the type of its payload. */
public class Action<T> {
    public int id;
    public Drawable icon;
    public String label;
    /**
     * The constructor does not set this; the owner fills it in when it needs one.
     */
    public T payload;

    public Action(int id, Drawable icon, String label) {
        this.id = id;
        this.icon = icon;
        this.label = label;
    }
}
