/*
 * Builds and posts the app's status-bar notifications and toasts: per-dialog and summary
 * new-message alerts, connection-error and update alerts, and a persistent running indicator.
 * Builders fill a Notification from intent extras or dialog lists. setNotificationProperties or
 * its system and online variants then add vibration, sound and LED according to preferences, the
 * sleep window and a shared five-second throttle. Most posting and cancelling goes through
 * IMplusApp.mHandler, so those calls run in order on that handler, while static vectors and a
 * table remember which ids are up. A single instance, created at class initialization, listens for
 * preference changes to refresh the running indicator.
 */
package de.evrizo.im.util;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import de.evrizo.R;
import de.evrizo.im.base.IMplusApp;
import de.evrizo.im.model.ContactListElement;
import de.evrizo.im.model.Message;
import de.evrizo.im.model.listeners.PreferencesListener;
import de.evrizo.im.newvisual.ConnErrorActivity;
import de.evrizo.im.newvisual.MasterPasswordActivity;
import de.evrizo.im.newvisual.Preferences;
import de.evrizo.im.newvisual.UpdateInfoActivity;
import de.evrizo.im.newvisual.model.DialogContent;
import de.evrizo.im.util.avatars.AvatarManager;
import de.evrizo.im.util.managers.DialogManager;
import de.evrizo.im.util.managers.SettingsManager;
import de.evrizo.im.visual.SplashActivity;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Random;
import java.util.Vector;

import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.lang.StringUtils;

/**
 * Mixes static helpers with instance methods reached through getInformer(); the instance holds no
 * state of its own beyond the listener its constructor registers.
 */
public class Informer {
    /**
     * Ids of per-dialog message notifications posted by setMessageNotif; an id already listed is
     * cancelled before being posted again, and cancelMessageNotif removes it.
     */
    public static Vector<Integer> messageNotifications = new Vector<Integer>();
    /**
     * Ids of connection-error notifications, maintained the same way by
     * displayConnErrorNotification and cancelErrorNotif.
     */
    public static Vector<Integer> errNotifications = new Vector<Integer>();
    /**
     * Notifications recorded as on screen, keyed by id; only the summary id 4384 is ever added,
     * while both 4384 and the running-indicator id 4376 get removed.
     */
    public static Hashtable<Integer, Notification> displayedNotifications = new Hashtable<Integer, Notification>();

    private static final Random rnd = new Random();

    // prefs, that decide if we need to refresh additional info displayed in system notif area
    private static final String[] prefs_keys = {"showinstatusbar"};

    /**
     * Times in ms of the last attached sound and vibration. Being static, they are shared by every
     * notification kind, so setSound and setVibration skip anything within 5000 ms of the previous
     * one; the initial 0 lets the first alert pass.
     */
    private static long soundTime = 0;
    private static long vibrateTime = 0;

    /**
     * Eagerly created during class initialization, so the preference listener in the constructor
     * is registered exactly once.
     */
    private static Informer informer = new Informer();

    /**
     * Registers a listener that rebuilds or removes the running indicator whenever a key listed in
     * prefs_keys changes; any other key is ignored.
     */
    private Informer() {
        Preferences.addPreferencesListener(new PreferencesListener() {
            public void settingsChanged(String key) {
                if (ArrayUtils.contains(prefs_keys, key))
                    Informer.setIconInStatusBar();
            }
        });

    }

    public static Informer getInformer() {
        return informer;
    }

    /**
     * Builds a single-dialog new-message notification. Everything it shows travels as extras on
     * the launch intent, which the chosen view builder reads back; the same extras reach the
     * activity when the notification is tapped.
     */
    public static Notification createNotification(DialogContent dialog, Message message, ContactListElement sender, boolean needUserInform, boolean activeDialog) {
        Intent contentIntent = new Intent(IMplusApp.getInstance(), IMplusApp.getLaunchActivity());
        
        // With the tablet UI, CLEAR_TOP brings back an existing launch activity in the task,
        // clearing activities above it, instead of stacking another copy.
        if (!IMplusApp.isTabletUI())
            contentIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        else
            contentIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);

        contentIntent.addCategory(Intent.CATEGORY_LAUNCHER);

        // Conferences are titled by their topic, so sender is only read for one-to-one dialogs.
        String senderName = dialog.isConference()
                ? dialog.getTopic()
                : sender.getName();
        // abbreviate caps the length including the ellipsis: a 40-character name becomes its first
        // 27 characters plus "...", and null stays null. The text below is capped the same way at
        // 50.
        senderName = StringUtils.abbreviate(senderName, 30);

        char transport = dialog.getTransport();

        String notifText = StringUtils.abbreviate(message.getText(), 50);

        contentIntent.putExtra("DIALOG_ID", dialog.getDialogKey());
        contentIntent.putExtra("open_tab", "chat");

        // While a master password is required, the sender becomes a generic resource string and
        // the text becomes empty, so no message content appears in the ticker or the shade.
        if (!MasterPasswordActivity.isNeeded()) {
            String tickerText = senderName + ": " + notifText;
            contentIntent.putExtra("TIKER", tickerText);
        } else {
            String tickerText = IMplusApp.getInstance().getResources().getString(R.string.mp_new_message_notification_text);
            contentIntent.putExtra("TIKER", tickerText);
            senderName = tickerText;
            notifText = "";
        }

        contentIntent.putExtra("SENDER", senderName);
        contentIntent.putExtra("TRANSPORT", transport);
        contentIntent.putExtra("NOTIFICATION", notifText);
        contentIntent.putExtra("DATE", message.getDate());

        // Chooses the builder by the platform check; only the ExtendedInformer path also receives
        // the sender element.
        return IMplusApp.isRunningJellyBean()
                ? ExtendedInformer.createNotificationView(contentIntent, sender, message.getType(), needUserInform, activeDialog)
                : createNotificationView(contentIntent, message.getType(), needUserInform, activeDialog);
    }

    /**
     * Reads back the extras written by createNotification; DATE falls back to 0 when absent. The
     * random request code keeps this PendingIntent apart from others built for the same activity,
     * because extras alone do not distinguish PendingIntents.
     */
    public static Notification createNotificationView(Intent contentIntent, int messageType, boolean needUserInform, boolean activeDialog) {
        PendingIntent pendingIntent = PendingIntent.getActivity(IMplusApp.getInstance(), generateRandomRequestCode(), contentIntent, 0);
        Notification.Builder builder = new Notification.Builder(IMplusApp.getInstance().getApplicationContext());
        builder.setSmallIcon(de.evrizo.implusfull.R.drawable.status_bar_new_msg);
        builder.setTicker(contentIntent.getStringExtra("TIKER"));
        builder.setWhen(contentIntent.getLongExtra("DATE", 0));
        builder.setContentTitle(contentIntent.getStringExtra("SENDER"));
        builder.setContentText(contentIntent.getStringExtra("NOTIFICATION"));
        builder.setContentIntent(pendingIntent);
        Notification sbnotif = builder.build();
        // Alert properties are applied after build() because they edit fields of the built
        // Notification directly.
        setNotificationProperties(messageType, needUserInform, sbnotif, activeDialog);
        return sbnotif;
    }

    /**
     * Builds the summary for several unread dialogs. For three English dialogs the ticker is "3 "
     * + the unread_chats caption + ": " + the three names joined by ", ". With a master password
     * only the count and caption remain, and the content text is empty.
     */
    public static Notification createCommonNotification(Intent contentIntent, final List<DialogContent> dialogs, final String lastMessage, final String lastsender,
                                                        final long date, int messageType, boolean needUserInform, boolean activeDialog) {
        int dialogCount = dialogs.size();
        PendingIntent pendingIntent = PendingIntent.getActivity(IMplusApp.getInstance(), generateRandomRequestCode(), contentIntent, 0);
        StringBuffer tickerBuffer = new StringBuffer();
        tickerBuffer.append(dialogCount).append(" ");
        tickerBuffer.append(IMplusApp.getInstance().getResources().getString(getChatCaption(dialogCount)));

        if (!MasterPasswordActivity.isNeeded()) {
            tickerBuffer.append(":").append(" ");

            for (int i = 0; i < dialogs.size(); i++) {
                DialogContent dialog = dialogs.get(i);
                // A conference contributes its topic; any other dialog contributes the name on its
                // last message.
                tickerBuffer.append(dialog.isConference() ? dialog.getTopic() : dialog.getLastMessage().getName());
                if (i != dialogs.size() - 1)
                    tickerBuffer.append(",").append(" ");
            }
        }

        String tickerText = tickerBuffer.toString();
        Notification.Builder builder = new Notification.Builder(IMplusApp.getInstance().getApplicationContext());
        builder.setSmallIcon(de.evrizo.implusfull.R.drawable.status_bar_new_msg);
        builder.setTicker(tickerText);
        builder.setWhen(date);
        builder.setContentTitle(tickerText);
        builder.setContentText(MasterPasswordActivity.isNeeded() ? "" : lastMessage);
        builder.setContentIntent(pendingIntent);

        Notification sbnotif = builder.build();
        // Dismissing the summary broadcasts to ClearNotificationsReceiver. ONLY_ALERT_ONCE keeps a
        // re-post under the same id from alerting again while it is still shown, and number
        // carries the dialog count.
        sbnotif.deleteIntent = getDeleteIntent();
        sbnotif.flags |= Notification.FLAG_ONLY_ALERT_ONCE;
        sbnotif.number = dialogCount;
        setNotificationProperties(messageType, needUserInform, sbnotif, activeDialog);
        return sbnotif;
    }

    /**
     * Picks the plural form. For Russian, 0 or 1 gives unread_chat, 2 to 4 unread_chats, and 5 or
     * more unread_chats2. Other languages use unread_chat up to 1 and unread_chats above that. For
     * example, 7 in Russian gives unread_chats2 and 7 in English gives unread_chats.
     */
    private static int getChatCaption(int dialogCount) {
        int caption = R.string.unread_chats;

        if (StringUtils.equalsIgnoreCase(Locale.getDefault().getLanguage(), "ru")) {
            if (dialogCount > 1) {
                if (dialogCount > 4)
                    caption = R.string.unread_chats2;
            } else
                caption = R.string.unread_chat;
        } else {
            if (dialogCount <= 1)
                caption = R.string.unread_chat;
        }
        return caption;
    }

    /**
     * The broadcast carries id 4384, the same id used to post and cancel the summary notification.
     */
    public static PendingIntent getDeleteIntent() {
        Intent intent = new Intent(IMplusApp.getInstance(), ClearNotificationsReceiver.class);
        intent.putExtra("NOTIFICATION_ID", 4384);
        return PendingIntent.getBroadcast(IMplusApp.getInstance(), generateRandomRequestCode(), intent, 0);
    }

    /**
     * Active dialogs use the activechat* preference keys and default vibration to off; other
     * dialogs use vibrate, tone and led with vibration on by default. The sleep window overrides
     * needUserInform, so during sleep the notification is posted silently. AUTO_CANCEL is added
     * whatever the alert outcome.
     */
    public static void setNotificationProperties(int messageType, boolean needUserInform, Notification sbnotif, boolean activeDialog) {
        String keyVibration = activeDialog ? "activechatvibrate" : "vibrate";
        String keyTone = activeDialog ? "activechattone" : "tone";
        String keyLED = activeDialog ? "activechatled" : "led";
        boolean keyVibrationDefault = !activeDialog;

        needUserInform = !isNotificationsSlept() && needUserInform;

        setVibration(messageType, needUserInform, sbnotif, keyVibration, keyVibrationDefault);
        setSound(messageType, needUserInform, sbnotif, keyTone);
        setLED(needUserInform, sbnotif, keyLED);

        sbnotif.flags |= Notification.FLAG_AUTO_CANCEL;
    }

    /**
     * Used for error and update notices: the systemnotifications* keys, vibration off unless set,
     * and messageType 0 so sound and vibration are not filtered out by type.
     */
    public static void setSystemNotificationProperties(Notification sbNotif) {
        boolean needUserInform = !isNotificationsSlept();
        setVibration(0, needUserInform, sbNotif, "systemnotificationsvibrate", false);
        setSound(0, needUserInform, sbNotif, "systemnotificationstone");
        setLED(needUserInform, sbNotif, "systemnotificationsled");
        sbNotif.flags |= Notification.FLAG_AUTO_CANCEL;
    }

    /**
     * Same as setSystemNotificationProperties but reads the onlinenotifications* preference keys.
     */
    public static void setOnlineNotificationProperties(Notification sbNotif) {
        boolean needUserInform = !isNotificationsSlept();
        setVibration(0, needUserInform, sbNotif, "onlinenotificationsvibrate", false);
        setSound(0, needUserInform, sbNotif, "onlinenotificationstone");
        setLED(needUserInform, sbNotif, "onlinenotificationsled");
        sbNotif.flags |= Notification.FLAG_AUTO_CANCEL;
    }

    /**
     * Returns true only when sleep mode is on and either sleeptimeout still lies in the future or
     * the current time falls inside the daily window. Window endpoints count as inside, because
     * isHoursAndMinutesEarlier treats equal times as earlier.
     */
    public static boolean isNotificationsSlept() {
        boolean sleep = true;
        if (SettingsManager.getBooleanProperty("notifications_sleep_mode_key", false)) {
            // A future timestamp here silences everything until it passes, regardless of the daily
            // window.
            if (SettingsManager.getLongProperty("sleeptimeout", 0) > System.currentTimeMillis())
                return true;

            Calendar calendar = Calendar.getInstance();
            if (calendar != null) {
                int hour = calendar.get(Calendar.HOUR_OF_DAY);
                int minute = calendar.get(Calendar.MINUTE);
                int sleepStartHour = SettingsManager.getIntProperty("sleepstarthours", 0);
                int sleepStartMinutes = SettingsManager.getIntProperty("sleepstartminutes", 0);
                int sleepEndHour = SettingsManager.getIntProperty("sleependhours", 0);
                int sleepEndMinutes = SettingsManager.getIntProperty("sleependtminutes", 0);
                // Start at or before end means a same-day window. With 09:00 to 17:00, 12:30
                // sleeps because both comparisons hold, and 18:00 does not. Equal start and end
                // also land here and sleep only during that one minute.
                if (isHoursAndMinutesEarlier(sleepStartHour, sleepStartMinutes, sleepEndHour, sleepEndMinutes)) {
                    if (isHoursAndMinutesEarlier(sleepStartHour, sleepStartMinutes, hour, minute) && isHoursAndMinutesEarlier(hour, minute, sleepEndHour, sleepEndMinutes)) {
                        return sleep;
                    }
                    return sleep = false;
                } else {
                    sleep = false;
                    if (isHoursAndMinutesEarlier(sleepStartHour, sleepStartMinutes, hour, minute) || isHoursAndMinutesEarlier(hour, minute, sleepEndHour, sleepEndMinutes)) {
                        sleep = true;
                    }
                    return sleep;
                }
            }
        }
        return false;
    }

    /**
     * True when h1:m1 is at or before h2:m2. For example, (8,30,8,30) and (7,59,8,0) give true,
     * and (9,0,8,59) gives false.
     */
    private static boolean isHoursAndMinutesEarlier(int h1, int m1, int h2, int m2) {
        boolean earlier = true;
        if (h1 == h2) {
            if (m1 > m2) {
                earlier = false;
            }
        } else if (h1 >= h2) {
            earlier = false;
        }
        return earlier;
    }

    /**
     * A color of -1 from SettingsManager.getLEDColor, or no need to inform, leaves the light
     * fields untouched. Otherwise the LED blinks 300 ms on and 500 ms off.
     */
    public static void setLED(boolean needUserInform, Notification sbnotif, String keyLED) {
        int lightColor = SettingsManager.getLEDColor(keyLED);
        if (needUserInform && lightColor != -1) {
            sbnotif.flags |= Notification.FLAG_SHOW_LIGHTS;
            sbnotif.ledARGB = lightColor;
            sbnotif.ledOnMS = 300;
            sbnotif.ledOffMS = 500;
        }
    }

    /**
     * Attaches the tone URI stored under keyTone only when informing is wanted, a tone is set,
     * more than 5000 ms passed since the last sound, and messageType is 0; only then is soundTime
     * advanced. With alerts at t, t+3000 and t+6000, the first and third get sound.
     */
    public static void setSound(int messageType, boolean needUserInform, Notification sbnotif, String keyTone) {
        if (needUserInform && StringUtils.isNotEmpty(SettingsManager.getStringProperty(keyTone, ""))
                && (System.currentTimeMillis() - soundTime > 5000)) {
            if (messageType == 0) {
                sbnotif.sound = Uri.parse(SettingsManager.getStringProperty(keyTone, ""));
                soundTime = System.currentTimeMillis();
            }
        }
    }

    /**
     * Same gate and throttle as setSound but with vibrateTime: the pattern waits 100 ms, then
     * vibrates 500 ms.
     */
    public static void setVibration(int messageType, boolean needUserInform, Notification sbnotif, String keyVibration, boolean keyVibrationDefault) {
        if (needUserInform && SettingsManager.getBooleanProperty(keyVibration, keyVibrationDefault)
                && (System.currentTimeMillis() - vibrateTime > 5000)) {
            if (messageType == 0) {
                sbnotif.vibrate = new long[]{100, 500};
                vibrateTime = System.currentTimeMillis();
            }
        }
    }

    /**
     * Posts the summary under the fixed id 4384 on the handler and records it so
     * cancelCommonNotification knows it is up. A repeated post replaces what is on screen, but the
     * table keeps the first stored object.
     */
    public void showCommonNotification(final Notification notif) {
        IMplusApp.mHandler.post(new Runnable() {
            public void run() {
                Informer.notify(4384, notif);
                if (!displayedNotifications.containsKey(4384)) {
                    displayedNotifications.put(4384, notif);
                }
            }
        });
    }

    /**
     * Cancels 4384 only when it is recorded in displayedNotifications, then forgets it; both steps
     * run on the handler.
     */
    public void cancelCommonNotification() {
        IMplusApp.mHandler.post(new Runnable() {
            public void run() {
                if (displayedNotifications.containsKey(4384)) {
                    cancel(4384);
                    displayedNotifications.remove(4384);
                }
            }
        });
    }

    /**
     * Offsets the id by the dialog key's hashCode, which wraps on int overflow, giving one slot
     * per dialog and id. An earlier notification in that slot is cancelled before the new one is
     * posted. An empty key uses the bare id.
     */
    public void setMessageNotif(final int id, final String dialogKey, final Notification notif) {
        IMplusApp.mHandler.post(new Runnable() {
            public void run() {
                int msgid = id;
                if (StringUtils.isNotEmpty(dialogKey))
                    msgid += dialogKey.hashCode();
                if (messageNotifications.contains(msgid)) {
                    cancel(msgid);
                }
                Informer.notify(msgid, notif);
                messageNotifications.add(msgid);
            }
        });
    }

    /**
     * Recomputes the same slot as setMessageNotif, so the caller must pass the same id and
     * dialogKey to hit it.
     */
    public void cancelMessageNotif(final int id, final String dialogKey) {
        IMplusApp.mHandler.post(new Runnable() {
            public void run() {
                int msgid = id;
                if (StringUtils.isNotEmpty(dialogKey))
                    msgid += dialogKey.hashCode();
                if (messageNotifications.contains(msgid)) {
                    cancel(msgid);
                }
                messageNotifications.removeElement(msgid);
            }
        });
    }

    /**
     * Waits 2000 ms on a new thread, then queues cancelMessageNotif with notifType as the id. An
     * interrupt during the wait is logged and the cancel is skipped.
     */
    public void cancelMessageNotifDelayed(final String dialogKey, final int notifType) {
        new Thread("Cancel notification") {
            public void run() {
                try {
                    Thread.sleep(2000);
                    Informer.this.cancelMessageNotif(notifType, dialogKey);
                } catch (Exception e) {
                    Logger.w("Can't cancel message notification for dlgKey: " + dialogKey, e);
                }
            }
        }.start();
    }

    /**
     * Cancels each listed message id directly on the calling thread, logging and continuing past
     * any failure, then queues removal of the summary.
     */
    public void clearMessageNotifications() {
        Iterator<Integer> it = messageNotifications.iterator();
        while (it.hasNext()) {
            int id = it.next();
            try {
                cancel(id);
            } catch (Exception e) {
                Logger.e("Clear Notification error, id: " + id, e);
            }
        }
        cancelCommonNotification();
    }

    /**
     * Informational toast with no icon, a bottom offset of 40, and white text on
     * notification_bubble.
     */
    public static Toast buildToast(final String msgTitle, String msgText, int duration) {
        return buildToast(msgTitle, msgText, null, duration, 40, false);
    }

    /**
     * Incoming-event toast with an icon, always LENGTH_LONG; the bottom offset drops from 40 to 20
     * in landscape.
     */
    public static Toast buildIMPLUSToastNotif(final String msgTitle, String msgText, Drawable icon) {
        int yOfset = 40;
        if (IMplusApp.getInstance().getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE)
            yOfset = 20;
        return buildToast(msgTitle, msgText, icon, Toast.LENGTH_LONG, yOfset, true);
    }

    /**
     * Inflates notification_toast, sizes the icon to an AvatarManager.AVATAR_W_H square when one
     * is given, and picks background and text colour from isIncomingEvent. Any duration other than
     * LENGTH_SHORT or LENGTH_LONG, e.g. 3000, becomes LENGTH_SHORT. The toast is returned without
     * being shown.
     */
    private static Toast buildToast(final String msgTitle, String msgText, Drawable icon, int duration, int yOffset, boolean isIncomingEvent) {
        View view = Utils.inflateView(de.evrizo.implusfull.R.layout.notification_toast);
        TextView title = (TextView) view.findViewById(de.evrizo.implusfull.R.id.toast_notification_title);
        TextView text = (TextView) view.findViewById(de.evrizo.implusfull.R.id.toast_notification_text);
        if (icon != null) {
            ImageView image = (ImageView) view.findViewById(de.evrizo.implusfull.R.id.toast_notification_icon);
            image.getLayoutParams().width = AvatarManager.AVATAR_W_H;
            image.getLayoutParams().height = AvatarManager.AVATAR_W_H;
            image.setImageDrawable(icon);
        }

        if (isIncomingEvent)
            view.setBackgroundResource(de.evrizo.implusfull.R.drawable.incoming_chat_bubble);
        else {
            view.setBackgroundResource(de.evrizo.implusfull.R.drawable.notification_bubble);
            title.setTextColor(Color.WHITE);
            text.setTextColor(Color.WHITE);
        }

        title.setText(msgTitle);
        text.setText(msgText);
        Toast toast = new Toast(IMplusApp.getInstance());
        toast.setView(view);
        int toastDuration = duration == Toast.LENGTH_LONG || duration == Toast.LENGTH_SHORT ? duration : Toast.LENGTH_SHORT;
        toast.setGravity(Gravity.BOTTOM, 0, yOffset);
        toast.setDuration(toastDuration);
        return toast;
    }

    /**
     * Uses base id 4370 and an intent to ConnErrorActivity carrying the text. With none of the
     * extras read below, the id stays 4370, so successive errors of this kind replace each other.
     */
    public static void displayConnErrorNotification(final String msg) {
        final Intent contentIntent = new Intent(IMplusApp.getInstance(), ConnErrorActivity.class);
        contentIntent.putExtra("errtext", msg);

        displayConnErrorNotification(msg, contentIntent, Intent.FLAG_ACTIVITY_NEW_TASK, 0, 4370);
    }


    /**
     * Builds on the caller's thread and posts on the handler. The slot id is notifType plus the
     * hash of trtoconfigure, then plus the hash of login (or fbLogin when trtoconfigure is "F" and
     * fbLogin is set), or, without login, plus the hash of accnametoconfigure. cancelErrorNotif
     * adds the hashes of tr and login to its id, so it matches when given the same strings.
     */
    public static void displayConnErrorNotification(final String msg, final Intent intent, final int intentFlags, final int notifFlags, final int notifType) {
        Notification.Builder builder = new Notification.Builder(IMplusApp.getInstance().getApplicationContext());
        builder.setSmallIcon(de.evrizo.implusfull.R.drawable.status_bar_error);
        builder.setTicker(msg);
        builder.setWhen(System.currentTimeMillis());
        builder.setContentTitle(IMplusApp.APP_NAME);
        builder.setContentText(msg);
        builder.setContentIntent(PendingIntent.getActivity(IMplusApp.getInstance(), generateRandomRequestCode(), intent, intentFlags));

        final Notification sbnotif = builder.build();
        // System alert settings go on first and notifFlags are OR-ed in afterwards, so caller
        // flags add to AUTO_CANCEL rather than replacing it.
        setSystemNotificationProperties(sbnotif);
        sbnotif.flags |= notifFlags;
        IMplusApp.mHandler.post(new Runnable() {
            public void run() {
                int errid = notifType;
                if (intent != null && intent.getExtras() != null) {
                    if (StringUtils.isNotEmpty(intent.getExtras().getString("trtoconfigure")))
                        errid += intent.getExtras().getString("trtoconfigure").hashCode();
                    if (StringUtils.isNotEmpty(intent.getExtras().getString("login"))) {
                        String login = intent.getExtras().getString("login");
                        if (StringUtils.isNotEmpty(intent.getExtras().getString("trtoconfigure")) &&
                                intent.getExtras().getString("trtoconfigure").equals(String.valueOf('F')) &&
                                StringUtils.isNotEmpty(intent.getExtras().getString("fbLogin")))
                            login = intent.getExtras().getString("fbLogin");
                        errid += login.hashCode();
                    } else if (StringUtils.isNotEmpty(intent.getExtras().getString("accnametoconfigure"))) {
                        errid += intent.getExtras().getString("accnametoconfigure").hashCode();
                    }
                }
                // A previous error in the same slot is cancelled before reposting, then the id is
                // listed again.
                if (errNotifications.contains(errid)) {
                    cancel(errid);
                }
                Informer.notify(errid, sbnotif);
                errNotifications.add(errid);
            }
        });
    }

    /**
     * Returns a value from 0 to 999999. Varying the request code keeps PendingIntents built from
     * intents that differ only in extras from being merged, unless two drawn codes happen to
     * coincide.
     */
    public static int generateRandomRequestCode() {
        return rnd.nextInt(1000000);
    }

    /**
     * Empty tr or login add nothing, so cancelErrorNotif(4370, null, null) targets the plain
     * connection-error slot.
     */
    public void cancelErrorNotif(final int id, final String tr, final String login) {
        IMplusApp.mHandler.post(new Runnable() {
            public void run() {
                int errid = id;
                if (StringUtils.isNotEmpty(tr)) {
                    errid += tr.hashCode();
                }
                if (StringUtils.isNotEmpty(login)) {
                    errid += login.hashCode();
                }
                if (errNotifications.contains(errid)) {
                    cancel(errid);
                }
                errNotifications.removeElement(errid);
            }
        });
    }

    /**
     * Looked up from the application instance on every call, with no caching.
     */
    private static NotificationManager getNotificationManager() {
        return (NotificationManager) IMplusApp.getInstance().getSystemService(Context.NOTIFICATION_SERVICE);
    }

    /**
     * Runs entirely on the handler and posts under the fixed id 4375, so a newer update notice
     * replaces an older one; the posting time is saved in lastUpdShowTime. The ticker is the
     * update_available string, followed by the note when the note is non-empty.
     */
    public static void displayUpdateNotification(final int ulevel, final String unote, final String uurl, final String uversion, final boolean isUpdateFromPush) {
        IMplusApp.mHandler.post(new Runnable() {
            public void run() {
                Intent contentIntent = new Intent(IMplusApp.getInstance(), UpdateInfoActivity.class);

                String tickerText = IMplusApp.getInstance().getResources().getString(R.string.update_available);
                if (StringUtils.isNotEmpty(unote))
                    tickerText += " " + unote;

                contentIntent.putExtra("appUpdateText", unote);
                contentIntent.putExtra("appUpdateVersion", uversion);
                if (uurl != null)
                    contentIntent.putExtra("appUpdateURL", uurl);

                PendingIntent pendingIntent = PendingIntent.getActivity(IMplusApp.getInstance(), generateRandomRequestCode(), contentIntent, 0);

                final String title = String.format(IMplusApp.getInstance().getResources().getString(R.string.notif_update_title),
                        IMplusApp.APP_NAME, uversion);
                Notification.Builder builder = new Notification.Builder(IMplusApp.getInstance().getApplicationContext());
                builder.setSmallIcon(de.evrizo.implusfull.R.drawable.status_bar_update_avail);
                builder.setTicker(tickerText);
                builder.setWhen(System.currentTimeMillis());
                builder.setContentTitle(title);
                builder.setContentText(unote);
                builder.setContentIntent(pendingIntent);

                Notification sbnotif = builder.build();
                setSystemNotificationProperties(sbnotif);
                // Push-triggered updates set defaults to 0. Otherwise the general vibrate
                // preference, on by default, sets the 100/500 pattern, overriding whatever
                // setSystemNotificationProperties chose.
                if (isUpdateFromPush)
                    sbnotif.defaults = 0;
                else {
                    if (SettingsManager.getBooleanProperty("vibrate", true)) {
                        sbnotif.vibrate = new long[]{100, 500};
                    }
                }
                Logger.i("IM+ Update available notification, note: " + unote);
                Informer.notify(4375, sbnotif);
                SettingsManager.setLongProperty("lastUpdShowTime", System.currentTimeMillis());
            }
        });
    }

    /**
     * Catches any Throwable from the system service and reports false instead; the calls in this
     * class discard that result.
     */
    public static boolean notify(int id, Notification notification) {
        boolean result = true;
        try {
            getNotificationManager().notify(id, notification);
        } catch (Throwable throwable) {
            Logger.w("Informer.notify() Throwable: " + throwable);
            result = false;
        }
        return result;
    }

    /**
     * Failures are only logged, never rethrown.
     */
    public static void cancel(int id) {
        try {
            getNotificationManager().cancel(id);
        } catch (Throwable throwable) {
            Logger.w("Informer.cancel(), id: " + id + ", err: " + throwable);
        }
    }

    /**
     * Removes every notification the app posted but leaves the tracking vectors and table as they
     * are.
     */
    public static void cancelAll() {
        try {
            getNotificationManager().cancelAll();
        } catch (Throwable throwable) {
            Logger.w("Informer.cancelAll(), err: " + throwable);
        }
    }

    /**
     * Uses the non-push title.
     */
    public static void setIconInStatusBar() {
        setIconInStatusBar(false);
    }

    /**
     * Shows or hides the ongoing indicator according to
     * SettingsManager.isShowInStatusBarEnabled(); the constructor's listener comes here.
     */
    public static void setIconInStatusBar(boolean inPush) {
        if (SettingsManager.isShowInStatusBarEnabled())
            showIconInStatusBar(inPush);
        else
            hideIconFromStatusBar();
    }

    /**
     * Queued on the handler, so it runs in order with any indicator post already queued.
     */
    public static void hideIconFromStatusBar() {
        IMplusApp.mHandler.post(new Runnable() {
            public void run() {
                Logger.d("Canceling 'IM+ is running' icon in Ongoing section");
                cancel(4376);
                displayedNotifications.remove(4376);
            }
        });
    }

    /**
     * Builds the ongoing indicator on the calling thread and posts it on the handler under the
     * fixed id 4376. With no connected accounts the details are empty. One account gives
     * account_signedon with its descriptor. Several give accounts_signedon with the count, e.g.
     * "3".
     */
    private static void showIconInStatusBar(boolean inPush) {
        final Resources res = IMplusApp.getInstance().getResources();
        String titleText;
        if (inPush)
            titleText = res.getString(R.string.im_is_running_in_push, IMplusApp.APP_NAME);
        else
            titleText = res.getString(R.string.im_is_running, IMplusApp.APP_NAME);

        String detailsText = "";

        Vector<String> descriptors = IMplusApp.getTransport().getConnectedDescriptors();
        if (descriptors.size() > 0) {
            if (descriptors.size() > 1)
                detailsText = res.getString(R.string.accounts_signedon, String.valueOf(descriptors.size()));
            else
                detailsText = res.getString(R.string.account_signedon, descriptors.firstElement());
        }

        // A launcher MAIN intent aimed explicitly at SplashActivity; CLEAR_TOP and NEW_TASK are
        // added only for the tablet UI.
        Intent contentIntent = new Intent(Intent.ACTION_MAIN, null);

        if (IMplusApp.isTabletUI())
            contentIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);

        contentIntent.addCategory(Intent.CATEGORY_LAUNCHER);
        ComponentName cn = new ComponentName(IMplusApp.getInstance().getPackageName(), SplashActivity.class.getName());
        contentIntent.setComponent(cn);
        final String finalDetailsText = detailsText;
        PendingIntent pendingIntent = PendingIntent.getActivity(IMplusApp.getInstance(), generateRandomRequestCode(), contentIntent, 0);
        Notification.Builder builder = new Notification.Builder(IMplusApp.getInstance().getApplicationContext());
        builder.setSmallIcon(de.evrizo.implusfull.R.drawable.status_bar_icon);
        builder.setTicker(titleText);
        builder.setWhen(System.currentTimeMillis());
        builder.setContentTitle(titleText);
        builder.setContentText(detailsText);
        builder.setContentIntent(pendingIntent);

        final Notification runNotif = builder.build();
        // Assignment replaces any flags the builder set. NO_CLEAR and ONGOING_EVENT keep the
        // indicator out of clear-all, and ONLY_ALERT_ONCE keeps refreshes under the same id quiet
        // while it is shown.
        runNotif.flags = Notification.FLAG_NO_CLEAR | Notification.FLAG_ONLY_ALERT_ONCE | Notification.FLAG_ONGOING_EVENT;

        IMplusApp.mHandler.post(new Runnable() {
            public void run() {
                Logger.d("Setting new 'IM+ is running' icon in Ongoing section, detailsText: " + finalDetailsText);
                Informer.notify(4376, runNotif);
            }
        });
    }

    /**
     * Returns an alert-only Notification without posting it. If ExtendedInformer throws anything,
     * a bare Notification gets messageType-0 properties with informing requested, still subject to
     * the sleep window.
     */
    public Notification notifyUser(boolean activeDialog) {
        Notification notif;
        try {
            notif = ExtendedInformer.createDefaultNotification(activeDialog);
        } catch (Throwable e) {
            notif = new Notification();
            setNotificationProperties(0, true, notif, activeDialog);
        }

        return notif;
    }

    /**
     * Queues removal of any recorded summary before queuing the new one; both go through the same
     * handler, so the cancel runs first.
     */
    public void showCommonNewMessagesNotification(final Intent contentIntent, final ArrayList<DialogContent> dialogs, final String message, final String sender, final long date, int messageType,
                                                  boolean needUserInform, boolean activeDialog) {
        cancelCommonNotification();
        if (IMplusApp.isRunningJellyBean())
            showCommonNotification(ExtendedInformer.createCommonNotification(contentIntent, dialogs, message, sender, date, messageType, needUserInform, activeDialog));
        else
            showCommonNotification(createCommonNotification(contentIntent, dialogs, message, sender, date, messageType, needUserInform, activeDialog));
    }

    /**
     * Picks the tap target from DialogManager's sorted unread dialogs. One dialog opens its chat,
     * and none opens the chats list. Several open the chats list on phones, or the last unread
     * dialog's chat on tablets. NEW_TASK with CLEAR_TASK starts the launch activity in a fresh
     * task.
     */
    public void showCommonNewMessagesNotification(final String sender, final long date, String message, int messageType, boolean needUserInform, boolean activeDialog) {
        cancelCommonNotification();
        
        final List<DialogContent> dialogs = DialogManager.getSortedDialogsWithUnread();
        final Intent contentIntent = new Intent(IMplusApp.getInstance(), IMplusApp.getLaunchActivity());
        contentIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        int dialogCount = dialogs.size();
        if (dialogCount > 1) {
            if (IMplusApp.isTabletUI()) {
                String dlgKey = DialogManager.getLastDialogWithUnread();
                contentIntent.putExtra("DIALOG_ID", dlgKey);
                contentIntent.putExtra("open_tab", "chat");
            }

            else
                contentIntent.putExtra("open_tab", "chats_list");

        } else {
            if (dialogCount == 1) {
                DialogContent content = dialogs.get(0);
                contentIntent.putExtra("DIALOG_ID", content.getDialogKey());
                contentIntent.putExtra("open_tab", "chat");
            } else {
                contentIntent.putExtra("open_tab", "chats_list");
            }
        }

        if (IMplusApp.isRunningJellyBean())
            showCommonNotification(ExtendedInformer.createCommonNotification(contentIntent, dialogs, message, sender, date, messageType, needUserInform, activeDialog));
        else
            showCommonNotification(createCommonNotification(contentIntent, dialogs, message, sender, date, messageType, needUserInform, activeDialog));
    }

    /**
     * Shows a new text toast only when canShowToast allows it. Otherwise nothing is shown and the
     * passed toast is returned unchanged, so the caller can hand back the returned value next
     * time.
     */
    public static Toast showNormalToast(Context context, Toast shownToast, String msg, int toastLength, int gravity, int x, int y) {
        Toast toast = shownToast;
        if (canShowToast(shownToast, context)) {
            toast = Toast.makeText(context, msg, toastLength);
            toast.setGravity(gravity, x, y);
            toast.show();
        }
        return toast;
    }

    public static boolean canShowToast(Toast shownToast, Context context) {
        // A new toast is allowed only with a context and when there is no earlier toast or its
        // view is no longer on screen (a text toast has no view from API 30 on). Otherwise
        // showNormalToast returns the earlier toast unchanged.
        return (context != null && (shownToast == null || shownToast.getView() == null || !shownToast.getView().isShown()));
    }
}
