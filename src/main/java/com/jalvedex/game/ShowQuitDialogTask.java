/*
 * Shows a confirmation dialog asking whether to quit the game, with Cancel and Yes buttons handled
 * by QuitCancelListener and QuitConfirmListener. The score and quit message given at construction
 * stay on the task, where QuitConfirmListener reads them as quitscore and quitv.
 */
package com.jalvedex.game;

import com.jalvedex.Papaya;
import com.jalvedex.base.RR;
import com.jalvedex.view.CustomDialog;

import java.util.Vector;

class ShowQuitDialogTask implements Runnable {
    final int quitscore;
    final GameEngine engine;
    final Vector quitv;

    ShowQuitDialogTask(GameEngine gameengine, int score, Vector vector) {
        engine = gameengine;
        quitscore = score;
        quitv = vector;
    }

    public void run() {
        // Shown only while engine.papaya.engine is set and in the same room as this engine.
        if (engine.papaya.engine != null && engine.papaya.engine.room == engine.room) {
            CustomDialog.Builder builder = new CustomDialog.Builder(engine.context);
            builder.setTitle(Papaya.getApplicationContext().getString(RR.stringID("info")));
            builder.setMessage(Papaya.getApplicationContext().getString(RR.stringID("quitgame")));
            // Both listeners hold this task, so they reach the engine, score and message through
            // it.
            builder.setNegativeButton(Papaya.getApplicationContext().getString(RR.stringID("base_cancel")), new QuitCancelListener(this)).setPositiveButton(Papaya.getApplicationContext().getString(RR.stringID("base_yes")), new QuitConfirmListener(this));
            CustomDialog dialog = builder.create();
            dialog.show();
        }
    }
}
