/*
 * Describes an IM buddy for display: its title, its status line, and graying while it is offline.
 */
package com.jalvedex.chat;

/** A buddy of an IM account. */
public class IMUserCard extends Card {
    public IMCardList im;
    public String username;
    public String displayName;
    public String imStatus;

    @Override
    public String getTitle() {
        return displayName == null || displayName.length() == 0 ? username : displayName;
    }

    @Override
    public CharSequence getSubtitle() {
        return imStatus;
    }

    @Override
    public boolean isGrayScaled() {
        // State 0 is what the owning account's setImState(1) sets on every buddy through
        // setCardStates(0).
        return state == 0;
    }
}
