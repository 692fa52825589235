/*
 * Shared constants for the web layer: custom cache protocol names and URL prefixes, integer codes
 * for alert icons, page animations, dialog kinds and connection types, connection limits and
 * timeouts, request and upload kinds, Activity request codes, and keys for Intent extras. The
 * private constructor keeps the class from being instantiated.
 */
package com.jalvedex.web;

public class WebConstants {

    private WebConstants() {
    }

    public static final String PROTOCOL_CACHE_BUNDLE = "papaya_cache_bundle";
    public static final String PROTOCOL_CACHE_FILE = "papaya_cache_file";
    public static final String PROTOCOL_CACHE_CSS = "papaya_cache_css";

    /**
     * Not final, so it can be reassigned at run time and every reader sees the current value.
     * WebTakePhotoHelper joins it with a cache file name to build the URL handed back to the page.
     */
    public static String CONTENT_WEB_CACHE_PREFIX = "content://com.jalvedex.package.webcache/cache/";
    public static final String CONTENT_WEB_BUNDLE_PREFIX = "file:///android_asset/";
    /**
     * Begins with a double-quote character, so it matches a cache protocol name only where it
     * follows an opening quote.
     */
    public static final String PROTOCOL_CACHE_PREFIX = "\"papaya_cache";

    public interface AlertIcon {
        public static final int Check = 0;
        public static final int Warn = 1;
        public static final int Help = 2;
        /**
         * The only negative code; every other icon code counts up from 0.
         */
        public static final int None = -1;
    }

    public interface PageAnimation {
        public static final int Page_Normal = 0;
        public static final int Page_SlideIn_Right = 1;
        public static final int Page_SlideIn_Left = 2;
        public static final int Page_SlideIn_Bottom = 3;
        public static final int Page_SlideIn_Top = 4;
        public static final int Page_Slide_New = 5;
        public static final int Page_Back = 6;
        public static final int Page_Refresh = 7;
    }

    public interface Dialog {
        public static final int Dialog_Loading = 0;
        public static final int Dialog_Alert = 1;
    }

    public static final int CONNECTION_HTTP = 0;
    public static final int CONNECTION_TCP = 1;

    public static final int K_HTTP_CONNECTION_MAX = 4;
    public static final int K_TCP_REQUEST_MAX = 2;

    /**
     * Fifteen and sixty seconds, written as seconds times 1000.
     */
    public static final int K_HTTP_CONNECTION_TIMEOUT = 15 * 1000;
    public static final int K_TCP_CONNECTION_TIMEOUT = 60 * 1000;

    public static final int REQUEST_FILE = 0;
    public static final int REQUEST_CSS = 1;
    public static final int REQUEST_FORM = 2;

    public interface Upload {
        public static final int PHOTO = 0x123456;
        public static final int CHANGEHP = 0x12345;
    }

    /**
     * Request codes for activity results. They must stay distinct from each other, because a
     * result is routed by its code alone: WebTakePhotoHelper tells camera from gallery by
     * comparing against TAKE_PHOTO_CAMERA.
     */
    public interface IntentRequest {
        public static final int CHANGEHP_CAMERA = 1;
        public static final int CHANGEHP_PICS = 2;
        public static final int UPLOAD_CAMERA = 3;
        public static final int UPLOAD_PICS = 4;
        public static final int ADDRESSBOOK = 5;
        public static final int COUNTRIESCODE = 6;
        public static final int SUBMITSCORE_COUNTRYCODE = 7;
        public static final int PAYPAL_FINISH = 8;
        public static final int ZONG_FINISH = 9;
        public static final int EXTERNAL_URL = 10;
        public static final int TAKE_PHOTO_CAMERA = 11;
        public static final int TAKE_PHOTO_GALLERY = 12;
        public static final int BRIDGE_PHOTO_CAMERA = 13;
        public static final int BRIDGE_PHOTO_GALLERY = 14;
        public static final int FACEBOOK_LOGIN_BY_ACTIVITY = 32665;
    }

    /**
     * String keys for Intent extras; sender and receiver must use the same key.
     */
    public interface Extras {
        public static final String INIT_URL = "init_url";
        public static final String HINTED_TITLE = "hinted_title";

        public static final String ACTIVE_TAB = "active_tab";
        public static final String ACTIVE_TAB_URL = "active_tab_url";
    }

}
