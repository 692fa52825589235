/*
 * Holds process-wide settings as static fields. Some are fixed constants; the rest get defaults
 * here and are overwritten by setup from package manager data and manifest meta-data. setup needs
 * a Context and has to run before code reads fields such as PACKAGE_NAME, ID_STR, INIT_GAME_URL or
 * CLIENTTYPE. Until then those fields keep the values shown, and setup ends by calling RR.setup().
 */
package com.jalvedex.base;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;

import com.jalvedex.utils.LogUtils;
import com.jalvedex.web.WebConstants;

import java.net.URL;

public class PapayaConfig {

    private PapayaConfig() {}

    /**
     * Starts equal to DEFAULT_VERSION and is replaced by the "version" meta-data, which also falls
     * back to DEFAULT_VERSION.
     */
    public static int VERSION = 144;
    public static final int MODEL = 6;
    public static final String LANG = "en";
    public static final String SUB_VERSION = "android_143";
    public static String SOURCE = "market";

    public static String PACKAGE_NAME;
    public static String ID_STR;
    public static int MANIFEST_VERSION_CODE = 0;
    public static String MANIFEST_VERSION_NAME = null;
    public static CharSequence APP_LABEL;

    public static String OFFER_KEY;
    public static String TAPJOY_KEY;
    public static String SR_KEY;

    public static final String FACEBOOK_APPID = "YOUR_FACEBOOK_APP_ID";
    public static String FLURRY_KEY;
    public static String GA_KEY;

    public static String INIT_GAME_URL;
    public static int CLIENTTYPE;

    public static final String DEFAULT_HOST = "sdkhost.example";
    public static final String DEFAULT_WEB_ADDRESS = "http://" + DEFAULT_HOST + "/";
    public static final boolean ENABLE_LOCAL_PAGE_DB = true;
    /**
     * Built by joining strings: DEFAULT_WEB_ADDRESS plus "a/", and then DEFAULT_WEB_GAME_RES adds
     * "getgameresource?path=" to that.
     */
    public static final String DEFAULT_WEB_HOST = DEFAULT_WEB_ADDRESS + "a/";
    public static final String DEFAULT_WEB_GAME_RES = DEFAULT_WEB_HOST + "getgameresource?path=";
    public static URL DEFAULT_WEB_URL;

    public static String TAB_GAME_LABEL = "";

    public static boolean ENABLE_NOTIFICATION = false;
    public static String MARKET_LINK_FORMAT = "android";
    public static boolean IN_APP_BILLING = false;
    public static Bundle MANIFEST_METADATA = null;

    static {
        try {
            // If parsing fails, DEFAULT_WEB_URL stays null and the failure is only logged.
            DEFAULT_WEB_URL = new URL(DEFAULT_WEB_HOST);
        } catch (Exception e) {
            LogUtils.e("invalid url string for default_web_url: %s", DEFAULT_WEB_HOST);
        }
    }

    public static final String PPY_PREFERENCE = "ppy_preferences";
    public static final String TAG = "papaya";
    public static final int MIN_LOG_LEVEL = 4;
    public static final boolean LOG_LINE_NUMBER = false;

    public static final boolean ENABLE_WEB_DEBUG = false;
    public static final boolean ENABLE_WEB_REMOTE_LOG = false;

    public static final boolean DEV_BUILD = false;
    public static final int DEFAULT_VERSION = 144;

    public static final boolean DEFAULT_WEBVIEW_REUSABLE = true;
    public static final boolean DEFAULT_WEBVIEW_GLOBAL_REUSABLE = false;

    public static final String ASSETS_WEB = "web-resources";
    public static final String ASSETS_GAME = "game-resources";

    public static void setup(Context context) {
        PapayaConfig.PACKAGE_NAME = context.getPackageName();

        // All reads share one try. If one throws, for example when the manifest has no meta-data
        // and MANIFEST_METADATA is null, the later fields keep their earlier values, but RR.setup
        // still runs. Bundle.getString gives null for a missing key, so fields such as SOURCE
        // become null.
        try {
            PackageInfo pkgInfo = context.getPackageManager().getPackageInfo(PapayaConfig.PACKAGE_NAME, 0);
            MANIFEST_VERSION_CODE = pkgInfo.versionCode;
            MANIFEST_VERSION_NAME = pkgInfo.versionName;

            ApplicationInfo appInfo = context.getPackageManager().getApplicationInfo(PapayaConfig.PACKAGE_NAME, PackageManager.GET_META_DATA);
            MANIFEST_METADATA = appInfo.metaData;

            APP_LABEL = context.getPackageManager().getApplicationLabel(appInfo);
            ID_STR = PapayaConfig.MANIFEST_METADATA.getString("idstr");
            WebConstants.CONTENT_WEB_CACHE_PREFIX = "content://" + PapayaConfig.MANIFEST_METADATA.getString("webcache") + "/cache/";
            INIT_GAME_URL = PapayaConfig.MANIFEST_METADATA.getString("initurl");

            // Bundle.getInt gives 0 for a missing key, which leads EntryActivity to default to the
            // home tab.
            CLIENTTYPE = PapayaConfig.MANIFEST_METADATA.getInt("clientType");
            TAB_GAME_LABEL = PapayaConfig.MANIFEST_METADATA.getString("appname");

            // These flags are true only for a positive integer. A missing key reads as 0, so the
            // flag is false.
            ENABLE_NOTIFICATION = PapayaConfig.MANIFEST_METADATA.getInt("enable_notification", 0) > 0;
            SOURCE = PapayaConfig.MANIFEST_METADATA.getString("source");
            MARKET_LINK_FORMAT = MANIFEST_METADATA.getString("market_link_format");
            VERSION = PapayaConfig.MANIFEST_METADATA.getInt("version", DEFAULT_VERSION);
            IN_APP_BILLING = MANIFEST_METADATA.getInt("enable_in_app_billing", 0) > 0;

            FLURRY_KEY = MANIFEST_METADATA.getString("flurry_key");
            GA_KEY = MANIFEST_METADATA.getString("ga_key");
            OFFER_KEY = MANIFEST_METADATA.getString("offer_key");
            TAPJOY_KEY = MANIFEST_METADATA.getString("tapjoy_key");
            SR_KEY = MANIFEST_METADATA.getString("sr_key");
        } catch (Exception exc) {
            LogUtils.e(exc, "Failed to getApplicationInfo");
        }

        RR.setup();
    }
}
