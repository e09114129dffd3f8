/*
 * Constant string keys used to put values into, and read values from, intent extras and bundles
 * shared between screens. The senders and readers of one value must use the same constant for it
 * to be found.
 */
package de.evrizo.im.util.managers;

public class ExtrasManager {

    // Map keys for Bundle
    public static final String GLOBAL_STATUS_SAVE_AND_USE = "globalstatus.set";

    public static final String BUNDLE_FORCE_UPDATE_UNREAD_COUNT = "forceUpdateUnreadCount";

    public static final String FB_LOGIN_KEY = "fbLogin";

    public static final String LOGIN_KEY = "login";

    public static final String REAL_LOGIN_KEY = "reallogin";

    public static final String TRANSPORT_KEY = "tr";

    public static final String ID_KEY = "id";

    /**
     * TransportsListActivity stores the transport's one-letter key here as a one-character string.
     */
    public static final String TR_TO_CONFIGURE_KEY = "trtoconfigure";

    public static final String ACCOUNT_NAME_TO_CONFIGURE_KEY = "accnametoconfigure";

    public static final String BUNDLE_IS_APP_EXIT = "isAppExit";

    public static final String BUNDLE_IS_APP_GO_IN_PUSH = "isAppGoInPush";

    public static final String BUNDLE_IS_PUSH_SESSION_EXPIRED = "isPushSessionExpired";

}
