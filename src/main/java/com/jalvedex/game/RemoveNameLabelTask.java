/*
 * Removes the name label that CreateNameLabelTask stored under the given index, taking it off the
 * game layout and out of engine.nameLabels; an index with no stored label does nothing.
 */
package com.jalvedex.game;

import android.widget.AbsoluteLayout;
import android.widget.TextView;

import com.jalvedex.base.RR;

class RemoveNameLabelTask implements Runnable {
    final int index;
    final GameEngine engine;

    RemoveNameLabelTask(GameEngine gameengine, int labelIndex) {
        engine = gameengine;
        index = labelIndex;
    }

    public void run() {
        if (engine.nameLabels.get(index) != null) {
            AbsoluteLayout ablayout = (AbsoluteLayout) CanvasActivity.instance.findViewById(RR.id("gameengine_layout"));
            TextView textview = engine.nameLabels.get(index);
            ablayout.removeView(textview);
            engine.nameLabels.remove(Integer.valueOf(index));
        }
    }
}
