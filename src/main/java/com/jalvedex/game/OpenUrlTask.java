/*
 * Shows a new WebDialog over the shared CanvasActivity and then loads the given URL through the
 * dialog's controller, so the dialog is visible before loading starts.
 */
package com.jalvedex.game;

import com.jalvedex.view.WebDialog;

class OpenUrlTask implements Runnable {
    final GameEngine engine;
    final String url;

    OpenUrlTask(GameEngine gameengine, String targetUrl) {
        engine = gameengine;
        url = targetUrl;
    }

    public void run() {
        WebDialog dialog = new WebDialog(CanvasActivity.instance);
        dialog.show();
        dialog.getController().openUrl(url);
    }
}
