package com.jalvedex.view;

import android.widget.BaseAdapter;

/**
 * An adapter whose list does not redraw while paused (its screen is in the background); a change
 * made meanwhile redraws it once it resumes.
 */
public abstract class BasePausableAdapter extends BaseAdapter {
    private boolean paused;
    private boolean changedWhilePaused;

    public void setPaused(boolean paused) {
        this.paused = paused;
        // Several changes made while paused cause only one redraw, on resume. Resuming without a
        // change causes no redraw.
        if (!paused && changedWhilePaused) {
            changedWhilePaused = false;
            super.notifyDataSetChanged();
        }
    }

    @Override
    public void notifyDataSetChanged() {
        if (paused) {
            changedWhilePaused = true;
        } else {
            super.notifyDataSetChanged();
        }
    }
}
