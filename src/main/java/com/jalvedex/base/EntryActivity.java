/*
 * Hosts five tabs as child activities inside one ActivityGroup: a tab bar sits on top and the
 * chosen child's window view fills the rest of a vertical layout. onCreate builds the shared tab
 * table, registers for badge changes and opens the tab named by the launch intent's "active_tab"
 * extra. setCurrentTab starts or brings back the child through the LocalActivityManager and swaps
 * its view in. Badges combine local overrides with values from a shared provider, and key presses
 * go to the current child first.
 */
package com.jalvedex.base;

import android.app.Activity;
import android.app.ActivityGroup;
import android.app.LocalActivityManager;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.LinearLayout;

import com.jalvedex.PPYActivityManager;
import com.jalvedex.Papaya;
import com.jalvedex.chat.FriendsActivity;
import com.jalvedex.utils.DataStateMonitor;
import com.jalvedex.utils.LangUtils;
import com.jalvedex.utils.ViewUtils;
import com.jalvedex.view.TabBar;
import com.jalvedex.view.TabBarContentView;
import com.jalvedex.web.WebActivity;

import edu.umd.cs.findbugs.annotations.NonNull;

import java.util.HashMap;

public class EntryActivity extends ActivityGroup {

    public static final String EXTRA_CHILD_URL = "child_url";

    public static final int IDX_HOME = 0;
    public static final int IDX_CIRCLE = 1;
    public static final int IDX_GAME = 2;
    public static final int IDX_NGAME = 3;
    public static final int IDX_CHAT = 4;

    public static final int IDX_MAX = 5;

    public static final String TAB_HOME = "home";
    public static final String TAB_NGAME = "games";
    public static final String TAB_GAME = "game";
    public static final String TAB_CIRCLE = "circle";
    public static final String TAB_CHAT = "chat";

    /**
     * These two maps are kept as inverses of each other by the static block. A new tab needs an
     * entry in both, plus a larger IDX_MAX.
     */
    public static final HashMap<String, Integer> TAB_NAME_IDX = new HashMap<String, Integer>(IDX_MAX);
    public static final HashMap<Integer, String> TAB_IDX_NAME = new HashMap<Integer, String>(IDX_MAX);

    /**
     * A name that is not in the map, including null, gives -1. For example, "circle" gives 1 and
     * "foo" gives -1.
     */
    public static int getTabIndex(String tabName) {
        Integer ret = TAB_NAME_IDX.get(tabName);
        return ret == null? -1: ret;
    }

    static {
        TAB_NAME_IDX.put(TAB_HOME, IDX_HOME);
        TAB_NAME_IDX.put(TAB_CHAT, IDX_CHAT);
        TAB_NAME_IDX.put(TAB_CIRCLE, IDX_CIRCLE);
        TAB_NAME_IDX.put(TAB_GAME, IDX_GAME);
        TAB_NAME_IDX.put(TAB_NGAME, IDX_NGAME);

        TAB_IDX_NAME.put(IDX_HOME, TAB_HOME);
        TAB_IDX_NAME.put(IDX_CHAT, TAB_CHAT);
        TAB_IDX_NAME.put(IDX_CIRCLE, TAB_CIRCLE);
        TAB_IDX_NAME.put(IDX_GAME, TAB_GAME);
        TAB_IDX_NAME.put(IDX_NGAME, TAB_NGAME);
    }

    /**
     * Describes one tab: its bar label and icon, the activity class started for it, and the URL
     * passed to that child as "init_url".
     */
    private static final class TabInfo {

        public String name;

        public Class activityClass;
        public Drawable icon;
        public String initUrl;

        private TabInfo(String name, Class activityClass, Drawable icon, String initUrl) {
            this.name = name;
            this.activityClass = activityClass;
            this.icon = icon;
            this.initUrl = initUrl;
        }
    }

    @NonNull
    public static final HashMap<Integer, TabInfo> TAB_INFOS = new HashMap<Integer, TabInfo>();

    /**
     * Fills TAB_INFOS only while it is empty, so it runs once per process. It copies
     * PapayaConfig.TAB_GAME_LABEL and INIT_GAME_URL at that moment, so PapayaConfig.setup has to
     * run first, and later changes to those fields are not picked up.
     */
    private static void initTabIndice() {
        if (TAB_INFOS.isEmpty()) {
            TAB_INFOS.put(IDX_HOME, new TabInfo(Papaya.getString("tab_home"), WebActivity.class,
                    Papaya.getDrawable("icons_home"), "static_home"));
            TAB_INFOS.put(IDX_GAME, new TabInfo(PapayaConfig.TAB_GAME_LABEL, WebActivity.class,
                    Papaya.getDrawable("icons_app"), PapayaConfig.INIT_GAME_URL));
            TAB_INFOS.put(IDX_NGAME, new TabInfo(Papaya.getString("tab_games"), WebActivity.class,
                    Papaya.getDrawable("icons_game"), "static_papayaoffers"));
            TAB_INFOS.put(IDX_CHAT, new TabInfo(Papaya.getString("tab_friend"), FriendsActivity.class,
                    Papaya.getDrawable("icons_chat"), null));
            TAB_INFOS.put(IDX_CIRCLE, new TabInfo(Papaya.getString("tab_circles"), WebActivity.class,
                    Papaya.getDrawable("icons_circle"), "static_mycircles"));
        }
    }

    /**
     * Holds the decor view of the child window now on screen. It is null until the first
     * setCurrentTab call.
     */
    View contentView;
    private LinearLayout contentLayout;
    private TabBar tabBar;

    /**
     * A value set here for a tab name takes precedence over the provider's label for that tab.
     */
    HashMap<String, String> localBadgeValues = new HashMap<String, String>();
    private DataStateMonitor<TabBadgeValues> badgeMonitor = new DataStateMonitor<TabBadgeValues>() {
        @Override
        public boolean onDataStateChanged(final TabBadgeValues provider) {
            // Redraws every badge on each provider change.
            refreshBadgeValues();
            return false;
        }
    };

    @SuppressWarnings("unchecked")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        PPYActivityManager.onCreated(this);
        Papaya.getTabBadgeValues().registerMonitor(badgeMonitor);
        initTabIndice();

        // Without calling the default, the layout passes window focus changes only to the active
        // child view, not to the tab bar.
        contentLayout = new LinearLayout(this) {
            @Override
            public void dispatchWindowFocusChanged(boolean hasFocus) {
                if (contentView != null)
                    contentView.dispatchWindowFocusChanged(hasFocus);
            }
        };
        contentLayout.setOrientation(LinearLayout.VERTICAL);
        tabBar = new TabBar(this);
        // Bar position i matches tab index i. This needs TAB_INFOS to hold every index from 0 to
        // IDX_MAX-1, or ti is null.
        for (int i = 0; i < IDX_MAX; i++) {
            TabInfo ti = TAB_INFOS.get(i);
            tabBar.getTabsView().addTab(ti.icon, ti.name);
        }
        contentLayout.addView(tabBar, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        tabBar.getTabsView().setOnTabSelectionListener(new TabBarContentView.OnTabSelectionListener() {
            @Override
            public void onTabSelected(TabBarContentView tabBar, int index) {
                setCurrentTab(index);
            }
        });
        setContentView(contentLayout);
        // Uses the tab from the launch intent, or the config-based default.
        setCurrentTab(getExtraActiveTabIndex());
        refreshBadgeValues();
    }

    /**
     * An out-of-range index is ignored. The bar is focused before the same-tag check, so picking
     * the tab that is already shown only moves the bar focus. Each tab's child has the tag
     * "papaya" plus its index, e.g. "papaya2" for the game tab.
     */
    public void setCurrentTab(int idx) {
        if (idx < 0 || idx >= TAB_INFOS.size())
            return;
        tabBar.getTabsView().setFocusedTab(idx);
        LocalActivityManager lam = getLocalActivityManager();
        String curTag = lam.getCurrentId();
        String newTag = "papaya" + idx;
        if (curTag!= null && curTag.equals(newTag))
            return; // same page, no need to transit

        Intent intent = new Intent(this, TAB_INFOS.get(idx).activityClass);
        String initUrl = null;
        // Only the tab named by "active_tab" gets "active_tab_url". For example, with
        // active_tab="circle" and that URL set, the circle child gets it and the other tabs get
        // their initUrl. An empty extra falls back to initUrl as well.
        if (getExtraActiveTabIndex() == idx) {
            initUrl = getIntent().getStringExtra("active_tab_url");
        }
        if (LangUtils.isEmpty(initUrl))
            initUrl = TAB_INFOS.get(idx).initUrl;

        intent.putExtra("init_url", initUrl);
        Window wnd = lam.startActivity(newTag, intent);
        // The old view is detached and hidden before the new one is added. The new view gets
        // weight 1 so it fills the space below the tab bar.
        ViewUtils.removeFromSuperView(contentView);
        if (contentView != null)
            contentView.setVisibility(View.GONE);
        contentView = wnd.getDecorView();
        contentView.setVisibility(View.VISIBLE);
        contentView.requestFocus();
        contentLayout.addView(contentView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT, 1));
    }

    @Override
    public void onDestroy() {
        PPYActivityManager.onDestroyed(this);
        // Unregisters so the shared provider stops calling back into this destroyed activity.
        Papaya.getTabBadgeValues().unregisterMonitor(badgeMonitor);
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

        Intent intent = getIntent();
        String childUrl = intent.getStringExtra(EXTRA_CHILD_URL);
        // The child URL is opened once and then removed from the stored intent, so later resumes
        // do not open it again.
        if (LangUtils.isNotEmpty(childUrl)) {
            PPYActivityManager.openPRIALink(this, childUrl);
            intent.removeExtra(EXTRA_CHILD_URL);
            setIntent(intent);
        }
    }

    @Override
    public void finish() {
        PPYActivityManager.onFinished(this);
        Papaya.getTabBadgeValues().unregisterMonitor(badgeMonitor);
        super.finish();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        LocalActivityManager lam = getLocalActivityManager();
        Activity cur = lam.getCurrentActivity();
        // The current child gets the key first. Only when it returns false does Back, with a
        // history count of exactly one, show the exit dialog instead of the default handling.
        boolean ret =  cur != null && cur.onKeyDown(keyCode, event);
        if (!ret) {
            if (keyCode == KeyEvent.KEYCODE_BACK && PPYActivityManager.historyActivityCount() == 1) {
                PPYActivityManager.showOverlayDialog(PPYActivityManager.DIALOG_TYPE_EXIT);
                ret = true;
            } else {
                ret = super.onKeyDown(keyCode, event);
            }
        }
        return ret;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Passes the change on to the visible child, which does not get it from the group by
        // itself.
        getLocalActivityManager().getCurrentActivity().onConfigurationChanged(newConfig);
    }

    public void setLocalBadgeValue(String tabName, String badge) {
        localBadgeValues.put(tabName, badge);
    }

    /**
     * For each index from 0 to 4, a local value wins. Otherwise the provider label is used, with
     * null as its default, and the result goes straight to that tab's badge view.
     */
    public void refreshBadgeValues() {
        for (int i = 0; i < IDX_MAX; i++) {
            String tab = TAB_IDX_NAME.get(i);
            String badge = localBadgeValues.get(tab);
            if (badge == null)
                badge = Papaya.getTabBadgeValues().getLabel(tab, null);
            tabBar.getTabsView().getTabItem(i).getBadgeView().setBadgeValue(badge);
        }
    }

    /**
     * With no usable "active_tab" extra, it falls back on CLIENTTYPE. A value of 0 gives IDX_HOME,
     * and any other value gives IDX_GAME, e.g. clientType 1 gives 2.
     */
    private int getExtraActiveTabIndex() {
        int ret = getTabIndex(getIntent().getStringExtra("active_tab"));
        if (ret == -1) {
            ret = PapayaConfig.CLIENTTYPE == 0 ? IDX_HOME : IDX_GAME;
        }
        return ret;
    }
}
