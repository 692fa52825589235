/*
 * A base activity for the app's screens: it builds the window, reports lifecycle events to
 * PPYActivityManager, and supplies a shared options menu. When the activity is not hosted inside
 * an EntryActivity, onCreate hides the system title bar and places the content under the
 * "custom_title" view, and setTitle keeps that view in sync. Subclasses fill the "title" shell by
 * returning a layout id from myLayout or by overriding createContentView. Menu choices open PRIA
 * links through PPYActivityManager or start a remote debug prompt.
 */
package com.jalvedex.base;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.Build;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.jalvedex.PPYActivityManager;
import com.jalvedex.utils.LangUtils;
import com.jalvedex.utils.LogUtils;
import com.jalvedex.utils.ViewUtils;
import com.jalvedex.view.CustomDialog;
import com.jalvedex.web.PPYWebView;
import com.jalvedex.web.WebActivity;

import edu.umd.cs.findbugs.annotations.CheckForNull;

public class TitleActivity extends Activity{
    /**
     * Ids rise by one from Menu.FIRST, so each case in onMenuItemSelected's switch matches exactly
     * one item.
     */
    private static final int MENU_MORE = Menu.FIRST;
    private static final int MENU_HOME = MENU_MORE + 1;
    private static final int MENU_GET_PAPAYAS = MENU_HOME + 1;
    private static final int MENU_PRIA_DEMO = MENU_GET_PAPAYAS + 1;
    private static final int MENU_WEINRE = MENU_PRIA_DEMO + 1;

    /**
     * Set only on the custom-title branch of onCreate; it stays null inside an EntryActivity,
     * which is why setTitle checks it.
     */
    protected TextView titleView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        PPYActivityManager.onCreated(this);

        if (!needCustomTitle()) {
            setContentView(createContentView(savedInstanceState));
        } else {
            // requestWindowFeature must run before any content is set, or Android throws, so it
            // comes before inflation and setContentView.
            requestWindowFeature(Window.FEATURE_NO_TITLE);
            LinearLayout ll = (LinearLayout) getLayoutInflater().inflate(RR.layoutID("content_notabbar"), null);
            titleView = (TextView) ll.findViewById(RR.id("custom_title"));
            // The subclass content is appended after the title view in the inflated layout, with
            // FILL_PARENT in both dimensions.
            ll.addView(createContentView(savedInstanceState),
                    new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT));
            setContentView(ll);
            // titleView is already assigned here, so this call updates both the window title and
            // the custom header.
            setTitle(getHintedTitle());
        }
    }

    /**
     * Reads the "hinted_title" extra from the launching intent; a null or empty value falls back
     * to PapayaConfig.APP_LABEL.
     */
    protected CharSequence getHintedTitle() {
        String title = getIntent().getStringExtra("hinted_title");
        return LangUtils.isEmpty(title)? PapayaConfig.APP_LABEL : title;
    }

    protected boolean isRouteDisplayed() {
        return false;
    }

    protected boolean needCustomTitle() {
        return !(getParent() instanceof EntryActivity);
    }

    @CheckForNull
    protected String title() {
        return null;
    }

    /**
     * With the default myLayout of 0, the "title" shell is returned empty; otherwise that layout
     * is inflated into its "title" ViewGroup.
     */
    protected View createContentView(Bundle savedState) {
        View contentView = getLayoutInflater().inflate(RR.layoutID("title"), null);
        ViewGroup top = (ViewGroup) contentView.findViewById(RR.id("title"));
        int layout = myLayout();
        if (layout != 0) getLayoutInflater().inflate(layout, top);
        return contentView;
    }

    protected int myLayout() {
        return 0;
    }

    /**
     * Each lifecycle hook and finish report to PPYActivityManager before calling super.
     */
    @Override
    public void onDestroy() {
        PPYActivityManager.onDestroyed(this);
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        PPYActivityManager.onPaused(this);
        super.onPause();
    }

    @Override
    protected void onResume() {
        PPYActivityManager.onResumed(this);
        super.onResume();
    }

    @Override
    public void finish() {
        PPYActivityManager.onFinished(this);
        super.finish();
    }

    @Override
    public void setTitle(CharSequence title) {
        super.setTitle(title);
        if (titleView != null) titleView.setText(title);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back finishes a standalone activity and consumes the key; inside an EntryActivity it
        // returns false without finishing.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (!(getParent() instanceof EntryActivity)) {
              this.finish();
              return true;
            }
            return false;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Returning true lets the menu show; the items themselves are added in
        // onPrepareOptionsMenu.
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // onPrepareOptionsMenu runs before every display, so clearing first prevents items from
        // piling up. The third add argument is the order, so the menu reads Home (0), Get Papayas
        // (1), More (2), whatever order the items are added in.
        menu.clear();
        menu.add(0, MENU_MORE, 2, RR.stringID("base_menu_5")).setIcon(RR.drawableID("menu_5"));
        if (!(getParent() instanceof EntryActivity)) {
           menu.add(0, MENU_HOME, 0, RR.stringID("base_menu_0")).setIcon(RR.drawableID("menu_0"));
        }
        menu.add(0, MENU_GET_PAPAYAS, 1, RR.stringID("base_menu_7")).setIcon(RR.drawableID("menu_6"));
        return true;
    }

    @Override
    public boolean onMenuItemSelected(int featureId, final MenuItem item) {
        int itemID = item.getItemId();
        switch (itemID) {
            case MENU_MORE:
                PPYActivityManager.openPRIALink(this, "static_more");
                break;
            case MENU_HOME:
                if (!(getParent() instanceof EntryActivity)) {
                    // All tracked activities are finished before the home link opens from this
                    // one.
                    PPYActivityManager.finishAllActivities();
                    PPYActivityManager.openPRIALink(this, "static_home", "home");
                }
                break;
            case MENU_GET_PAPAYAS:
                PPYActivityManager.openPRIALink(this, "static_getpapayas");
                break;
            case MENU_PRIA_DEMO:
                PPYActivityManager.openPRIALink(this, "static_pria143");
                break;
            case MENU_WEINRE:
                // API level 8 is Android 2.2; the SDK string is passed to LangUtils.intValue with
                // 0 as the second argument.
                if (LangUtils.intValue(Build.VERSION.SDK, 0) < 8) {
                    ViewUtils.showToast("Remote debug requires OS 2.2+", Toast.LENGTH_LONG);
                } else {
                    // Only a WebActivity gets the address dialog; for other activities this item
                    // does nothing.
                    if (this instanceof WebActivity) {
                        final WebActivity web = (WebActivity) this;
                        final EditText input = new EditText(this);
                        input.setText(PPYWebView.REMOTE_DEBUG_SERVER);
                        new CustomDialog.Builder(this)
                            .setTitle("Debug server address")
                            .setView(input)
                            .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // The entered text replaces the static
                                    // PPYWebView.REMOTE_DEBUG_SERVER before enableRemoteDebug
                                    // runs, so the new address outlives this dialog.
                                    PPYWebView.REMOTE_DEBUG_SERVER = input.getText().toString();
                                    web.enableRemoteDebug();
                                }
                            })
                            .show();
                    }
                }
                break;
            default:
                LogUtils.e("Unknown menu item id: %d", itemID);
                break;
        }
        // Returns true for every id, including unknown ones that are only logged.
        return true;
    }
}
