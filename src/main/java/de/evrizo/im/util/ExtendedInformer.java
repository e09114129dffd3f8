/*
 * Builds Android status-bar notifications for chat messages. One builder makes a notification for
 * a single contact with its avatar. Another makes a combined summary of several unread dialogs,
 * with an inbox-style expanded view and action buttons, and a third makes a bare alert-only
 * notification. Every builder ends in setNotificationProperties, which picks preference keys by
 * whether the message belongs to the active dialog and checks the quiet-hours window. It then
 * applies vibration, sound and LED. Sound and vibration share static timestamps, so alerts within
 * five seconds of the previous one are skipped across all notifications.
 */
package de.evrizo.im.util;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.app.NotificationCompat;

import de.evrizo.im.base.IMplusApp;
import de.evrizo.im.model.ContactListElement;
import de.evrizo.im.model.Message;
import de.evrizo.im.model.listeners.PreferencesListener;
import de.evrizo.im.newvisual.MasterPasswordActivity;
import de.evrizo.im.newvisual.Preferences;
import de.evrizo.im.newvisual.model.DialogContent;
import de.evrizo.im.util.avatars.AvatarManager;
import de.evrizo.im.util.managers.DialogManager;
import de.evrizo.im.util.managers.SettingsManager;
import de.evrizo.implusfull.R;

import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.Random;
import java.util.Vector;

import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.lang.StringUtils;

public class ExtendedInformer {

    /**
     * Preference keys that the listener registered in the constructor compares each changed key
     * against.
     */
    private static final String[] prefs_keys = {"showinstatusbar"};

    /**
     * Created once at class load, so the constructor registers its preference listener a single
     * time.
     */
    private static ExtendedInformer informer = new ExtendedInformer();

    /**
     * Shared source of PendingIntent request codes for every builder in this class.
     */
    private static final Random rnd = new Random();

    /**
     * Time in milliseconds of the last applied sound; starting at 0 lets the first sound pass the
     * five-second gap check.
     */
    private static long soundTime = 0;

    /**
     * Time in milliseconds of the last applied vibration; used the same way as soundTime.
     */
    private static long vibrateTime = 0;

    private ExtendedInformer() {
        Preferences.addPreferencesListener(new PreferencesListener() {
            public void settingsChanged(String key) {
                if (ArrayUtils.contains(prefs_keys, key)) {
                }
            }
        });
    }

    /**
     * Reads the intent extras SENDER, NOTIFICATION, TIKER and DATE (DATE defaults to 0) for title,
     * text, ticker and timestamp. Unlike the summary notification, it is built without
     * auto-cancel.
     */
    public static Notification createNotificationView(Intent intent, ContactListElement contact, int messageType, boolean showUserInform, boolean isMessageFromActiveDialog) {
        Context context = IMplusApp.getInstance();

        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(context)
                .setLargeIcon(AvatarManager.getAvatarForContact(contact).getBitmap())
                .setSmallIcon(R.drawable.status_bar_new_msg)
                .setContentTitle(intent.getStringExtra("SENDER"))
                .setContentText(intent.getStringExtra("NOTIFICATION"))
                .setTicker(intent.getStringExtra("TIKER"))
                .setWhen(intent.getLongExtra("DATE", 0));


        // Android treats PendingIntents that differ only in request code as distinct, so a random
        // code keeps each notification's tap intent from replacing another's.
        PendingIntent contentIntent = PendingIntent.getActivity(IMplusApp.getInstance(),
                generateRandomRequestCode(), intent, 0);
        mBuilder.setContentIntent(contentIntent);

        setNotificationProperties(messageType, showUserInform, mBuilder, isMessageFromActiveDialog, false);

        Notification sbnotif = mBuilder.build();

        return sbnotif;
    }

    /**
     * dialogs is expected to be non-empty. With an empty list the count is 0, the caption is
     * singular and the single-dialog branch's get(0) throws, which is swallowed, so no inbox lines
     * are added.
     */
    public static Notification createCommonNotification(Intent intent, List<DialogContent> dialogs, String lastMsg, String lastsender, long date, int messageType, boolean showUserInform, boolean isMessageFromActiveDialog) {
        int dialogCount = dialogs.size();
        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(IMplusApp.getInstance())
                .setSmallIcon(R.drawable.status_bar_new_msg)
                .setContentTitle(dialogCount + " " + IMplusApp.getInstance().getResources().getString(getChatCaption(dialogCount)));

        String tickerText;
        /**
         * participant names are left out of the ticker text while the master password is required
         */
        StringBuffer strb = new StringBuffer();
        // Ticker example for two dialogs: "2 <caption>: <name1>, <name2>", with no trailing comma
        // because the separator is skipped after the last entry.
        strb.append(dialogCount).append(" ");
        strb.append(IMplusApp.getInstance().getResources().getString(getChatCaption(dialogCount)));
        if (!MasterPasswordActivity.isNeeded()) {
            strb.append(": ");
            for (int i = 0; i < dialogs.size(); i++) {
                final DialogContent dialog = dialogs.get(i);
                // A conference is listed by its topic; any other dialog is listed by the sender
                // name of its last message.
                strb.append(dialog.isConference() ? dialog.getTopic() : dialog.getLastMessage().getName());
                if (i != dialogs.size() - 1)
                    strb.append(", ");
            }
        }
        tickerText = strb.toString();
        mBuilder.setTicker(tickerText);
        mBuilder.setContentText(tickerText);

        PendingIntent contentIntent = PendingIntent.getActivity(IMplusApp.getInstance(),
                generateRandomRequestCode(), intent, 0);
        mBuilder.setContentIntent(contentIntent);

        // When the user dismisses the notification, a broadcast goes to
        // ClearNotificationsReceiver.
        mBuilder.setDeleteIntent(getDeleteIntent());

        // Updates to a notification that is already shown will not sound or vibrate again.
        mBuilder.setOnlyAlertOnce(true);
        if (!MasterPasswordActivity.isNeeded()) {
            NotificationCompat.InboxStyle inboxStyle = new NotificationCompat.InboxStyle();
            inboxStyle.setBigContentTitle(dialogCount + " " + IMplusApp.getInstance().getResources().getString(getChatCaption(dialogCount)));
            Message message;
            // With several dialogs, each one contributes one line from its last message. An
            // exception at any point silently stops the remaining lines and the action buttons,
            // but the partly filled style is still attached.
            if (dialogCount > 1) {
                try {
                    for (int i = 0; i < dialogs.size(); i++) {
                        final DialogContent dialog = dialogs.get(i);
                        message = dialog.getLastMessage();
                        inboxStyle.addLine(message.getName() + ": " + message.getText());
                    }
                    inboxStyle.setSummaryText("Last from: " + lastsender);
                    mBuilder.addAction(R.drawable.mark_as_read_sys, IMplusApp.getInstance().getResources().getString(de.evrizo.R.string.mark_all_as_read_action), getMarkAsReadIntent());
                    // The open-last-chat action is added only outside the tablet UI;
                    // mark-all-as-read is always offered when this block completes.
                    if (!IMplusApp.isTabletUI())
                        mBuilder.addAction(R.drawable.open_chat_sys, IMplusApp.getInstance().getResources().getString(de.evrizo.R.string.open_last_chat_action), getOpenLastChatIntent());
                } catch (Exception e) {

                }
            } else {
                // With one dialog, only its last three messages are shown. Example: 5 messages
                // give downcount 2, so indexes 2, 3 and 4 are shown; with 3 or fewer, it starts at
                // 0.
                try {
                    final DialogContent dialog = dialogs.get(0);
                    Vector<Message> dialogMessages = dialog.getMessages();
                    int downcount = 0;
                    if (dialogMessages.size() - 3 > 0)
                        downcount = dialogMessages.size() - 3;
                    for (int i = downcount; i < dialogMessages.size(); i++) {
                        message = dialogMessages.get(i);
                        // Type 0 messages are labeled with the sender name, every other type with
                        // the you_l string resource.
                        if (message.getType() == 0) {
                            inboxStyle.addLine(message.getName() + ": " + message.getText());
                        } else {
                            inboxStyle.addLine(IMplusApp.getInstance().getResources().getString(de.evrizo.R.string.you_l) + ": " + message.getText());
                        }

                    }
                } catch (Exception e) {

                }
            }
            mBuilder.setStyle(inboxStyle);
        }

        // The summary notification is the only builder here that sets auto-cancel to true.
        setNotificationProperties(messageType, showUserInform, mBuilder, isMessageFromActiveDialog, true);

        Notification sbnotif = mBuilder.build();

        return sbnotif;
    }

    private static PendingIntent getMarkAsReadIntent() {
        Context context = IMplusApp.getInstance();

        // FLAG_ACTIVITY_CLEAR_TASK together with NEW_TASK starts the launch activity in a fresh
        // task, dropping any existing back stack.
        Intent intentApiLevel4 = new Intent(context, IMplusApp.getLaunchActivity());
        intentApiLevel4.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        if (!IMplusApp.isTabletUI())
            intentApiLevel4.putExtra("open_tab", "chats_list");
        // The launch activity receives the action request through the "perfom_action" extra key,
        // spelled exactly as written.
        intentApiLevel4.putExtra("perfom_action", "mark_as_read");

        PendingIntent contentIntent = PendingIntent.getActivity(IMplusApp.getInstance(),
                generateRandomRequestCode(), intentApiLevel4, 0);

        return contentIntent;
    }

    private static PendingIntent getOpenLastChatIntent() {
        Context context = IMplusApp.getInstance();

        Intent intentApiLevel4 = new Intent(context, IMplusApp.getLaunchActivity());
        intentApiLevel4.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        // The dialog id is fixed when the notification is built, not when the action is tapped.
        intentApiLevel4.putExtra("DIALOG_ID", DialogManager.getLastDialogWithUnread());
        intentApiLevel4.putExtra("open_tab", "chat");

        PendingIntent contentIntent = PendingIntent.getActivity(IMplusApp.getInstance(),
                generateRandomRequestCode(), intentApiLevel4, 0);

        return contentIntent;
    }

    /**
     * Active-dialog messages read the "activechat" preference keys, and vibration defaults to off
     * for them but on otherwise. All three alert kinds are suppressed together when quiet hours
     * apply or showUserInform is false.
     */
    public static void setNotificationProperties(int messageType, boolean showUserInform, NotificationCompat.Builder mBuilder, boolean isMessageFromActiveDialog, boolean autoCancel) {
        String keyVibration = isMessageFromActiveDialog ? "activechatvibrate" : "vibrate";
        String keyTone = isMessageFromActiveDialog ? "activechattone" : "tone";
        String keyLED = isMessageFromActiveDialog ? "activechatled" : "led";

        boolean keyVibrationDefault = isMessageFromActiveDialog ? false : true;


        // Parsed as (!slept && showUserInform) ? true : false, so this is simply the conjunction.
        boolean needUserInform = !isNotificationsSlept() && showUserInform ? true : false;
        setVibration(messageType, needUserInform, mBuilder, keyVibration, keyVibrationDefault);
        setSound(messageType, needUserInform, mBuilder, keyTone);
        setLED(needUserInform, mBuilder, keyLED);

        mBuilder.setAutoCancel(autoCancel);
    }

    public static int generateRandomRequestCode() {
        return rnd.nextInt(1000000);
    }

    public static PendingIntent getDeleteIntent() {
        Intent intent = new Intent(IMplusApp.getInstance(), ClearNotificationsReceiver.class);
        intent.putExtra("NOTIFICATION_ID", 4384);
        PendingIntent pendingIntent = PendingIntent.getBroadcast(IMplusApp.getInstance(), generateRandomRequestCode(), intent, 0);
        return pendingIntent;
    }

    /**
     * Applies only when sleep mode is enabled. A stored sleeptimeout later than now, in epoch
     * milliseconds, means slept regardless of the clock. Otherwise the current hour and minute are
     * compared with the daily start and end window.
     */
    public static boolean isNotificationsSlept() {
        if (SettingsManager.getBooleanProperty("notifications_sleep_mode_key", false)) {
            final long timeout = SettingsManager.getLongProperty("sleeptimeout", 0L);
            if (timeout > System.currentTimeMillis())
                return true;
            Calendar currentDate = Calendar.getInstance();
            if (currentDate != null) {
                final int currHour = currentDate.get(Calendar.HOUR_OF_DAY);
                final int currMinute = currentDate.get(Calendar.MINUTE);

                final int sleepStartHour = SettingsManager.getIntProperty("sleepstarthours", 0);
                final int sleepStartMinutes = SettingsManager.getIntProperty("sleepstartminutes", 0);

                final int sleepEndHour = SettingsManager.getIntProperty("sleependhours", 0);
                final int sleepEndMinutes = SettingsManager.getIntProperty("sleependtminutes", 0);

                // A start not after the end means a same-day window, inclusive at both ends.
                // Example: 13:00 to 15:00 at 14:00 gives true. Equal start and end, such as the
                // all-zero defaults, match only that one minute.
                if (isHoursAndMinutesEarlier(sleepStartHour,
                        sleepStartMinutes,
                        sleepEndHour,
                        sleepEndMinutes)) {

                    if (!isHoursAndMinutesEarlier(sleepStartHour,
                            sleepStartMinutes,
                            currHour,
                            currMinute)

                            || !isHoursAndMinutesEarlier(currHour,
                            currMinute,
                            sleepEndHour,
                            sleepEndMinutes)) {
                        return false;
                    }

                    return true;
                } else {
                    // sleep period crosses midnight
                    if (isHoursAndMinutesEarlier(sleepStartHour,
                            sleepStartMinutes,
                            currHour,
                            currMinute)

                            || isHoursAndMinutesEarlier(currHour,
                            currMinute,
                            sleepEndHour,
                            sleepEndMinutes)) {

                        return true;
                    }
                }
            }
        }

        return false;
    }

    /**
     * Inclusive comparison: (9,30,9,30) returns true, and (8,59,9,0) returns true because the
     * hours differ.
     */
    private static boolean isHoursAndMinutesEarlier(int hour1, int min1, int hour2, int min2) {
        if (hour1 == hour2)
            return min1 <= min2;
        return hour1 < hour2;
    }

    public static void setLED(boolean showUserInform, NotificationCompat.Builder mBuilder, String keyLED) {
        int lightColor = SettingsManager.getLEDColor(keyLED);
        // A color of -1 from settings means no light; otherwise it blinks 300 ms on and 500 ms
        // off.
        if (showUserInform && lightColor != -1)
            mBuilder.setLights(lightColor, 300, 500);
    }

    public static void setSound(int messageType, boolean showUserInform, NotificationCompat.Builder mBuilder, String keyTone) {
        // Only message type 0 with a non-empty tone URI sounds, and only if more than 5000 ms have
        // passed since the last sound. Example: messages at 0 s and 3 s give one sound, and a
        // third at 6 s sounds again, because soundTime changes only when a sound is applied.
        if (showUserInform && StringUtils.isNotEmpty(SettingsManager.getStringProperty(keyTone, "")) && System.currentTimeMillis() - soundTime > 5000 && messageType == 0) {
            mBuilder.setSound(Uri.parse(SettingsManager.getStringProperty(keyTone, "")));
            soundTime = System.currentTimeMillis();
        }
    }

    public static void setVibration(int messageType, boolean showUserInform, NotificationCompat.Builder mBuilder, String keyVibration, boolean keyVibrationDefault) {
        if (showUserInform && SettingsManager.getBooleanProperty(keyVibration, keyVibrationDefault) && System.currentTimeMillis() - vibrateTime > 5000 && messageType == 0) {
            // Android reads this pattern as a 100 ms pause followed by a 500 ms vibration.
            mBuilder.setVibrate(new long[]{100, 500});
            vibrateTime = System.currentTimeMillis();
        }
    }

    /**
     * For Russian, a count of 1 or less uses unread_chat, 2 to 4 uses unread_chats and 5 or more
     * uses unread_chats2. Every other language uses unread_chat for counts of 1 or less and
     * unread_chats above that.
     */
    private static int getChatCaption(int dialogCount) {
        int chatTxtResourceId = de.evrizo.R.string.unread_chats;
        if (StringUtils.equalsIgnoreCase(Locale.getDefault().getLanguage(), "ru")) {
            if (dialogCount > 1) {
                if (dialogCount > 4) {
                    chatTxtResourceId = de.evrizo.R.string.unread_chats2;
                }
            } else {
                chatTxtResourceId = de.evrizo.R.string.unread_chat;
            }
        } else {
            if (dialogCount <= 1)
                chatTxtResourceId = de.evrizo.R.string.unread_chat;
        }
        return chatTxtResourceId;
    }

    public static Notification createDefaultNotification(boolean isMessageFromActiveDialog) {
        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(IMplusApp.getInstance());
        // Has no icon or text of its own; it passes message type 0 and showUserInform true, so it
        // alerts subject only to quiet hours, the five-second throttle and preferences.
        setNotificationProperties(0, true, mBuilder, isMessageFromActiveDialog, false);

        Notification sbnotif = mBuilder.build();

        return sbnotif;
    }
}
