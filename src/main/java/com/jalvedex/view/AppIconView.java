package com.jalvedex.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.jalvedex.Papaya;

/** The icon of the app a chat line was sent from; a tap opens the app's URL (see ChatAdapter). */
public class AppIconView extends ImageView {
    private int appID;

    public AppIconView(Context context) {
        super(context);
    }

    public AppIconView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public int getAppID() {
        return appID;
    }

    public void setApp(int appID) {
        this.appID = appID;
        // An ID of 0 or below means no app and shows no icon. Every app shows the same icon
        // drawable.
        setImageDrawable(appID > 0 ? Papaya.getDrawable("chat_app_icon") : null);
    }
}
