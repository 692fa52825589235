/*
 * Opens a popup over the game view showing a user info web page with a close button beneath it.
 * The popup is a vertical black layout holding a WebViewController's content and a button whose
 * CloseUserInfoListener removes the popup and closes the controller. Nothing is shown while the
 * client engine is null.
 */
package com.jalvedex.game;

import android.graphics.Color;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.AbsoluteLayout;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.jalvedex.Papaya;
import com.jalvedex.base.PapayaConfig;
import com.jalvedex.base.RR;
import com.jalvedex.utils.LangUtils;
import com.jalvedex.web.WebViewController;

class ShowUserInfoTask implements Runnable {
    final int idIndex;
    final GameEngine engine;

    ShowUserInfoTask(GameEngine gameengine, int userIndex) {
        engine = gameengine;
        idIndex = userIndex;
    }

    public void run() {
        if (engine.papaya.engine != null) {
            // The engine itself is the AbsoluteLayout the popup is added to.
            AbsoluteLayout ablayout = engine;
            LinearLayout linearlayout = new LinearLayout(engine.context);
            // Stacks the page above the close button, centered.
            linearlayout.setOrientation(LinearLayout.VERTICAL);
            linearlayout.setBackgroundColor(Color.argb(255, 0, 0, 0));
            linearlayout.setLayoutParams(new android.view.ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            linearlayout.setGravity(Gravity.CENTER);
            WebViewController webviewcontroller = new WebViewController(engine.context, null);
            RelativeLayout relativelayout = webviewcontroller.getContentLayout();
            // The uid comes from engine.ids at the index given at construction, appended to the
            // default web host.
            webviewcontroller.openUrl(LangUtils.format("%sstatic_userinfo?uid=%s", PapayaConfig.DEFAULT_WEB_HOST, engine.ids[idIndex]));
            // The page area is a fixed 250 by 250 pixels, not scaled.
            linearlayout.addView(relativelayout, new android.view.ViewGroup.LayoutParams(250, 250));
            Button closeButton = new Button(engine.context);
            closeButton.setText(Papaya.getApplicationContext().getString(RR.stringID("close")));
            closeButton.setOnClickListener(new CloseUserInfoListener(this, linearlayout, webviewcontroller));
            linearlayout.addView(closeButton);
            // Centers a 250 by 300 box using the 250 page height plus 50 for the button; e.g. a
            // 480 by 800 layout puts it at (115, 250).
            ablayout.addView(linearlayout, new AbsoluteLayout.LayoutParams(250, 300, (ablayout.getWidth() - 250) / 2, (ablayout.getHeight() - 250 - 50) / 2));
        }
    }
}
