/*
 * Gathers the integer ids of the application's notifications in one place, each kind with its own
 * distinct value, so code that keys notifications by id keeps the kinds apart.
 */
package de.evrizo.im.model;

/**
 * Ids of the notifications shown by the application.
 */
public interface NotificationTypes {

    public static final int CONNECTION_FAILED_NOTIFICATION_ID = 0x1112;

    public static final int AUTH_REQUEST_NOTIFICATION_ID = 0x1116;

    public static final int GATE_CONNECTION_ERROR_NOTIFICATION_ID = 0x1115;

    public static final int UPDATE_AVAILABLE_NOTIFICATION_ID = 0x1117;

    public static final int STATUSBAR_RUNNING_NOTIFICATION_ID = 0x1118;

    public static final int UPLOADING_NOTIFICATION_ID = 0x1119;

    public static final int COMMON_NEW_MESSAGE_NOTIFICATION_ID = 0x1120;

    public static final int PUSH_SYSTEM_MESSAGE_NOTIFICATION_ID = 0x1121;

    /**
     * Active and inactive chat messages have separate ids, and both differ from the common
     * new-message id.
     */
    public static final int ACTIVE_CHAT_MESSAGE_NOTIFICATION_ID = 0x1122;

    public static final int INACTIVE_CHAT_MESSAGE_NOTIFICATION_ID = 0x1123;
}
