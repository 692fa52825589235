/*
 * Thread that vibrates the supplied Vibrator once for the given number of milliseconds, keeping
 * that call off the starting thread.
 */
package com.jalvedex.game;

import android.os.Vibrator;

class VibrateThread extends Thread {
    final GameEngine engine;
    final Vibrator vibrator;
    final int duration;

    VibrateThread(GameEngine gameengine, Vibrator vibrator, int millis) {
        engine = gameengine;
        this.vibrator = vibrator;
        duration = millis;
    }

    public void run() {
        vibrator.vibrate(duration);
    }
}
