/*
 * Runnable that closes the options menu of the shared CanvasActivity instance.
 */
package com.jalvedex.game;

class CloseOptionsMenuTask implements Runnable {
    final GameEngine engine;

    CloseOptionsMenuTask(GameEngine gameengine) {
        engine = gameengine;
    }

    public void run() {
        CanvasActivity.instance.closeOptionsMenu();
    }
}
