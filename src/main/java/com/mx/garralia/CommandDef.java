/*
 * Assigns an integer ID to each browser command and UI event as a static constant. Every EVENT
 * value lies between 0x8001 and 0x8043, so each one has bit 15 set and tests nonzero against
 * CLICK_ACTION_MASK.
 */
package com.mx.garralia;

public final class CommandDef {
    /**
     * bit 15 mark a click action
     */
    public static final int CLICK_ACTION_MASK        = 1 << 15;

    /**
     * 1 << 15 is 0x8000, so the event IDs begin one above it. For every ID here, (id &
     * CLICK_ACTION_MASK) != 0 holds, while any ID below 0x8000 would give 0 for that test.
     */
    public static final int EVENT_STOP_PROGRESS      = 0x8001;
    public static final int EVENT_SHOW_GESTURE_VIEW  = 0x8002;
    public static final int EVENT_MENU_OPEN_URL      = 0x8003;
    public static final int EVENT_MENU_OPEN_BOOKMARK = 0x8004;
    public static final int EVENT_MENU_SAVE_BOOKMARK = 0x8005;
    public static final int EVENT_MENU_OPEN_HISTORY  = 0x8006;
    public static final int EVENT_MENU_OPEN_RECOMMEND = 0x8007;
    public static final int EVENT_MENU_OPEN_GUESTURE  = 0x8008;
    public static final int EVENT_MENU_OPEN_SETTINGS  = 0x8009;
    public static final int EVENT_MENU_UPGRADE        = 0x800a;
    public static final int EVENT_MENU_OPEN_HELP      = 0x800b;
    /**
     * Night mode (0x800d) is declared before statistics (0x800c). Declaration order does not
     * follow numeric order anywhere in this class, so a new ID must be checked against every
     * existing value, not just the neighbouring line.
     */
    public static final int EVENT_MENU_NIGHT_MODE     = 0x800d;
    public static final int EVENT_MENU_STATISTICS     = 0x800c;
    public static final int EVENT_MENU_GO_BACK        = 0x8010;
    public static final int EVENT_MENU_GO_FORWARD     = 0x8011;
    public static final int EVENT_MENU_REFRESH        = 0x8012;
    public static final int EVENT_MENU_OPEN_MULTIWINDOW       = 0x8013;
    public static final int EVENT_MENU_OPEN_NAVIGATION        = 0x8014;
    public static final int EVENT_MENU_ZOOMIN         = 0x8015;
    public static final int EVENT_MENU_ZOOMOUT        = 0x8016;
    public static final int EVENT_MENU_SHOW_MORE      = 0x801a;
    public static final int EVENT_MENU_FULL_SCREEN    = 0x801b;
    public static final int EVENT_MENU_LOCK_TABS      = 0x801c;
    public static final int EVENT_MENU_SAVE_SNAPSHOT  = 0x801d;

    /**
     * These three category IDs are consecutive, 0x801e through 0x8020, following save-snapshot at
     * 0x801d.
     */
    public static final int EVENT_MENU_BP_CATEGORY_1  = 0x801e;
    public static final int EVENT_MENU_BP_CATEGORY_2  = 0x801f;
    public static final int EVENT_MENU_BP_CATEGORY_3  = 0x8020;

    public static final int EVENT_MENU_MENU_KEY       = 0x8021;
    public static final int EVENT_MENU_BACK_KEY       = 0x8022;
    public static final int EVENT_HISTORY_CLEAR_GROUP = 0x8023;
    public static final int EVENT_HISTORY_UPDATE_ITEM = 0x8024;
    public static final int EVENT_HISTROY_CLICK_ITEM  = 0x8025;

    public static final int EVENT_BOOKMARK_ITEM_DELETE  = 0x8027;
    public static final int EVENT_BOOKMARK_MORE         = 0x8028;
    public static final int EVENT_BOOKMARK_FOLDER_ITEM  = 0x8029;

    /**
     * Numerically these fall between zoom-out (0x8016) and show-more (0x801a), although they are
     * declared much later.
     */
    public static final int EVENT_SECTORMENU_PAGE  = 0x8017;
    public static final int EVENT_SECTORMENU_IMG  = 0x8018;
    public static final int EVENT_SECTORMENU_LINK  = 0x8019;

    /**
     * 0x800e and 0x800f fill the range between night mode (0x800d) and go-back (0x8010).
     */
    public static final int EVENT_MENU_DATA_SYNCHRONOUS = 0x800e;
    public static final int EVENT_MENU_EXIT = 0x800f;

    public static final int EVENT_DOWNLOAD_OPEN_FILE = 0x802b;

    public static final int EVENT_MENU_OPEN_DOWNLOAD = 0x802a;
    public static final int EVENT_MENU_OPEN_ACCOUNT  = 0x802c;
    public static final int EVENT_MENU_QUICK_DIAL    = 0x802d;
    public static final int EVENT_MENU_LAST_OPEN     = 0x802e;
    public static final int EVENT_MENU_NAVIGATION = 0x802f;

    public static final int EVENT_MENU_OPEN_MAIN = 0x8030;
    public static final int EVENT_MENU_BACK_MAIN = 0x8031;

    public static final int EVENT_MENU_ADJUST_BRIGHTNESS = 0x8032;

    public static final int EVENT_MENU_FEEDBACK = 0x8034;

    public static final int EVENT_MENU_OPEN_RSS  = 0x8033;

    /**
     * The RSS group spans 0x8037 to 0x803f but is not declared in order: add-to-desk-widget
     * (0x803a) comes before refresh (0x8037). Feedback (0x8034) and the two float-button IDs
     * (0x8035, 0x8036) sit numerically just below it.
     */
    public static final int EVENT_RSS_ADD_TO_DESK_WIDGET_KEY = 0x803a;
    public static final int EVENT_RSS_FRESH_KEY = 0x8037;

    public static final int EVENT_RSS_LIST_RETURN_KEY = 0x8038;
    public static final int EVENT_RSS_LIST_ITEM_RETURN_KEY = 0x8039;
    public static final int EVENT_RSS_MAKE_ALL_READ_KEY = 0x803b;
    public static final int EVENT_RSS_DELETE_KEY = 0x803c;
    public static final int EVENT_RSS_CANCEL_TO_DESK_WIDGET_KEY = 0x803d;
    public static final int EVENT_RSS_UPDATE = 0x803e;
    public static final int EVENT_RSS_ADD_FEED_KEY = 0x803f;

    public static final int EVENT_FLOAT_BTN_FULLSCREEN = 0x8035;
    public static final int EVENT_FLOAT_BTN_CANCEL_FULLSCREEN = 0x8036;

    public static final int EVENT_GATE_SWITCH = 0x8041;
    public static final int EVENT_STOP_LOAD = 0x8042;

    /**
     * 0x8043 is the highest value in use, so it is the point to check when choosing the next ID.
     */
    public static final int EVENT_DO_REFRESH =0x8043;

    /**
     * 0x8040 fills the range between the last RSS ID (0x803f) and the gate switch (0x8041).
     */
    public static final int EVENT_MENU_SWITCH_SKIN  = 0x8040;

}
