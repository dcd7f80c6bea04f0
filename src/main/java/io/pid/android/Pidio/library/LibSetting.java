/*
 * Shared constants: paging sizes, logging, activity request codes, adapter view types, supported
 * sources and preference keys.
 */
package io.pid.android.Pidio.library;

public class LibSetting {

    /**
     * The non-final statics here can be changed at runtime, and any code that reads them later
     * sees the new value.
     */
    public static int LOAD_PARSE_LIMIT          = 30;
    public static int LOAD_YOUTUBE_LIMIT        = 30;
    public static int LOAD_LOADER_COUNT         = 10;
    public static int LOAD_ADS_EVERYROW         = 10;

    public static String TAG_PIDIO                 = "pidio";

    public static boolean SHOW_LOG              = false;

    /**
     * Request codes passed with activity launches so that result handling can tell which screen
     * returned. Each one needs a distinct value.
     */
    public final static int INTENT_REQUEST_LOGIN    = 1;
    public final static int INTENT_REQUEST_USERLINKED    = 2;
    public final static int INTENT_REQUEST_USERNEW    = 6;
    public final static int INTENT_REQUEST_PLAYER    = 120;

    public static String[] PIDIO_SOURCE_SUPPORT = {"youtube"};

    public final static int NOTIFICATION_ID = 100;

    /**
     * View-type ids for list rows. Values ending in 1 or between 11 and 13 are landscape or loader
     * variants of the base types.
     */
    public static final int TYPE_SHOW_PIDIO = 1;
    public static final int TYPE_SHOW_COMMENT = 2;
    public static final int TYPE_SHOW_ADS = 3;
    public static final int TYPE_SHOW_ADS_LAND = 31;
    public static final int TYPE_SHOW_PIDIO_LAND = 11;
    public static final int TYPE_SHOW_PIDIO_LOADER = 12;
    public static final int TYPE_SHOW_PIDIO_LOADER_LAND = 13;
    public static final int TYPE_SHOW_LOADER = 4;
    public static final int TYPE_SHOW_MEDIUM_PROFILE = 4;
    public static final int TYPE_SHOW_BUTTON = 5;
    public static final int TYPE_SHOW_USER = 6;
    public static final int TYPE_SHOW_USER2 = 7;
    public static final int TYPE_SHOW_USER3 = 8;
    public static final int TYPE_SHOW_TEXT = 15;

    /**
     * Keys under which user settings are stored and read back.
     */
    public static final String PREF_AUTOPLAY_ON_CELLURAL = "pid_autoplay_on_cellural";
    public static final String PREF_PLAYHD_ON_CELLURAL = "pid_playhd_on_cellural";
    public static final String PREF_NOTIFICATION = "pid_notification";
}
