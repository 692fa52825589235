/*
 * Runnable that opens the options menu of the shared CanvasActivity instance.
 */
package com.jalvedex.game;

class OpenOptionsMenuTask implements Runnable {
    final GameEngine engine;

    OpenOptionsMenuTask(GameEngine gameengine) {
        engine = gameengine;
    }

    public void run() {
        CanvasActivity.instance.openOptionsMenu();
    }
}
