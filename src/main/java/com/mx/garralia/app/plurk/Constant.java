/*
 * Shared constants for the Plurk screens: a fixed user id, page-size limits, a process-wide slot
 * for the owner's user info, and two families of integer codes. Task ids tag background requests;
 * for example, Emoticons passes Task.DOWNLOAD_EMOTICONS to MxAsyncTaskRequest. MSG holds a second
 * family of codes, kept in its own numeric range. Within each family, the value is the only thing
 * that tells two codes apart, so each value must stay unique.
 */
package com.mx.garralia.app.plurk;

public class Constant {
    public static final long MAXTHON_ID = 8066814;
    public static final int PLURKS_LIMIT_20 = 20;
    public static final int PLURKS_LIMIT_30 = 20;
    public static final int PLURKS_LIMIT_DEFAULT = 20;
    /**
     * Mutable and static: it starts null, so readers must handle the case where nothing has stored
     * a UserInfo yet, and whatever is stored is visible to the whole process.
     */
    public static UserInfo OWN_INFO = null;

    // Task IDs, all values must be distinct
    public static class Task {
        public static final int DOWNLOAD_EMOTICONS = 8389609;
        public static final int GET_RESPONSES_BY_ID = 8389610;
        /**
         * Sits one below the lowest task id. The public ids fill base + 1 through base + 43
         * (8389609 to 8389651), each value used exactly once, so the next free value is 8389652.
         */
        private static final int PLURK_TASK_BASE = 8389608;
        public static final int PLURK_LOGIN = 8389611;
        public static final int GET_HOME_PLURKS = 8389612;
        public static final int DELETE_PLURK = 8389613;
        public static final int GET_USER_INFO = 8389614;
        public static final int SET_FOLLOWING = 8389615;
        public static final int GET_FANS = 8389616;
        public static final int GET_FRIENDS = 8389617;
        public static final int GET_FOLLOWINGS = 8389618;
        public static final int REFRESH_HOME_PLURKS = 8389625;
        public static final int GET_HOME_MORE_PLURKS = 8389626;
        public static final int BECOME_FRIENDS = 8389627;
        public static final int REMOVE_AS_FRIEND = 8389628;
        /**
         * Declaration order doesn't follow value order; this value falls between SET_FOLLOWING's
         * neighbours further up. Check the whole list before choosing a new value.
         */
        public static final int BECOME_FAN = 8389624;
        public static final int UNFOLLOW = 8389629;
        public static final int GET_EMOTICONS = 8389630;
        public static final int GET_USER_PLURKS = 8389631;
        public static final int MUTE_PLURKS = 8389632;
        public static final int UNMUTE_PLURKS = 8389633;
        public static final int GET_CLIQUES = 8389634;
        public static final int GET_CLIQUE = 8389635;
        public static final int PLURK_EDIT = 8389637;
        public static final int RESPONSE_DELETE = 8389636;
        public static final int UPLOAD_PICTURE = 8389638;
        public static final int SEARCH_PLURK = 8389639;
        public static final int SEARCH_PLURK_BY_OFFSET = 8389640;
        public static final int SEARCH_USER = 8389641;
        public static final int SEARCH_USER_BY_OFFSET = 8389642;
        /**
         * A task id and the message id of the same name share no fixed offset: LOGIN is 8389643
         * here but 8390618 in MSG, so one can't be computed from the other.
         */
        public static final int LOGIN = 8389643;
        public static final int UPDATE_PICTURE = 8389644;
        public static final int HAS_FOLLOWED_MAXTHON = 8389645;
        public static final int FOLLOW_MAXTHON = 8389646;
        public static final int GET_ALL_FRIENDS = 8389647;
        public static final int GET_UNREAD_PLURKS = 8389648;
        public static final int MARK_AS_READ = 8389649;
        public static final int GET_UNREAD_COUNT = 8389650;
        public static final int MARK_ALL_AS_READ = 8389651;
        public static final int GET_USER_CHANNEL = 8389619;
        public static final int FAVORITE_PLURKS = 8389620;
        public static final int UNFAVORITE_PLURKS = 8389623;
        public static final int RESPONSE_ADD = 8389622;
        public static final int PLURK_ADD = 8389621;
    }

    // Message IDs, all values must be distinct
    public static class MSG {
        /**
         * Sits 1000 above the task base. Message ids fill base + 1 through base + 40 (8390609 to
         * 8390648), each used once, so the next free value is 8390649. The two families can't
         * collide while task ids stay below 8390608.
         */
        private static final int PLURK_MSG_BASE = 8390608;
        public static final int BECOME_FRIEND = 8390609;
        public static final int BECOME_FAN = 8390610;
        public static final int REMOVE_AS_FRIEND = 8390611;
        public static final int MUTE_PLURKS = 8390612;
        public static final int UNMUTE_PLURKS = 8390613;
        public static final int FAVORITE_PLURKS = 8390614;
        public static final int UNFAVORITE_PLURKS = 8390615;
        public static final int GET_PLURKS = 8390617;
        public static final int MARK_AS_READ = 8390616;
        public static final int PLURK_DELETE = 8390619;
        public static final int LOGIN = 8390618;
        public static final int GET_PUBLIC_PROFILE = 8390620;
        public static final int GET_RESPONSES = 8390621;
        public static final int UPLOAD_PICTURE = 8390622;
        public static final int GET_FANS = 8390623;
        public static final int GET_FRIENDS = 8390624;
        public static final int GET_FOLLOWINGS = 8390625;
        public static final int PLURK_ADD = 8390626;
        public static final int RESPONSE_ADD = 8390627;
        public static final int SET_FOLLOWING = 8390628;
        public static final int GET_MORE_PLURKS = 8390629;
        public static final int BECOME_FRIENDS = 8390630;
        public static final int UNFOLLOW = 8390631;
        public static final int GET_EMOTICONS = 8390632;
        public static final int PLURK_EDIT = 8390633;
        public static final int GET_CLIQUES = 8390634;
        public static final int GET_CLIQUE = 8390635;
        public static final int RESPONSE_DELETE = 8390636;
        public static final int SEARCH_PLURK = 8390638;
        public static final int SEARCH_PLURK_BY_OFFSET = 8390639;
        public static final int SEARCH_USER = 8390640;
        public static final int SEARCH_USER_BY_OFFSET = 8390641;
        /**
         * Out of numeric order, like REPLY_RESPONSE and UPDATE_PICTURE below; the run from 8390609
         * to 8390648 still has no gaps.
         */
        public static final int VIEW_USER_INFO = 8390637;
        public static final int REPLY_RESPONSE = 8390643;
        public static final int UPDATE_PICTURE = 8390642;
        public static final int HAS_FOLLOWED_MAXTHON = 8390644;
        public static final int GET_ALL_FRIENDS = 8390645;
        public static final int GET_UNREAD_PLURKS = 8390646;
        public static final int GET_UNREAD_COUNT = 8390647;
        public static final int MARK_ALL_AS_READ = 8390648;
    }
}
