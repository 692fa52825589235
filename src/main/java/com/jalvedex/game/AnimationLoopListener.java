/*
 * Restarts the given animation set on its view each time an animation ends, so when it listens to
 * that same set the animation plays in a loop; repeat and start events are ignored.
 */
package com.jalvedex.game;

import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;

class AnimationLoopListener implements Animation.AnimationListener
{
    final GameEngine engine;
    final View view;
    final AnimationSet animationset;

    AnimationLoopListener(GameEngine gameengine, View view, AnimationSet animationset)
    {
        super();
        engine = gameengine;
        this.view = view;
        this.animationset = animationset;
    }

    public void onAnimationEnd(Animation animation)
    {
        // Starting again here replays the whole set from its beginning each time it finishes.
        view.startAnimation(animationset);
    }

    public void onAnimationRepeat(Animation animation)
    {
    }

    public void onAnimationStart(Animation animation)
    {
    }
}
