/*
 * Runnable that finishes the shared CanvasActivity, doing nothing when no instance is set.
 */
package com.jalvedex.game;

class FinishActivityTask implements Runnable {
    final GameEngine engine;

    FinishActivityTask(GameEngine gameengine) {
        engine = gameengine;
    }

    public void run() {
        if (CanvasActivity.instance != null)
            CanvasActivity.instance.finish();
    }
}
