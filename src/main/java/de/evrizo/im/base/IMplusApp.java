/*
 * Serves as the process-wide application object of an instant-messaging client. onCreate runs a
 * fixed startup sequence: it reads device metrics, seeds or migrates settings on a first or
 * upgraded install, and starts managers, billing, tracking, the TransportManager and the
 * ContactList, then restores stored chats on a background thread. Static fields hold the shared
 * singletons, screen metrics and flags that activities and services read through the static
 * getters. One NetListener receives connection events from the TransportManager and turns them
 * into status-bar notifications, account-state changes, room rejoins and widget refreshes. Three
 * java.util.Timer threads carry delayed work: the startup auto-connect, the switch to push mode
 * after the app goes to background, and widget updates.
 */
package de.evrizo.im.base;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Notification;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProviderInfo;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.database.sqlite.SQLiteDatabase;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.support.multidex.MultiDexApplication;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.Toast;

import com.appsflyer.AppsFlyerLib;
import com.crashlytics.android.Crashlytics;
import com.crashlytics.android.answers.Answers;
import com.flurry.android.FlurryAgent;

import de.evrizo.BuildConfig;
import de.evrizo.R;
import de.evrizo.common.GCMIntentService;
import de.evrizo.common.SuggestionProvider;
import de.evrizo.im.injection.ApplicationModule;
import de.evrizo.im.injection.Injector;
import de.evrizo.im.migrations.DBMigrationHelper;
import de.evrizo.im.model.ContactList;
import de.evrizo.im.model.ContactListElement;
import de.evrizo.im.model.listeners.PreferencesListener;
import de.evrizo.im.net.Branch;
import de.evrizo.im.net.ConnectionToGateManager;
import de.evrizo.im.net.NetListener;
import de.evrizo.im.net.TransportDescriptor;
import de.evrizo.im.net.TransportManager;
import de.evrizo.im.newvisual.BaseFragmentActivity;
import de.evrizo.im.newvisual.BeepConfActivity;
import de.evrizo.im.newvisual.ChatsFragment;
import de.evrizo.im.newvisual.ConnErrorActivity;
import de.evrizo.im.newvisual.FbConfActivity;
import de.evrizo.im.newvisual.GoogleOauth2Activity;
import de.evrizo.im.newvisual.GtalkConfActivity;
import de.evrizo.im.newvisual.IMplusActivity;
import de.evrizo.im.newvisual.IMplusListActivity;
import de.evrizo.im.newvisual.LicenceActivity;
import de.evrizo.im.newvisual.MainActivity;
import de.evrizo.im.newvisual.Preferences;
import de.evrizo.im.newvisual.PreferencesTablet;
import de.evrizo.im.newvisual.StatusWidgetProvider;
import de.evrizo.im.newvisual.TransportConfActivity;
import de.evrizo.im.newvisual.VkConfigurationActivity;
import de.evrizo.im.newvisual.components.SafeProgressDialog;
import de.evrizo.im.newvisual.model.DialogContent;
import de.evrizo.im.util.Informer;
import de.evrizo.im.util.Logger;
import de.evrizo.im.util.SQLUtils;
import de.evrizo.im.util.TelephonyManagerAssistant;
import de.evrizo.im.util.ThemeUtils;
import de.evrizo.im.util.TopExceptionHandler;
import de.evrizo.im.util.UIUtils;
import de.evrizo.im.util.Utils;
import de.evrizo.im.util.avatars.AvatarManager;
import de.evrizo.im.util.managers.ConferenceStore;
import de.evrizo.im.util.managers.DBManager;
import de.evrizo.im.util.managers.DeviceContactsManager;
import de.evrizo.im.util.managers.DialogManager;
import de.evrizo.im.util.managers.DialogStore;
import de.evrizo.im.util.managers.FlurryManager;
import de.evrizo.im.util.managers.MessageManager;
import de.evrizo.im.util.managers.SettingsManager;
import de.evrizo.im.util.managers.SmileysManager;
import de.evrizo.im.util.managers.StatusManager;
import de.evrizo.im.util.managers.TemplateManager;
import de.evrizo.im.visual.PhoneMainActivity;
import de.evrizo.im.visual.TabletMainActivity;
import de.evrizo.inappbilling.PurchaseStore;
import de.evrizo.inappbilling.v3.BillingHelperV3;

import io.fabric.sdk.android.Fabric;

import java.io.File;
import java.math.BigInteger;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.lang.StringUtils;

public class IMplusApp extends MultiDexApplication {
    /**
     * Runnables posted here run on the main thread. Timer tasks, the listener callbacks and the
     * chat-restore thread use it for any work that touches dialogs, toasts or activities.
     */
    public static final Handler mHandler = new Handler(Looper.getMainLooper());

    // AppsFlyer developer key
    private static final String APPS_FLYER_DEV_KEY = "APPSFLYER_DEV_KEY_PLACEHOLDER";

    // date when application was started
    // no need to be volatile as used only for logging
    private static final long upTime = System.currentTimeMillis();

    // screen density and size
    public static float DENSITY = 160f;
    /**
     * Scale factor from DisplayMetrics.density, 0 until initMainAppVars fills it. DENSITY above
     * holds densityDpi instead, so a 160 dpi screen gives DENSITY 160 and RESDENSITY 1.0.
     */
    public static float RESDENSITY = 0f;

    /**
     * Pixel width and height of the display as reported by DisplayMetrics when initMainAppVars
     * ran; nothing in this class refreshes them later, for example on rotation.
     */
    public static int SCREEN_WIDTH = 0;
    public static int SCREEN_HEIGHT = 0;

    /**
     * Filled from the app_name string resource at startup. It falls back to "+IM+" when
     * initMainAppVars fails at any step.
     */
    public static String APP_NAME = "";

    /**
     * While true, onAppToBackground skips the advice toast and the push scheduling, and
     * onAppToForeground skips reconnection. onAppToForeground clears it at the end of its normal
     * path, so one setting covers one transition.
     */
    public static boolean intentCall = false;

    // device imei
    public static String device_imei = null;

    /**
     * When either this flag or isPlaybookBuild is set, adjustImplusSettingsIfNeeded turns push off
     * at every start.
     */
    public static boolean isNOOKBuild = false;

    public static boolean isPlaybookBuild = false;

    /**
     * Set in initMainAppVars from the "com.google.android.tv" system feature. It forces tablet UI,
     * selects the TV theme in checkAndSetGoogleTVTheme and changes the name of the tracking start
     * event.
     */
    public static boolean isGoogleTV = false;

    // set when the global status is changed while accounts are in push
    public static boolean isStatusChangedInPush = false;

    /**
     * Result of the GCM availability check in initMainAppVars, or false if that check throws.
     * While false, push is switched off at startup and GCM registration is skipped.
     */
    public static boolean isPushApiAccessible = false;

    /**
     * Null until calculateIsTabletUi runs; isTabletUI throws rather than guess while it is null.
     */
    private static Boolean isDeviceATablet = null;

    public static boolean loggingWithPrivateDataEnabled = false;

    /**
     * Volatile so that the double-checked read in getInstance sees an instance written by another
     * thread.
     */
    private static volatile IMplusApp instance = null;

    /**
     * Created once in onCreate. getTransport returns null before that point, and setAutowayStatus
     * and restorePrevGlobalStatus check for that case.
     */
    private static TransportManager transportManager = null;

    private static ConnectionToGateManager connectionToGateManager = null;

    private static TelephonyManagerAssistant telephonyManagerAssistant = null;

    /**
     * Created in onCreate right after the TransportManager. The listener's transportDisconnected
     * calls it without a check, so it must exist before any transport disconnects.
     */
    private static ContactList contactList = null;

    // background application progress-bar dialog
    private static SafeProgressDialog progressDialog;

    /**
     * Holds the alert last built by displayInfoAlert, which then asks the active activity to show
     * managed dialog id 25.
     */
    public static AlertDialog dialog;

    /**
     * Set by activities through setActiveActivity. It is the parent for alerts and progress
     * dialogs and decides whether the app counts as active. It may point at a finishing activity,
     * hence the isFinishing checks wherever it is used.
     */
    private static Activity activeActivity = null;

    // size of the current screen
    private static int androidScreenSize = Configuration.SCREENLAYOUT_SIZE_NORMAL;

    // build date of current application
    private static String buildDateStr = "";

    // delayed auto-connect task
    private static final Timer timerReconnect = new Timer("main-reconnect-timer");
    /**
     * Pending task of timerReconnect. scheduleReconnectTimer replaces it and cancelTaskReconnect
     * clears it under the class lock.
     */
    private static TimerTask taskReconnect = null;

    // task that switches to push mode while the app is in background
    private static final Timer timerPushInBackground = new Timer("activate-push-in-bg");
    /**
     * Pending task of timerPushInBackground, guarded by the class monitor in schedulePushTimer,
     * cancellPushInBackground and tryGoToPushMode.
     */
    private static TimerTask taskPushInBackground = null;

    // delayed widgets update task
    private static final Timer timerUpdateWidget = new Timer("update-widget-timer");
    /**
     * Pending task of timerUpdateWidget; each updateAllWidgets call cancels it before scheduling a
     * new one.
     */
    private static TimerTask taskUpdateWidget = null;

    /**
     * Read only once, in onCreate. disableReconectTimerAndPush must clear it before that point for
     * the startup reconnect timer to be skipped.
     */
    private boolean isNeedReconnectTimer = true;

    // true while posting on the Facebook wall is in progress
    public static boolean fbTaskFlag = false;

    public static boolean isKeepSelectedStatus = false;

    public static boolean isSetOfflineFromPush;

    // allows auto connect when the application returns to foreground
    private static boolean autostartOnForeground = false;

    /**
     * Starts true, so an onAppToForeground call before any onAppToBackground call is ignored.
     * Volatile so that changes made on one thread are visible on others.
     */
    private static volatile boolean isAppInForeground = true;

    // current version of application
    private String currVersion = "";
    // previous installed version of the application
    private String prevVersion = "";

    /**
     * Set in onCreate when the stored APP_VER differs from the running version; later in onCreate
     * it triggers dropLikeForFBAccounts.
     */
    private boolean installedNewVersion;

    /**
     * True when the version in the "updateversion" setting is newer than the running one.
     * needUpdate() can also force it on.
     */
    private boolean needUpdate;

    /**
     * Set by determineFBAccountExistence when any account has transport id 'F', or by
     * setHasFSBAccount. determineFBAccountExistence never resets it to false.
     */
    private boolean hasFSBAccount;

    /**
     * Created in onCreate after the tracking services start; getBillingProcessor returns null
     * before then.
     */
    private BillingHelperV3 mBillingProcessor;

    /**
     * Set by the reconnect timer task just before it starts auto-connect. It stays false if push
     * was active at startup or if the task was cancelled before it ran.
     */
    private static boolean isTaskReconnectComplete;

    /**
     * Listens for screen on and off. It is null whenever no receiver is registered, which is what
     * makes startScreenReceiver register only once.
     */
    BroadcastReceiver mScreenReceiver;

    // Main network event listener
    private static NetListener nl = new NetListener() {
        // Runs when an account connects. For transport 'B', when the descriptor login matches and
        // the beep state is not 9, the account is saved again with autoconn "true" and beepstate
        // "9". Afterwards rooms are rejoined on their own thread, this account's connection-error
        // notification is cleared, location listeners start when the global status is 7, and
        // widgets and MainActivity are updated.
        public void connectionSuccessful(final char trID, final String login, byte stat) {
            Logger.i("Connected to tr:" + trID + "; lgn: " + login);
            TransportDescriptor td = getTransport().getDescriptor(trID, login);
            if (trID == 'B' && StringUtils.equals(login, td.getLogin()) && td.getBeepState() != 9) {
                Hashtable<String, String> trParams = new Hashtable<String, String>();
                trParams.put("tr", "" + trID);
                trParams.put("login", login);
                trParams.put("autoconn", "true");
                trParams.put("beepstate", "9");
                trParams.put("reallogin", td.getBeepPhone());
                BeepConfActivity.saveAccount(trParams);
            }

            // Auto join to opened group chats
            if (TransportDescriptor.isServiceSupportXMPPConference(trID) && td.isNeedJoinToConference()) {
                // The rejoin loop runs off the calling thread because it walks every stored group
                // chat of the account; trID, login and td come from the enclosing call.
                new Thread("auto-join-to-persistent-rooms") {
                    @Override
                    public void run() {
                        List<DialogContent> dialogs = ConferenceStore.getInstance().getAllGroupChatDialogs(trID, login);
                        if (dialogs.size() > 0) {
                            for (DialogContent dialog : dialogs) {
                                // Only dialogs that are hidden or continueable are rejoined; a
                                // visible dialog that cannot be continued is skipped. Each join
                                // passes the timestamp of the dialog's last message.
                                if (!dialog.isHidden() && !dialog.isContinueable()) {
                                    continue;
                                }
                                Logger.i("Account " + TransportManager.getAccountKey(trID, login) + " was connected - process auto join to room " + dialog);
                                getTransport().joinXMPPConferenceRoom(trID, login, td.getTransportDescriptorName(), dialog.getDialogID(), "", dialog.getLastMessageTimeStamp());
                            }
                        }
                    }
                }.start();
            }

            // The notification changes are posted to the main thread: message notification 4385 is
            // cancelled and the status-bar icon is recomputed.
            if (td.canShowTicker()) {
                mHandler.post(new Runnable() {
                    public void run() {
                        Informer.getInformer().cancelMessageNotif(4385, "");
                        Informer.setIconInStatusBar();
                    }
                });
            }

            // Clears the notification that connectionFailed posts under the same id 4370 for this
            // transport and login.
            Informer.getInformer().cancelErrorNotif(4370, trID + "", login);
            if (getTransport().getGlobalStatus() == 7) {
                Logger.i("IMPlusApp::connectionSuccessful GlobalStatus: " + getTransport().getGlobalStatus() + ",so we enable location listeners");
                Utils.enableLocationListeners();
            }
            IMplusApp.getInstance().updateAllWidgets(null);

            MainActivity ma = MainActivity.getInstance();
            if(ma!=null){
                ma.transportConnected();
            }
        }

        public void transportStateChanged(TransportDescriptor tranDesc) {
            Informer.setIconInStatusBar();
        }

        // All work runs on the main thread. The handler builds a ticker text and picks an Intent
        // through a chain of checks on code and trID. Later checks overwrite the tickerText and
        // contentIntent set by earlier ones, so their order matters. If no branch picked an intent
        // and the notification is still wanted, a ConnErrorActivity intent is used.
        public void connectionFailed(final char trID, final String login, final String reason, boolean allowUserToReconnect, final int code, String url) {
            Logger.i("connectionFailed to tr = " + trID + "; reason: " + reason);
            mHandler.post(new Runnable() {
                public void run() {
                    String nickName = login;
                    // Falls back to the raw login as the nickname when the descriptor is missing
                    // or the lookup throws.
                    try {
                        nickName = getTransport().getDescriptor(trID, login).getTransportDescriptorName();
                    } catch (Exception e) {

                    }
                    boolean needShowInStatusBar = true;
                    String account = TransportManager.getTransportName(trID) + " (" + nickName + ")";
                    String msg = getInstance().getResources().getString(R.string.connecting_to_tr_failed, account);
                    String tickerText;

                    // On API 11 and later the ticker is the short message, or the
                    // authorization-failed text for code 3. Below API 11 the reason is appended,
                    // so reason "timeout" gives msg + ": timeout".
                    if (isRunningHoneycomb()) {
                        if (code == 3) {
                            tickerText = getInstance().getResources().getString(R.string.autorization_failed) + " ( " + login + " )";
                        } else {
                            tickerText = msg;
                        }
                    } else {
                        tickerText = msg + ": " + (reason != null ? reason : "");
                    }

                    Intent contentIntent = null;

                    // Code 3 prepares extras for an account configuration screen; "istrconnected"
                    // is true unless the account's current status is 6. Which screen is used
                    // depends on transport 'B', on the account's autoconn flag, or on whether the
                    // app is active.
                    if (code == 3) {
                        boolean value = (getTransport().getCurrentStatus(trID, login) != 6);
                        String trName = TransportManager.getTransportName(trID);
                        Bundle extras = new Bundle();
                        extras.putBoolean("istrconnected", value);
                        extras.putString("trtoconfigure", String.valueOf(trID));
                        extras.putString("accnametoconfigure", login);
                        extras.putString("trnametoconfigure", trName);

                        TransportDescriptor descriptor = transportManager.getDescriptor(trID, login);
                        // For 'B' the beep state becomes 7. The notification is suppressed while
                        // BeepConfActivity is already on screen.
                        if (trID == 'B') {
                            tickerText = getInstance().getResources().getString(R.string.beep_auth_error, login);
                            if (descriptor != null) {
                                changeBeepAccountState(trID, login, (byte) 7);
                            }

                            contentIntent = new Intent(getInstance(), BeepConfActivity.class);
                            contentIntent.putExtras(extras);
                            if (BeepConfActivity.isDisplayed()) {
                                needShowInStatusBar = false;
                            }
                        } else if (descriptor != null && descriptor.getBool("autoconn")) {
                            contentIntent = new Intent(getInstance(), TransportConfActivity.class);
                            contentIntent.putExtras(extras);
                        } else if (getInstance().isApplicationActive()) {
                            contentIntent = new Intent(getInstance(), TransportConfActivity.class);
                            contentIntent.putExtras(extras);
                            SettingsManager.showDialogExtras = extras;
                            //Application is active and will show rename dialog
                            IMplusActivity.loginAuthFailed = login;
                            if (IMplusApp.activeActivity != null) {
                                IMplusApp.activeActivity.removeDialog(101);
                                if (!IMplusApp.activeActivity.isFinishing()) {
                                    IMplusApp.activeActivity.showDialog(101);
                                }
                            }
                        }
                    }


                    // Codes 8 and 43 on 'B' get a registration-failure ticker. The intent carries
                    // the code and the error text unless BeepConfActivity is displayed, in which
                    // case no notification is shown. Code 43 with a null reason gives errtext msg
                    // + ": ".
                    if ((code == 8 || code == 43) && trID == 'B') {
                        tickerText = getInstance().getResources().getString(R.string.beep_registration_failed, login) + " " + (reason != null ? reason : "");
                        if (!BeepConfActivity.isDisplayed()) {
                            Bundle extras = new Bundle();
                            extras.putString("trtoconfigure", String.valueOf(trID));
                            extras.putString("reallogin", login);
                            extras.putInt("errorcode", code);
                            extras.putString("errtext", msg + ": " + (reason != null ? reason : ""));

                            contentIntent = new Intent(getInstance(), BeepConfActivity.class);
                            contentIntent.putExtras(extras);
                        } else {
                            needShowInStatusBar = false;
                        }
                    }

                    // Code 2 on 'B' sets beep state 10 and always routes to BeepConfActivity,
                    // replacing any intent chosen above.
                    if (code == 2 && trID == 'B') {
                        tickerText = getInstance().getResources().getString(R.string.beep_used_onanotherdevice, login);
                        TransportDescriptor descriptor = transportManager.getDescriptor(trID, login);
                        if (descriptor != null) {
                            changeBeepAccountState(trID, login, (byte) 10);
                        }

                        Bundle extras = new Bundle();
                        extras.putString("trtoconfigure", String.valueOf(trID));
                        extras.putString("accnametoconfigure", login);

                        contentIntent = new Intent(getInstance(), BeepConfActivity.class);
                        contentIntent.putExtras(extras);
                    }

                    if (code == 11 && trID == 'B') {
                        // we do not show message for this case
                        needShowInStatusBar = false;
                    }
                    // Code 14 on 'B' sets beep state 11. Like codes 8 and 43, it suppresses the
                    // notification while BeepConfActivity is displayed, but it keeps whatever
                    // ticker text was set before.
                    if (code == 14 && trID == 'B') {
                        TransportDescriptor descriptor = transportManager.getDescriptor(trID, login);
                        if (descriptor != null) {
                            changeBeepAccountState(trID, login, (byte) 11);
                        }

                        if (!BeepConfActivity.isDisplayed()) {
                            Bundle extras = new Bundle();
                            extras.putString("trtoconfigure", String.valueOf(trID));
                            extras.putString("reallogin", login);
                            extras.putInt("errorcode", code);
                            extras.putString("errtext", msg + ": " + (reason != null ? reason : ""));

                            contentIntent = new Intent(getInstance(), BeepConfActivity.class);
                            contentIntent.putExtras(extras);
                        } else {
                            needShowInStatusBar = false;
                        }
                    }

                    // Code 19 on 'G' opens GoogleOauth2Activity with a fresh auth request URL and
                    // the old login. The account's autoconn, emailnotifications and savehistory
                    // flags are copied into the extras.
                    if (code == 19 && trID == 'G') {
                        tickerText = getInstance().getResources().getString(R.string.google_oauth_scheme_notification);
                        TransportDescriptor descriptor = transportManager.getDescriptor(trID, login);
                        Bundle extras = new Bundle();
                        extras.putString("url", GtalkConfActivity.makeAuthRequest());
                        extras.putBoolean("autoconnect", descriptor.getBool("autoconn"));
                        extras.putBoolean("emailNotif", descriptor.getBool("emailnotifications"));
                        extras.putBoolean("saveHistory", descriptor.getBool("savehistory"));
                        extras.putString("oldlogin", login);

                        contentIntent = new Intent(getInstance(), GoogleOauth2Activity.class);
                        contentIntent.putExtras(extras);
                    }

                    // Any failure on transport '4', whatever its code, routes to
                    // VkConfigurationActivity and overrides the intents chosen above.
                    if (trID == '4') {
                        Bundle extras = new Bundle();
                        extras.putString("trtoconfigure", String.valueOf(trID));
                        extras.putString("accnametoconfigure", login);
                        extras.putString("trnametoconfigure", TransportManager.getTransportName(trID));

                        contentIntent = new Intent(getInstance(), VkConfigurationActivity.class);
                        contentIntent.putExtras(extras);
                    }

                    // In this fallback, code 41 also asks ConnErrorActivity for a buy button, and
                    // 'F' accounts get the login a second time under fbLogin.
                    if (contentIntent == null && needShowInStatusBar) {
                        contentIntent = new Intent(getInstance(), ConnErrorActivity.class);

                        Bundle bundle = new Bundle();
                        bundle.putString("errtext", msg + ": " + (reason != null ? reason : ""));
                        bundle.putBoolean("reconnect", allowUserToReconnect);
                        bundle.putString("trtoconfigure", String.valueOf(trID));
                        bundle.putString("login", login);

                        if (trID == 'F') {
                            bundle.putString("fbLogin", login);
                        }

                        bundle.putBoolean("showBuyButton", (code == 41));

                        contentIntent.putExtras(bundle);
                    }

                    if (needShowInStatusBar) {
                        Informer.displayConnErrorNotification(tickerText, contentIntent, Intent.FLAG_ACTIVITY_NEW_TASK, Notification.FLAG_AUTO_CANCEL, 4370);
                    }
                    // The status-bar icon takes its push form when this account's descriptor is in
                    // push and is recomputed normally otherwise. Widgets are refreshed in every
                    // case.
                    if (getTransport() != null) {
                        final TransportDescriptor descriptor = getTransport().getDescriptor(trID, login);
                        if (descriptor != null && descriptor.getIsInPush())
                            Informer.setIconInStatusBar(true);
                        else {
                            Informer.setIconInStatusBar();
                        }

                    } else {
                        if (getTransport().getPoster() != null && getTransport().getPoster().isSessionEstablished() || !SettingsManager.isPushActive()) {
                            Informer.setIconInStatusBar();
                        } else {
                            Informer.setIconInStatusBar(true);
                        }

                    }
                    IMplusApp.getInstance().updateAllWidgets(null);
                }
            });
        }

        // Writes the beep state straight onto the descriptor and ignores a missing descriptor; the
        // callers above also check for null before calling.
        private void changeBeepAccountState(char trID, String login, byte state) {
            Logger.d("Change state tr: " + trID + " lgn: " + login + " state:" + state);

            TransportDescriptor trDesc = getTransport().getDescriptor(trID, login);
            if (trDesc != null) {
                trDesc.setBeepState(state);
            }
        }

        // Clears LICENCE_KEY and opens LicenceActivity with the error message.
        // FLAG_ACTIVITY_NEW_TASK is required because the start comes from the application context,
        // not an activity.
        @Override
        public void registrationErrorOccured(final String errMes) {
            Logger.i("Registration Error Occured :: msg = " + errMes);

            mHandler.post(new Runnable() {
                public void run() {
                    SettingsManager.setStringProperty("LICENCE_KEY", "");
                    Intent in = new Intent(getInstance(), LicenceActivity.class);
                    Bundle b = new Bundle();
                    b.putString("errMsg", errMes);
                    in.putExtras(b);
                    in.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    getInstance().startActivity(in);
                }
            });
        }

        // Marks the account's contacts offline at once on the calling thread, then refreshes
        // widgets from the main thread.
        @Override
        public void transportDisconnected(char trID, String login) {
            contactList.sendContactsToOffline(trID, login);

            mHandler.post(new Runnable() {
                public void run() {
                    IMplusApp.getInstance().updateAllWidgets(null);
                }
            });
        }

        // Refreshes widgets on every global status change; updateAllWidgets folds rapid calls into
        // one refresh.
        @Override
        public void globalStatusChanged(byte newStatus, String psm) {
            IMplusApp.getInstance().updateAllWidgets(null);
        }
    };
    /**
     * Added to Preferences in onCreate. Only keys listed in the array trigger a synchronous smiley
     * reload: "chat_text_size" does, and any other key does nothing.
     */
    private final PreferencesListener prefListener = new PreferencesListener() {
        // if one of the following settings will be changed - reload smileys images
        private final String[] keys = {"chat_text_size"};

        @Override
        public void settingsChanged(final String key) {
            if (ArrayUtils.contains(keys, key)) {
                SmileysManager.updateSmylesImagesSync();
            }
        }
    };

    /**
     * Records itself as the singleton as soon as Android constructs the Application, so from then
     * on getInstance returns this object.
     */
    public IMplusApp() {
        super();
        instance = this;
    }

    /**
     * @return singleton object of the current class.
     */
    public static IMplusApp getInstance() {
        // Double-checked creation: if no instance was recorded yet, one is constructed under the
        // class lock and its constructor stores it. Normally Android's own construction has
        // already set it.
        if (instance == null) {
            synchronized (IMplusApp.class) {
                if (instance == null) {
                    new IMplusApp();
                }
            }
        }
        return instance;
    }

    @Override
    public void onCreate() {
        // The steps below keep a fixed order. The crash handler and logger come first so later
        // failures are recorded; the device variables come before the settings adjustments that
        // read isPushApiAccessible; the managers come before the DB check; and the
        // TransportManager comes before anything that reads accounts.
        super.onCreate();

        //
        // The earliest init-procedure that must be exectued first at start ASAP
        //
        initCrashHandlers();
        Logger.initLogger(this, SettingsManager.isEnableVerboseLog());

        Logger.i("+++++++++++++++++++++++++++++++++++++++++++++++++++++++");
        Logger.d("+++ IMplusApp.onCreate();  processors: " + Runtime.getRuntime().availableProcessors() + ", currentDate: " + Utils.getCurrentDateStr());
        Logger.dumpMainLooper("Start", this);

        //
        // Initing main params of application
        //
        initMainAppVars();

        adjustSystemProperties();
        // Needs DENSITY and isPushApiAccessible from initMainAppVars, which is why it runs after
        // it.
        adjustImplusSettingsIfNeeded();

        // restore gate diff from settings
        Utils.loadGateDiffFromSettings();

        //
        // Some initialization/migration procedures after first/nth install
        //
        final String currBranch = Branch.getName();
        // An empty stored branch or an empty stored version, together with no TRANSPORT_SETTINGS
        // table, marks the first launch after install.
        String prevBranch = SettingsManager.getStringProperty("APP_BRNCH", "");
        boolean isFirstStartAfterInstall = false;

        // Init all necessary Managers
        initManagers();

        // check previous version and current installed version
        if (!StringUtils.isEmpty(prevBranch) && !StringUtils.isEmpty(prevVersion)
                || SQLUtils.existsTable("TRANSPORT_SETTINGS")) {
            // Reached when both branch and version were stored before, or when the
            // TRANSPORT_SETTINGS table exists. && binds tighter than ||, so either condition alone
            // is enough.
            ThemeUtils.init();
            AvatarManager.prepareAvatarManagerAsync();

            // try to load DB to check if it is fine
            SQLiteDatabase db = null;
            // Opening a readable DB doubles as a health check. Any exception is logged and the
            // remaining version bookkeeping is skipped, and the finally block closes whatever was
            // opened.
            try {
                db = DBManager.openReadableDB();
                SettingsManager.invertAvatars();
                SettingsManager.setCompactMode();
                if (!StringUtils.equals(currBranch, prevBranch)) {
                    Logger.i("New branch was installed: " + currBranch + ",  above previous: " + prevBranch);
                    SettingsManager.setStringProperty("APP_BRNCH", currBranch);
                }
                // On a version change the rate dialog is re-armed, with remindtime in seconds,
                // unless the cancelratedialog flag is set. installedNewVersion is set either way.
                if (!StringUtils.equals(currVersion, prevVersion)) {
                    Logger.i("New version installed above previous ver: " + prevVersion);
                    SettingsManager.setStringProperty("APP_VER", currVersion);
                    if (!SettingsManager.getBooleanProperty("cancelratedialog", false)) {
                        SettingsManager.setBooleanProperty("ratedialog", false);
                        SettingsManager.setLongProperty("remindtime", System.currentTimeMillis() / 1000);
                        SettingsManager.setLongProperty("last_app_srash_time", 0);
                    }

                    installedNewVersion = true;
                }
            } catch (Exception e) {
                Logger.e("Error while starting init DB procedure", e);
            } finally {
                DBManager.safeClose(db);
            }
        } else {
            Logger.i("First launch of application, no saved branch and/or version");
            // A first launch seeds the branch, the version, the rate-dialog state, the install
            // time in milliseconds and theme 1, and turns on compact mode for small or low-density
            // screens.
            isFirstStartAfterInstall = true;
            SettingsManager.setStringProperty("APP_BRNCH", currBranch);
            SettingsManager.setStringProperty("APP_VER", currVersion);
            SettingsManager.setBooleanProperty("ratedialog", false);
            SettingsManager.setLongProperty("remindtime", System.currentTimeMillis() / 1000);
            SettingsManager.setLongProperty("first-install-time", System.currentTimeMillis());
            SettingsManager.setIntProperty("activity_theme", 1);
            ThemeUtils.init();
            setToCompactMode();
        }

        // A stored "updateversion" newer than the running version keeps needUpdate true; once the
        // running version has caught up, the setting is cleared. Running "3.2" with stored "3.2"
        // gives false and empties the setting.
        final String newestVersion = SettingsManager.getStringProperty("updateversion", "");
        needUpdate = isImplusUpdateAvailable(currVersion, newestVersion);
        if (StringUtils.isNotEmpty(newestVersion)) {
            if (!needUpdate) {
                Logger.i("Version updated to " + currVersion);
                SettingsManager.setStringProperty("updateversion", "");
            } else {
                Logger.i("Need version update from " + currVersion + " to " + newestVersion);
            }
        }

        // Throwable is caught so that a failing push library cannot stop startup.
        if (isPushApiAccessible && SettingsManager.isPushEnabled()) {
            try {
                GCMIntentService.registerInGCMService(this);
            } catch (Throwable e) {
                Logger.e("Can't register in GCM Push service", e);
            }
        } else {
            Logger.i("GCM >> Push not active. apiAccessible: " + isPushApiAccessible + ", isPushEnabled: " + SettingsManager.isPushEnabled());
        }

        initTrackingServices();

        mBillingProcessor = new BillingHelperV3(this);

        new PurchaseStore(this);

        Injector.init(new ApplicationModule(this));


        //
        // Here we create essential things like:
        // 1) Transport Manager that should exist for every moment of application liveness duration(!)
        // 2) Contact list
        //
        Logger.d("creating TM");
        // The flag tells the TransportManager that this is the first start after install.
        transportManager = new TransportManager(isFirstStartAfterInstall);
        Logger.d("creating CList");
        contactList = new ContactList();

        // The listener is added before the connectivity receiver starts, so it receives events
        // from any connection started afterwards.
        transportManager.addNetListener(nl);
        transportManager.startConnectivityReceiver();
        MessageManager.getInstance().registerNetListener();

        // init manager that controls data connections via gate & server
        connectionToGateManager = new ConnectionToGateManager();

        // TelephonyManager-based subsystem
        telephonyManagerAssistant = new TelephonyManagerAssistant();

        //
        // Show to user version and branch installed, list accounts configured
        //
        if (!isFirstStartAfterInstall) {
            // Runs only on a restart or upgrade. An upgrade clears the like flag of every 'F'
            // account, and the configured accounts are logged in either case.
            if (installedNewVersion) {
                dropLikeForFBAccounts();
            }
            logAccountsList(transportManager.getDescriptors().elements());
        }

        determineFBAccountExistence();
        // Smiley images load synchronously on the main thread. A failure is logged and does not
        // stop startup, but the preferences listener is then not added.
        try {
            SmileysManager.updateSmylesImagesSync();
            Preferences.addPreferencesListener(prefListener);
        } catch (Throwable e) {
            Logger.e("Error while updating smileys at start-up", e);
        }

        // Auto-connect is delayed by 2 s, and it is skipped entirely when push is active or when
        // disableReconectTimerAndPush ran earlier.
        if (isNeedReconnectTimer) {
            scheduleReconnectTimer();
        }

        // Dialogs are restored on their own thread, so onCreate returns without waiting for them.
        startLoadingChats();

        // start DeviceContacts system if there is at least on Beep account defined
        if (transportManager.isBeepAccountExist()) {
            // DeviceContactsManager is registered only when an account of transport 'B' exists.
            DeviceContactsManager.getInstance().register();
        }

        // create .nomedia files in external dirs
        Utils.createNoMediaFiles();

        startScreenReceiver();

        Fabric.with(this, new Crashlytics(), new Answers());

        logAppStartingInfo();
        Logger.d("End of the IMplusApp onCreate()");
    }

    public BillingHelperV3 getBillingProcessor() {
        return mBillingProcessor;
    }

    /**
     * The first getInstance of each manager builds it, and default statuses and templates are
     * added. A failure aborts the remaining calls in this block but does not stop startup.
     */
    private void initManagers() {
        try {
            DBManager.getInstance();
            StatusManager.getInstance().addDefaultStatus();
            TemplateManager.addDefaultTemplatesEx();
            ConferenceStore.getInstance();
            DialogStore.getInstance();
            SuggestionProvider.initDataStorage();
        } catch (Exception e) {
            Logger.e("Error while init members", e);
        }
    }

    /**
     * Each line shows "+" for an enabled or "-" for a disabled account, then id, login, "(auto)"
     * when autoconn is set, and the state. For example, an enabled auto-connect account gives "
     * +B: name (auto) st: 1".
     */
    private void logAccountsList(Enumeration<TransportDescriptor> accounts) {
        Logger.i("Configured accounts:");
        if (accounts == null || !accounts.hasMoreElements()) {
            Logger.i("  no accounts configured.");
            return;
        }
        while (accounts.hasMoreElements()) {
            TransportDescriptor tr_desc = accounts.nextElement();
            final boolean autoConn = tr_desc.getBool("autoconn");
            final boolean disabled = tr_desc.isDisable();
            Logger.i("  " + (disabled ? "-" : "+") + tr_desc.getTrID() + ": " + tr_desc.getLogin() + (autoConn ? " (auto)" : "") + " st: " + tr_desc.getState());
        }
    }

    /**
     * Logging only. The purchased-items log runs only in builds where useBeep is set.
     */
    private void logAppStartingInfo() {
        Logger.i("Application (re)started: " + IMplusApp.APP_NAME);
        Logger.i("Version: " + currVersion + ",  " + buildDateStr);

        // screen sizes
        Logger.i("Screen size: " + getScreenSizeAsString() + ", DPI: " + getDPIAsString() + ",  OS ver: " + Build.VERSION.RELEASE + ", API lvl: " + Build.VERSION.SDK_INT);
        final double diagonal = getDeviceScreenSizeInInches();
        Logger.i("Is Tablet UI: " + isTabletUI() + ", device screen diagonal: " + diagonal + " inch(es)");

        ActivityManager actMgr = (ActivityManager) getInstance().getSystemService(Context.ACTIVITY_SERVICE);
        String largeMemClassStr = "";
        // getLargeMemoryClass exists only from API 11, so the call sits in a @TargetApi(11) method
        // that is reached only when isRunningHoneycomb is true.
        if (isRunningHoneycomb()) {
            largeMemClassStr = getLargeMemoryClassAPI11(actMgr);
        }
        Logger.i("Widget enabled: " + SettingsManager.isWidgetEnabled() + ",  memoryClass: " + actMgr.getMemoryClass() + largeMemClassStr);
        if (isBelowMinimalBeepVersion()) {
            Logger.i("Current version of the IM+ were reduced below Beep minimal");
        }

        try {
            // 101 is the default returned when the system setting is absent; the value is only
            // logged.
            int wifiSleepPolicy = Settings.System.getInt(getContentResolver(), Settings.System.WIFI_SLEEP_POLICY, 101);
            Logger.d("system wifi sleep policy: " + wifiSleepPolicy);
        } catch (Exception e) {
            Logger.w("Can't get system wifi policy");
        }

        Logger.v("Device imID: " + device_imei);

        if (BuildConfig.useBeep) {
            getBillingProcessor().logAllPurchasedItems(this);
        }
    }

    @TargetApi(11)
    private static String getLargeMemoryClassAPI11(ActivityManager actMgr) {
        return ",  largeMemoryClass: " + actMgr.getLargeMemoryClass();
    }

    /**
     * Runs at every start. Push is forced off below API 8, on the NOOK or Playbook builds, or when
     * the push API is unavailable. The push-timeout default is rewritten once, guarded by its own
     * flag. Empty tones all default to the system notification sound, and hidekeyboard is seeded
     * only when absent: false from API 11, true below.
     */
    private void adjustImplusSettingsIfNeeded() {
        if (android.os.Build.VERSION.SDK_INT <= 7 || isNOOKBuild || isPlaybookBuild ||
                !isPushApiAccessible) {
            SettingsManager.setPushEnabled(false);
        }
        if (SettingsManager.isPushTimeoutReduced() && !SettingsManager.isSetNewDefaultPushTimeout()) {
            // change default value
            SettingsManager.setStringProperty("push_timeout", String.valueOf(SettingsManager.PUSH_DEFAULT_TIMEOUT));
            SettingsManager.setChangedDefaultPushTimeout(true);
        }

        if (SettingsManager.isToneEmpty()) {
            Uri uri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
            SettingsManager.setStringProperty("tone", uri.toString());
            SettingsManager.setStringProperty("activechattone", uri.toString());
            SettingsManager.setStringProperty("systemnotificationstone", uri.toString());
            SettingsManager.setStringProperty("onlinenotificationstone", uri.toString());
        }
        // An unlicensed install always starts with an empty LICENCE_KEY.
        if (!SettingsManager.isLicenced()) {
            SettingsManager.setStringProperty("LICENCE_KEY", "");
        }
        if (!SettingsManager.isExistProperty("hidekeyboard")) {
            if (IMplusApp.isRunningHoneycomb()) {
                SettingsManager.setBooleanProperty("hidekeyboard", false);
            } else {
                SettingsManager.setBooleanProperty("hidekeyboard", true);
            }
        }

        setToLargeScreenMode();
    }

    /**
     * Parses the legacy string SDK field. Below API 8, HTTP keep-alive is switched off for the
     * whole process.
     */
    private static void adjustSystemProperties() {
        if (Integer.parseInt(Build.VERSION.SDK) < 8) {
            System.setProperty("http.keepAlive", "false");
        }
    }


    /**
     * Installs the default uncaught exception handler.
     */
    private void initCrashHandlers() {
        // Installed first in onCreate, so uncaught exceptions in any later step, on any thread
        // without its own handler, reach TopExceptionHandler.
        Thread.setDefaultUncaughtExceptionHandler(new TopExceptionHandler());
    }

    /**
     * Compares dot-separated versions token by token, numerically when both tokens are digits and
     * as strings otherwise. For example, "3.1" against "3.2"
     * gives true, "3.2" against "3.1" gives false, and "3.1" against "3.1.1" gives true. An empty
     * current version always counts as outdated; an empty newest version or any exception gives
     * false.
     */
    private boolean isImplusUpdateAvailable(String currentVersion, String newestVersion) {
        try {
            if (StringUtils.isEmpty(currentVersion)) {
                return true;
            }
            if (StringUtils.isNotEmpty(newestVersion)) {
                StringTokenizer stcurrent = new StringTokenizer(currentVersion, ".");
                StringTokenizer stnew = new StringTokenizer(newestVersion, ".");
                boolean stopCheck = false;
                // The loop walks the current version's tokens. When the current version has more
                // tokens than the newest, each missing token compares as "" by string order, which
                // ranks lower, so "3.1.1" against "3.1" gives false.
                while (stcurrent.hasMoreTokens()) {
                    String sold = stcurrent.nextToken();
                    String snew = "";
                    if (stnew.hasMoreElements()) {
                        snew = (String) stnew.nextToken();
                    }
                    // Once a lower token is found, stopCheck blocks all later tokens. Current
                    // "3.2.0" against newest "3.1.9" stops at "1" < "2" and never compares "9"
                    // with "0".
                    if (!snew.equals(sold) && !stopCheck) {
                        if (compareVersionToken(snew, sold) > 0) {
                            return true;
                        } else {
                            stopCheck = true;
                        }
                    }
                }
                // Extra trailing tokens in the newest version count as an update when all earlier
                // tokens were equal.
                if (stnew.hasMoreTokens() && !stopCheck) {
                    return true;

                }
            }

        } catch (Exception e) {
            Logger.w("Errors while detecting is IM+ update available", e);
        }
        return false;

    }

    /**
     * Numeric comparison uses BigInteger, so long tokens cannot overflow and "10" ranks above "9".
     * If either token is empty or has non-digits, plain String.compareTo is used instead, where
     * "10a" ranks below "9".
     */
    private static int compareVersionToken(String a, String b) {
        if (StringUtils.isNotEmpty(a) && StringUtils.isNotEmpty(b) && StringUtils.isNumeric(a) && StringUtils.isNumeric(b)) {
            return new BigInteger(a).compareTo(new BigInteger(b));
        }
        return a.compareTo(b);
    }


    /**
     * Throwable is caught for the whole block, so a failure part-way leaves later fields at their
     * defaults. In particular isDeviceATablet stays null, and isTabletUI then throws.
     */
    private void initMainAppVars() {
        try {
            Resources res = getResources();
            APP_NAME = res.getString(R.string.app_name);

            // screen size and density
            DisplayMetrics displayMetrics = res.getDisplayMetrics();
            DENSITY = displayMetrics.densityDpi;
            RESDENSITY = displayMetrics.density;
            SCREEN_WIDTH = displayMetrics.widthPixels;
            SCREEN_HEIGHT = displayMetrics.heightPixels;

            PackageManager packageManager = getPackageManager();
            // isGoogleTV is set before calculateIsTabletUi runs below, because that method reads
            // it.
            IMplusApp.isGoogleTV = packageManager != null ? packageManager.hasSystemFeature("com.google.android.tv") : false;

            try {
                IMplusApp.isPushApiAccessible = GCMIntentService.checkIsGCMServiceAvailable(this);
            } catch (Throwable e) {
                isPushApiAccessible = false;
            }

            buildDateStr = Utils.readBuildDate();

            // determine whether tablet UI should be used
            calculateIsTabletUi();

            // cache device screen size
            cacheDeviceScreenSize();

            // check current version and old one
            currVersion = Utils.getApplicationVersion();
            // prevVersion is read before onCreate overwrites APP_VER, so it still holds the
            // previously installed version.
            prevVersion = SettingsManager.getStringProperty("APP_VER", "");

            device_imei = Utils.composeIMEI();
        } catch (Throwable e) {
            Logger.e("Fatal error while initing main app variables!", e);
            APP_NAME = "+IM+";
        }
    }

    /**
     * The Flurry session and start event happen only when client stats are enabled. The event
     * carries the branch, the tablet flag, the screen size to one decimal and the DPI label.
     */
    private void initTrackingServices() {
        Logger.i("FLURRY>> Flurry SDK running v." + FlurryAgent.getAgentVersion());

        boolean stats = SettingsManager.isClientStatsEnabled();
        FlurryManager.initFlurry(stats);
        if (stats) {
            FlurryManager.startOrContinueFlurrySession(this, false);

            Map<String, String> params = new HashMap<String, String>();
            params.put("branch", getBranchModif());
            params.put("isTableUI", String.valueOf(isTabletUI()));
            params.put("screen_size_inch", getDeviceScreenSizeAsRoundedStr());
            params.put("screen_dpi", getDPIAsString());
            Logger.i("logging flurry start event: " + params);

            FlurryManager.logEvent(isGoogleTV ? "app-start-google-tv" : "app-start", params);
        }

        // AppsFlyer client registration
        if (APPS_FLYER_DEV_KEY != null) {
            Logger.d("Registering in AppsFlyer service");
            AppsFlyerLib.sendTracking(this, APPS_FLYER_DEV_KEY);
        } else {
            Logger.w("Strange, appflyer enabled, but devkey is NULL; skipping registration");
        }
    }

    /**
     * The thread first adds stored one-to-one dialogs, then group chats, then dialogs with unread
     * messages, each through DialogManager.addOrMergeDialog, with yields between phases.
     * Afterwards the widgets get forceUpdateUnreadCount and MainActivity's chat list is
     * invalidated on the main thread.
     */
    private void startLoadingChats() {
        // Restore last closed chats and all message history for them asynchronously
        new Thread(new Runnable() {
            public void run() {
                Logger.i("Start loading stored dialogs and messages...");
                loadStoredDialogs();
                Thread.yield();
                loadGroupChats();
                Thread.yield();
                loadUnreadMessagesDialogs();
                Thread.yield();

                // for tablets there should be some chat that will be restored and set active between
                // chat list and main chat view
                if (isTabletUI()) {
                    restoreLastDialog();
                }

                Logger.i("... finish loading all stored dialogs and messsages, total unread counter: " + MainActivity.getNewMessageCounter());
                // when all dialogs restored - force update unread count for all widgets
                Bundle bundle = new Bundle();
                bundle.putBoolean("forceUpdateUnreadCount", true);
                IMplusApp.getInstance().updateAllWidgets(bundle);

                mHandler.post(new Runnable() {
                    public void run() {
                        if (MainActivity.getInstance() != null) {
                            MainActivity.getInstance().invalidateChats();
                        }
                    }
                });
            }
        }, "restore-dlgs").start();
    }

    /**
     * If MainActivity exists, the last chat is selected on the main thread. Otherwise the key of
     * DialogManager.getLastDialog goes into MainActivity's bundle under "DIALOG_ID" for its later
     * start; with no last dialog, nothing is passed.
     */
    private void restoreLastDialog() {
        // find and set last selected chat for tablets
        final MainActivity mainActivity = MainActivity.getInstance();
        if (mainActivity != null) {
            // MainActivity was initialized, so we can try it to set last active chat in its MAIN thread
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    mainActivity.findAndSetLastActiveChat();
                }
            });
        } else {
            // MainActivity is not running yet, so pass the last dialog key to it for the later start
            DialogContent dlg = DialogManager.getLastDialog();
            if (dlg != null) {
                Logger.i("Restoring last dialog for tabletUI, dlgKey: " + dlg.getDialogKey());
                Bundle bundle = new Bundle();
                bundle.putString("DIALOG_ID", dlg.getDialogKey());
                MainActivity.setBundle(bundle);
            }
        }
    }

    /**
     * Walks every account and adds each dialog that holds unread messages. It runs last in
     * startLoadingChats, after the stored dialogs were added.
     */
    private void loadUnreadMessagesDialogs() {
        Enumeration<TransportDescriptor> t = transportManager.getDescriptors().elements();
        while (t.hasMoreElements()) {
            TransportDescriptor transportDescriptor = t.nextElement();
            char trID = transportDescriptor.getTrID();
            String login = transportDescriptor.getLogin();
            List<DialogContent> list = MessageManager.getInstance().getUnreadMsgDialog(trID, login);
            if (list.size() > 0) {
                Logger.i("Unread messages: account " + TransportManager.getAccountKey(trID, login) + " has: " + list.size());
                for (DialogContent dialog : list) {
                    DialogManager.addOrMergeDialog(dialog);
                    Thread.yield();
                }
            }
        }
    }

    /**
     * For each account, loads the stored dialogs and merges pairs that share an owner contact-list
     * element but have different dialog keys. It then restores the last messages of each surviving
     * dialog and adds it to DialogManager. duplicates[i] marks entries that were dropped or
     * replaced, so neither pass touches them again.
     */
    private void loadStoredDialogs() {
        Enumeration<TransportDescriptor> t = transportManager.getDescriptors().elements();
        while (t.hasMoreElements()) {
            TransportDescriptor trDesc = t.nextElement();
            if (trDesc != null) {
                char trID = trDesc.getTrID();
                String login = trDesc.getLogin();
                List<DialogContent> list = DialogStore.getDialogs(login, trID);

                boolean[] duplicates = new boolean[list.size()];
                for (int i = 0; i < list.size(); i++) {
                    duplicates[i] = false;
                }
                // The pairwise scan is quadratic in the account's stored dialogs. The outer loop
                // stops one short because the inner loop starts at i + 1.
                for (int i = 0; i < list.size() - 1; i++) {
                    if (duplicates[i])
                        continue;
                    for (int j = i + 1; j < list.size(); j++) {
                        if (duplicates[j])
                            continue;
                        DialogContent d1 = list.get(i);
                        DialogContent d2 = list.get(j);
                        if (d1.getDialogKey().equals(d2.getDialogKey())) {
                            // same dialog key, nothing to merge
                            Logger.d("Two dialogs in DB with the same dlgKey " + d1.getDialogKey());
                        } else {
                            // b1 and b2 tell whether each dialog's id equals its owner element
                            // key. When exactly one matches, the dialog whose id differs is kept
                            // and the other is merged into it. When neither matches, d1 is renamed
                            // to the owner key, both message sets move there and d2 is dropped.
                            if (StringUtils.equals(d1.getCleOwnerDialog(), d2.getCleOwnerDialog())) {
                                boolean b1 = StringUtils.equals(d1.getDialogID(), d1.getCleOwnerDialog());
                                boolean b2 = StringUtils.equals(d2.getDialogID(), d2.getCleOwnerDialog());
                                Logger.d("duplicate found. b1 = " + b1 + " b2 = " + b2);
                                Logger.d("duplicate found. d1.dlgId: " + d1.getDialogID() + " d2.dlgId: " + d2.getDialogID());
                                if (b1 && !b2) {
                                    Logger.d("transfer messages d1 -> d2, remove d1");
                                    replaceDialogInCLE(d1, d2.getDialogID());
                                    DialogStore.getInstance().transferMessages(d1, d2);
                                    DialogStore.getInstance().dropDialog(d1);
                                    duplicates[i] = true;
                                } else if (!b1 && b2) {
                                    Logger.d("transfer messages d2 -> d1, remove d2");
                                    replaceDialogInCLE(d2, d1.getDialogID());
                                    DialogStore.getInstance().transferMessages(d2, d1);
                                    DialogStore.getInstance().dropDialog(d2);
                                    duplicates[j] = true;
                                } else if (!b1 && !b2) {
                                    Logger.d("classic skype duplicate");
                                    String newDlgId = d1.getCleOwnerDialog();
                                    replaceDialogInCLE(d1, newDlgId);
                                    MessageManager.getInstance().transferMessagesToDialog(trID, login, d1.getDialogID(), newDlgId);
                                    MessageManager.getInstance().transferMessagesToDialog(trID, login, d2.getDialogID(), newDlgId);
                                    // replaceDialogIdInDB receives the old id, so it runs before
                                    // setDialogID below changes d1 in memory.
                                    DialogStore.getInstance().replaceDialogIdInDB(d1, d1.getDialogID(), newDlgId);
                                    DialogStore.getInstance().dropDialog(d2);
                                    d1.setDialogID(d1.getCleOwnerDialog());
                                    duplicates[j] = true;

                                } else {
                                    // (b1 && b2) -
                                    // имеет место наличие двух чатов с одинаковым ID
                                    // это не обрабатываемый кейс, убираем один из них
                                    replaceDialogInCLE(d2, d1.getDialogID());
                                    // In this case only the contact-list element is repointed. d2
                                    // stays in the store and is simply left out of the restore
                                    // below.
                                    duplicates[j] = true;
                                }
                            }
                        }
                    }
                }
                if (list.size() > 0) {
                    Logger.i("Stored dialogs: account " + TransportManager.getAccountKey(trID, login) + " has: " + list.size());
                    // The time spent in Thread.yield is summed only for the log line after the
                    // loop.
                    long yieldStart;
                    long yieldTime = 0;
                    for (int i = 0; i < list.size(); i++) {
                        DialogContent dlg = list.get(i);
                        if (dlg == null || duplicates[i]) {
                            continue;
                        }
                        // Each dialog's last messages are loaded before it is handed to
                        // DialogManager.
                        dlg.restoreLastMessagesFromDB();

                        DialogManager.addOrMergeDialog(dlg);
                        yieldStart = System.currentTimeMillis();
                        Thread.yield();
                        yieldTime += System.currentTimeMillis() - yieldStart;
                    }
                    Logger.i("Done restoring chat messages for " + TransportManager.getAccountKey(trID, login) + ".  Yield-time: " + yieldTime + " ms.");

                    ChatsFragment.refreshIfActive();
                }
            }
        }
    }

    /**
     * Repoints the owner element's reference from the old dialog id to newDialogId. Nothing
     * happens when the dialog has no owner key or the contact list has no such element.
     */
    private void replaceDialogInCLE(DialogContent oldDialog, String newDialogId) {
        String cle1 = oldDialog.getCleOwnerDialog();
        Logger.d("cle1 = " + cle1);
        if (cle1 != null) {
            ContactListElement user = getContactList().getElement(cle1);
            if (user == null) {
                Logger.d("user not found for cle = " + cle1);

            } else {
                user.replaceDialog(oldDialog.getDialogID(), newDialogId);
            }
        }
    }

    /**
     * Only group chats not marked hidden are restored. Each gets its last messages before being
     * added, and the chat list refreshes once for each account that had any.
     */
    private void loadGroupChats() {
        Enumeration<TransportDescriptor> t = transportManager.getDescriptors().elements();
        while (t.hasMoreElements()) {
            TransportDescriptor transportDescriptor = t.nextElement();
            if (transportDescriptor != null) {
                char trID = transportDescriptor.getTrID();
                String login = transportDescriptor.getLogin();
                List<DialogContent> dialogs = ConferenceStore.getInstance().getNotHiddenGroupChats(login, trID);
                if (dialogs.size() > 0) {
                    Logger.i("Stored groupchats: account " + TransportManager.getAccountKey(trID, login) + " has: " + dialogs.size());
                    for (DialogContent dialog : dialogs) {
                        dialog.restoreLastMessagesFromDB();
                        DialogManager.addOrMergeDialog(dialog);
                        Thread.yield();
                    }

                    ChatsFragment.refreshIfActive();
                }

            }
        }
    }

    private String getDeviceScreenSizeAsRoundedStr() {
        // For a 4.589-inch screen: × 10 gives 45.89, which rounds to 46, and / 10 gives "4.6".
        return String.valueOf(((double) Math.round(getDeviceScreenSizeInInches() * 10)) / 10);
    }

    /**
     * Called only from onCreate after a version change; clears the stored like flag of every 'F'
     * account.
     */
    private void dropLikeForFBAccounts() {
        Enumeration<TransportDescriptor> en = getTransport().getDescriptors().elements();
        while (en.hasMoreElements()) {
            TransportDescriptor desc = en.nextElement();
            if (desc.getTrID() == 'F') {
                SettingsManager.setBooleanLikeKey(desc.getTrID(), desc.getLogin(), false);
            }
        }
    }

    /**
     * Switches the global status to away when auto-away is enabled; for statuses 5, 2 and 3
     * the current status and psm are stored instead.
     */
    public static void setAutowayStatus() {

        TransportManager mainTransport = getTransport();
        if (mainTransport == null) {
            return;
        }
        // a single connected Beep account is not switched
        if ((mainTransport.isBeepAccountExist() && mainTransport.getConnectedAccounts(false).size() == 1)) return;

        // A status of 5, 2 or 3 is remembered together with its psm rather than replaced. Any
        // other status becomes 2 when auto-away is enabled, using the push auto-away text or, when
        // that text is empty, the st_away string.
        if (mainTransport.getGlobalStatus() == 5 ||
                mainTransport.getGlobalStatus() == 2 ||
                mainTransport.getGlobalStatus() == 3) {
            SettingsManager.setPrevGlobalPsm(mainTransport.getGlobalStatusPsm());
            SettingsManager.setPrevGlobalStatus(mainTransport.getGlobalStatus());
        } else if (SettingsManager.isAutoAwayEnabled()) {
            String status = SettingsManager.getPushAutoawayText();
            if (!StringUtils.isNotEmpty(status)) {
                status = getInstance().getString(R.string.st_away);
            }
            mainTransport.setGlobalStatus((byte) 2, status, false);
        }
    }

    /**
     * Reads the stored status, 1 when none was stored, and re-applies it with its stored psm only
     * when it is not 5, 2 or 3 and auto-away is enabled. A stored 2 leaves the current status
     * untouched.
     */
    public static void restorePrevGlobalStatus() {

        TransportManager mainTransport = getTransport();
        if (mainTransport == null) {
            return;
        }
        // a single connected Beep account is not switched
        if ((mainTransport.isBeepAccountExist() && mainTransport.getConnectedAccounts(false).size() == 1)) return;
        byte st = SettingsManager.getPrevGlobalStatus((byte) 1);
        if (st != 5 && st != 2 && st != 3 && SettingsManager.isAutoAwayEnabled()) {
            String psm = SettingsManager.getPrevGlobalPsm("On Android with IM+");
            mainTransport.setGlobalStatus(st, psm, false);
        }
    }

    public String getCurVersion() {
        return currVersion;
    }

    public String getPrevVersion() {
        return prevVersion;
    }

    /**
     * Throws NullPointerException until calculateIsTabletUi has run, which onCreate does through
     * initMainAppVars; anything that runs before that must not call this.
     */
    public static boolean isTabletUI() {
        if (isDeviceATablet == null) {
            throw new NullPointerException("calculateIsTabletUi should be invoked on on start of application before method isTabletUI");
        }

        return isDeviceATablet;
    }

    /**
     * The "enforced_ui_style" setting overrides detection: 1 forces phone UI, 2 forces tablet UI,
     * and any other value computes it. A 7.0-inch screen gives true on API 11 and false on API 10,
     * unless the TV feature is present.
     */
    private static void calculateIsTabletUi() {
        final int currentUIStyle = SettingsManager.getIntProperty("enforced_ui_style", 0);

        switch (currentUIStyle) {
            case 1:
                isDeviceATablet = false;
                break;
            case 2:
                isDeviceATablet = true;
                break;
            default: {
                isDeviceATablet = (getDeviceScreenSizeInInches() >= 6.0) && isRunningHoneycomb();
                isDeviceATablet = isDeviceATablet || IMplusApp.isGoogleTV ? true : false;
            }
        }
    }

    /**
     * @return size of the device screen on "inch" dimension
     */
    private static double getDeviceScreenSizeInInches() {
        // Divides the pixel counts by each axis's dpi and takes the diagonal: 1080 × 1920 px at
        // 480 dpi gives 2.25 by 4.0 in, about 4.59 in. Any error yields 0, which counts as a
        // phone.
        double result;
        try {
            final DisplayMetrics dm = getInstance().getResources().getDisplayMetrics();
            final float screenWidth = dm.widthPixels / dm.xdpi;
            final float screenHeight = dm.heightPixels / dm.ydpi;
            result = Math.sqrt(Math.pow(screenWidth, 2) + Math.pow(screenHeight, 2));
        } catch (Throwable exception) {
            Logger.e("Failed to compute screen size", exception);
            result = 0;
        }
        return result;
    }

    /**
     * Skipped when push is active. Any earlier task is cancelled first. The new task sets
     * isTaskReconnectComplete and starts auto-connect 2000 ms later on timerReconnect's thread. If
     * Timer.schedule throws because the task or the timer can no longer be used, the error is only
     * logged.
     */
    private void scheduleReconnectTimer() {
        if (!SettingsManager.isPushActive()) {
            try {
                cancelTaskReconnect("IMplusApp->scheduleReconnectTimer");

                taskReconnect = new TimerTask() {
                    @Override
                    public void run() {
                        Logger.d("Reconnect delay timer complete.");
                        isTaskReconnectComplete = true;
                        getTransport().startAutoConnect(true);
                    }
                };

                timerReconnect.schedule(taskReconnect, 2000);
                Logger.d("Reconnect delay timer scheduled.");
            } catch (Throwable e) {
                Logger.w("Error scheduling reconnect delay timer, probably it's already scheduled.");
            }
        }
    }

    /**
     * Synchronized on the class, like schedulePushTimer and cancellPushInBackground. source only
     * labels the log line.
     */
    public static synchronized void cancelTaskReconnect(String source) {
        if (taskReconnect != null) {
            taskReconnect.cancel();
            taskReconnect = null;
            Logger.i("Reconnect delay task was canceled: " + source);
        }
    }

    public boolean getIsTaskReconnectComplete() {
        return isTaskReconnectComplete;
    }

    /**
     * Replaces any pending push task. The delay comes from the "push_bg_timer" setting as a string
     * of milliseconds, 60000 when absent. A value that does not parse is caught, and then no task
     * is scheduled.
     */
    private synchronized static void schedulePushTimer() {
        if (taskPushInBackground != null) {
            taskPushInBackground.cancel();
            taskPushInBackground = null;
        }
        try {
            int delay = Integer.parseInt(SettingsManager.getStringProperty("push_bg_timer", String.valueOf(60000)));
            taskPushInBackground = new TimerTask() {
                @Override
                public void run() {
                    tryGoToPushMode();
                }
            };

            timerPushInBackground.schedule(taskPushInBackground, delay);
            Logger.d("Push in bg timer scheduled with delay " + delay);
        } catch (Throwable e) {
            Logger.w("Error scheduling push in bg timer, probably it's already scheduled.");
        }
    }

    /**
     * Runs on the timer thread. With push active, it disconnects the transports into push, stops
     * the connectivity receiver and lock service, stops the screen receiver if the app is still in
     * background, applies auto-away and stores dialog state. It then clears the pending-task field
     * under the class lock and sets autostartOnForeground, so the next foreground transition may
     * reconnect.
     */
    private static void tryGoToPushMode() {
        Logger.i("Going to Push mode...");
        if (SettingsManager.isPushActive()) {
            Logger.i("Stoping transports...");
            IMplusApp.getTransport().goToPushAndDisconnect();
            getTransport().stopConnectivityReceiver();
            Informer.setIconInStatusBar(true);
            stopLockService();
            if (Utils.isApplicationInBackground()) {
                getInstance().stopScreenReceiver();
            }
            setAutowayStatus();
            DialogManager.storeDialogsWithUnreadInfo();
            DialogManager.storeConferencesBeforeGoinToPush();
        } else if (SettingsManager.isPushEnabled()) {
            Logger.w("No push token when push enabled, Push mode is NOT possible at the moment");
        }

        synchronized (IMplusApp.class) {
            taskPushInBackground = null;
        }
        IMplusApp.autostartOnForeground = true;
    }

    /**
     * The listener is removed first so that no connection events are handled during shutdown. If
     * the exit processor throws, notifications and the lock service are cleaned up here instead.
     */
    @Override
    public void onTerminate() {
        Logger.d("+++ IMplusApp.onTerminate();");
        super.onTerminate();
        transportManager.removeNetListener(nl);

        if (MessageManager.getInstance() != null) {
            MessageManager.getInstance().unregisterNetListener();
        }

        try {
            ExitApplicationProcessor.getInstance().exit("ImplusApp->onTerminate");
        } catch (Throwable t) {
            /**
             * it will be stopped if was not before
             */
            Logger.e("Error while exiting application in onTernimate()!", t);
            Informer.cancelAll();
            stopLockService();
        }
    }

    /**
     * Uses the application context, so the service outlives any single activity until
     * stopLockService is called.
     */
    public static void startLockService() {
        final Context context = getInstance();
        Intent intent = new Intent(context, LockService.class);
        context.startService(intent);
    }

    /**
     * stopService on a service that is not running has no effect, so tryGoToPushMode and
     * onTerminate can call this without checking first.
     */
    public static void stopLockService() {
        final Context context = getInstance();
        Intent intent = new Intent(context, LockService.class);
        context.stopService(intent);
    }

    /**
     * Frees the avatar and smiley caches and SQLite's spare memory, then logs the memory state
     * with uptime, mode flags and the contact count (null when there is no contact list).
     */
    @Override
    public void onLowMemory() {
        super.onLowMemory();
        Logger.d("+++ IMplusApp.onLowMemory();");
        AvatarManager.clearAvatarCache();
        SmileysManager.clearCache();
        SQLiteDatabase.releaseMemory();

        Logger.logMemoryState(getUpTimeStr(), !SettingsManager.isCompactModeDisabled(), SettingsManager.needShowSmiles(), (getContactList() != null) ? getContactList().size() : null);
    }


    /**
     * Hands shutdown to ExitApplicationProcessor, passing a label that names the caller.
     */
    public void exit(String sourceDescription) {
        ExitApplicationProcessor.getInstance().exit(sourceDescription);
    }

    /**
     * setTheme takes effect only if called before the activity inflates its content view.
     */
    public static void checkAndSetGoogleTVTheme(Activity activity) {
        if (isGoogleTV) {
            activity.setTheme(R.style.IMplusTV);
        }
    }

    /**
     * Show default dialog with text message and button "OK"
     *
     * @param message         text message message
     * @param onClickListener listener for button OK
     */
    public void displayInfoAlert(final String message, final DialogInterface.OnClickListener onClickListener) {
        // With a live active activity, the alert is built on the main thread; otherwise the
        // message falls back to a long Toast on the application context.
        if (activeActivity != null && !activeActivity.isFinishing()) {
            mHandler.post(new Runnable() {
                public void run() {
                    try {
                        // A showing alert is discarded by removing managed dialog 25 first, so the
                        // following showDialog(25) creates a fresh dialog instead of reusing the
                        // cached one.
                        if (dialog != null && dialog.isShowing()) {
                            if (activeActivity != null && !activeActivity.isFinishing()) {
                                activeActivity.removeDialog(25);
                            }
                        }

                        dialog = new AlertDialog.Builder(activeActivity)
                                .setMessage(message)
                                .setPositiveButton(getInstance().getResources().getString(R.string.ok), getClickListener())
                                .create();

                        if (activeActivity != null && !activeActivity.isFinishing()) {
                            activeActivity.showDialog(25);
                        }
                    } catch (Exception e) {
                        Logger.e("Can't show DEFAULT_DIALOG_ID with message: " + message);
                    }

                }

                // Without a caller listener, OK removes the default dialog from whichever activity
                // is active at the time of the click.
                private DialogInterface.OnClickListener getClickListener() {
                    return (onClickListener == null) ? new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            UIUtils.removeDefaultDialog(activeActivity);
                        }
                    } : onClickListener;
                }
            });
        } else {
            mHandler.post(new Runnable() {
                public void run() {
                    Toast.makeText(getInstance(), message, Toast.LENGTH_LONG).show();
                }
            });
        }
    }

    /**
     * Builds a non-cancellable progress dialog for the history import and asks the active activity
     * to show managed dialog 26. getProgressDialog hands this dialog out, and
     * cancelDisplayInfoDBUpdate cancels it.
     */
    public void displayInfoDBUpdate() {
        if (activeActivity != null && !activeActivity.isFinishing()) {
            try {
                progressDialog = new SafeProgressDialog(activeActivity);

                progressDialog.setMessage(IMplusApp.getInstance().getString(R.string.import_message_history));
                progressDialog.setCancelable(false);

                if (!activeActivity.isFinishing()) {
                    activeActivity.showDialog(26);
                }
            } catch (Exception e) {
                Logger.w("Can't show DB update dialog message");
            }
        }
    }

    public void cancelDisplayInfoDBUpdate() {
        if (progressDialog != null) {
            UIUtils.safeDialogCancel(progressDialog);
            progressDialog = null;
        }
    }

    /**
     * Activities call this to register themselves. The field is static, so it keeps the last
     * activity set until another call replaces it.
     */
    public static void setActiveActivity(Activity value) {
        activeActivity = value;
    }

    public static Activity getActiveActivity() {
        return activeActivity;
    }

    /**
     * The app counts as below the minimum when its version code is under 590.
     */
    public static boolean isBelowMinimalBeepVersion() {
        return Utils.getApplicationCode() < 590;
    }

    /**
     * Asks the active activity's known base type for its isActive state; IMplusActivity answers
     * through a static method, the others through the instance. Unknown types, exceptions and no
     * active activity all give false.
     */
    public boolean isApplicationActive() {
        if (activeActivity != null) {
            try {
                if (activeActivity instanceof IMplusActivity) {
                    return IMplusActivity.isActive();
                } else if (activeActivity instanceof IMplusListActivity) {
                    return ((IMplusListActivity) activeActivity).isActive();
                } else if (activeActivity instanceof Preferences) {
                    return ((Preferences) activeActivity).isActive();
                } else if (activeActivity instanceof PreferencesTablet) {
                    return ((PreferencesTablet) activeActivity).isActive();
                } else if (activeActivity instanceof BaseFragmentActivity) {
                    return ((BaseFragmentActivity) activeActivity).isActive();
                } else {
                    Logger.w("method isActive() called for unsupported type of activity: " + activeActivity.getClass().getName());
                }
            } catch (Exception e) {
                Logger.w("isApplicationActive Err: ", e);
            }
        }

        return false;
    }

    public static TransportManager getTransport() {
        return transportManager;
    }

    public static ConnectionToGateManager getConnectionToGateManager() {
        return connectionToGateManager;
    }

    public static TelephonyManagerAssistant getTelephonyManagerAssistant() {
        return telephonyManagerAssistant;
    }

    public static ContactList getContactList() {
        return contactList;
    }

    public static String appBuildDate() {
        return buildDateStr;
    }

    public static boolean isSmallScreen() {
        return (androidScreenSize == Configuration.SCREENLAYOUT_SIZE_SMALL || androidScreenSize == Configuration.SCREENLAYOUT_SIZE_NORMAL);
    }

    /**
     * Returns the DB-update progress dialog when one exists. Otherwise, on API 7 and lower, it
     * builds a plain OK alert, and in all other cases it returns null.
     */
    public static Dialog getProgressDialog() {
        Dialog currentDialog = null;
        if (progressDialog != null) {
            currentDialog = progressDialog;
        } else if (Build.VERSION.SDK_INT <= 7 && activeActivity != null && activeActivity.getResources() != null) {
            AlertDialog.Builder builder = new AlertDialog.Builder(activeActivity);
            builder.setMessage(activeActivity.getResources().getString(R.string.sdk7_db_updated))
                    .setPositiveButton(activeActivity.getResources().getString(R.string.ok), null);
            currentDialog = builder.create();
        }

        return currentDialog;
    }

    /**
     * Keeps only the size bits of screenLayout, such as SCREENLAYOUT_SIZE_LARGE, which
     * isSmallScreen, getSmilesSize and getScreenSizeAsString switch on.
     */
    private static void cacheDeviceScreenSize() {
        androidScreenSize = getInstance().getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
    }

    /**
     * Relies on isTabletUI, so it throws if called before calculateIsTabletUi has run.
     */
    public static Class<?> getLaunchActivity() {
        return isTabletUI() ? TabletMainActivity.class : PhoneMainActivity.class;
    }


    /**
     * onPreExecute shows the progress view and sets fbTaskFlag on the main thread, likeApp runs on
     * the background thread, and onPostExecute hides the view and clears the flag. The result is
     * always 1.
     */
    public static class PostOnFacebookWallTask extends AsyncTask<String, Integer, Integer> {
        private View progressView;

        public PostOnFacebookWallTask(View progressView) {
            this.progressView = progressView;
        }

        @Override
        protected Integer doInBackground(String... arg0) {
            IMplusApp.likeApp();
            return 1;
        }

        @Override
        protected void onPostExecute(Integer result) {
            if (progressView != null) {
                progressView.setVisibility(View.INVISIBLE);
            }
            fbTaskFlag = false;
            super.onPostExecute(result);
        }

        @Override
        protected void onPreExecute() {
            if (progressView != null) {
                progressView.setVisibility(View.VISIBLE);
            }
            fbTaskFlag = true;
            super.onPreExecute();
        }
    }

    public static void likeApp() {
        Logger.i("Post comment to FB feed");
        FbConfActivity.postOnWall();
    }

    public boolean isHasFSBAccount() {
        return hasFSBAccount;
    }

    public void setHasFSBAccount(boolean flag) {
        hasFSBAccount = flag;
    }

    /**
     * Stops at the first account with transport id 'F'. It only ever sets the flag to true.
     */
    public void determineFBAccountExistence() {
        Enumeration<TransportDescriptor> t = transportManager.getDescriptors().elements();
        while (t.hasMoreElements()) {
            TransportDescriptor transportDescriptor = t.nextElement();
            if (transportDescriptor.getTrID() == 'F') {
                hasFSBAccount = true;
                break;
            }
        }
    }

    public static boolean isNotForShowRateAndLike() {
        return BuildConfig.hideRateAndLike;
    }

    /**
     * Small screens always get compact mode, and normal screens get it only at 160 dpi or less.
     * Other cases leave the setting as it is.
     */
    public void setToCompactMode() {
        int mode = getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
        // for small screens compact mode is used by default
        if (mode == Configuration.SCREENLAYOUT_SIZE_SMALL) {
            SettingsManager.setBooleanProperty("compactmode", true);
        } else if (mode == Configuration.SCREENLAYOUT_SIZE_NORMAL && DENSITY <= 160) {
            SettingsManager.setBooleanProperty("compactmode", true);
        }
    }

    /**
     * Returns Branch.getName() unchanged and logs it.
     */
    public static String getBranchModif() {
        String trueBranch = Branch.getName();

        Logger.i("App branch: " + trueBranch);

        return trueBranch;
    }

    /**
     * Each flag is written only when absent, so a stored user value survives restarts. largescreen
     * is set for normal screens above 160 dpi and for large and xlarge screens; xlargescreen only
     * for xlarge. SettingsManager then reads the screen size again.
     */
    private void setToLargeScreenMode() {
        if (!SettingsManager.isExistProperty("largescreen")) {
            int mode = getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;

            if (mode == Configuration.SCREENLAYOUT_SIZE_NORMAL) {
                if (DENSITY > 160) {
                    SettingsManager.setBooleanProperty("largescreen", true);
                }
            } else if (mode == Configuration.SCREENLAYOUT_SIZE_LARGE || mode == Configuration.SCREENLAYOUT_SIZE_XLARGE) {
                SettingsManager.setBooleanProperty("largescreen", true);
            }
        }

        if (!SettingsManager.isExistProperty("xlargescreen")) {
            int mode = getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
            if (mode == Configuration.SCREENLAYOUT_SIZE_XLARGE) {
                SettingsManager.setBooleanProperty("xlargescreen", true);
            }
        }

        SettingsManager.readScreenSize();
    }

    public static boolean isRunningHoneycomb() {
        return Build.VERSION.SDK_INT >= 11;
    }

    public static boolean isRunningIceCreamSandwich() {
        return Build.VERSION.SDK_INT >= 14;
    }

    public static boolean isRunningJellyBean() {
        return Build.VERSION.SDK_INT >= 16;
    }

    public boolean isExistUpdate() {
        return needUpdate;
    }

    public void needUpdate() {
        needUpdate = true;
    }

    public static boolean isFbTaskFlag() {
        return fbTaskFlag;
    }

    /**
     * Gives 0 while no TransportManager exists yet.
     */
    public static int getTotalAccountsCount() {
        final Hashtable<String, TransportDescriptor> accounts = (transportManager != null) ? transportManager.getDescriptors() : null;
        return accounts != null ? accounts.size() : 0;
    }

    /**
     * Counts the accounts whose descriptor state is exactly 1, and gives 0 without a
     * TransportManager.
     */
    public static int getConnectedAccountsCount() {
        final Hashtable<String, TransportDescriptor> accounts = (transportManager != null) ? transportManager.getDescriptors() : null;
        if (accounts != null) {
            int i = 0;
            for (final Enumeration<TransportDescriptor> t = accounts.elements(); t.hasMoreElements(); ) {
                TransportDescriptor tr_d = t.nextElement();
                if (tr_d.getState() == 1) {
                    i++;
                }
            }
            return i;
        } else {
            return 0;
        }
    }

    /**
     * Gives 0 while DialogManager has no dialog table.
     */
    public static int getOpenedChatsCount() {
        return DialogManager.getDialogs() == null ? 0 : DialogManager.getOpenedDialogsCount();
    }

    /**
     * Counts the loaded dialogs that are flagged as conferences.
     */
    public static int getOpenedGroupChatsCount() {
        if (DialogManager.getDialogs() == null) {
            return 0;
        } else {
            int size = 0;
            for (Enumeration<DialogContent> it = DialogManager.getDialogs().elements(); it.hasMoreElements(); ) {
                DialogContent content = it.nextElement();
                if (content.isConference()) {
                    size++;
                }
            }
            return size;
        }
    }

    /**
     * @return text representation of current device screen orientation.
     */
    public static String getCurrentOrientationStr() {
        // Undefined and any other orientation values fall back to "portrait".
        final int orient = getInstance().getResources().getConfiguration().orientation;
        String str;
        if (orient == Configuration.ORIENTATION_LANDSCAPE) {
            str = "landscape";
        } else if (orient == Configuration.ORIENTATION_SQUARE) {
            str = "square";
        } else {
            str = "portrait";
        }
        return str;
    }

    /**
     * @return uptime of the application as a short string in seconds, minutes, hours or days
     */
    public static String getUpTimeStr() {
        // The long division truncates to tenths before Math.round sees the value. For example,
        // 5400 s gives 10 × 5400 / 3600 = 15, hence "1.5 h", and 200000 s gives 23, hence "2.3
        // days".
        String s;
        final long deltaSec = (System.currentTimeMillis() - upTime) / 1000;
        if (deltaSec < 60) {
            s = deltaSec + " s";
        } else if (deltaSec < 60 * 60) {
            s = (deltaSec / 60) + " m";
        } else if (deltaSec < 24 * 60 * 60) {
            double hours = (10 * deltaSec / 3600);
            hours = Math.round(hours) / 10.0;
            s = hours + " h";
        } else {
            double days = (10 * deltaSec / 86400);
            days = Math.round(days) / 10.0;
            s = days + " days";
        }
        return s;
    }

    /**
     * Smiley size by screen class: 50 for large, 35 for small and normal, 40 for xlarge and
     * undefined.
     */
    public static int getSmilesSize() {
        int i;
        switch (androidScreenSize) {
            case Configuration.SCREENLAYOUT_SIZE_LARGE:
                i = 50;
                break;
            case Configuration.SCREENLAYOUT_SIZE_SMALL:
            case Configuration.SCREENLAYOUT_SIZE_NORMAL:
                i = 35;
                break;
            default:
                i = 40;
                break;
        }
        return i;
    }

    public static String getScreenSizeAsString() {
        String s;
        switch (androidScreenSize) {
            case Configuration.SCREENLAYOUT_SIZE_LARGE:
                s = "large_screen";
                break;
            case Configuration.SCREENLAYOUT_SIZE_NORMAL:
                s = "normal_screen";
                break;
            case Configuration.SCREENLAYOUT_SIZE_SMALL:
                s = "small_screen";
                break;
            case Configuration.SCREENLAYOUT_SIZE_XLARGE:
                s = "xlarge_screen";
                break;
            default:
                s = "unknown";
                break;
        }
        return s;
    }

    /**
     * DENSITY is compared to the DisplayMetrics constants 120, 160, 240 and 320. Any other value,
     * such as 480, returns "unknown dpi: 480.0".
     */
    public static String getDPIAsString() {
        return DENSITY == DisplayMetrics.DENSITY_LOW ? "ldpi" : DENSITY == DisplayMetrics.DENSITY_MEDIUM ? "mdpi" : DENSITY == DisplayMetrics.DENSITY_HIGH ? "hdpi" : DENSITY == DisplayMetrics.DENSITY_XHIGH ? "xhdpi" : ("unknown dpi: " + DENSITY);
    }

    /**
     * Each call cancels the pending update and schedules a new one 100 ms later, so a burst of
     * calls produces one refresh carrying only the last call's bundle. The method returns at once
     * when widgets are disabled in settings.
     */
    public synchronized void updateAllWidgets(final Bundle bundles) {
        if (!SettingsManager.isWidgetEnabled()) {
            return;
        }

        try {
            if (taskUpdateWidget != null) {
                taskUpdateWidget.cancel();
                taskUpdateWidget = null;
            }

            taskUpdateWidget = new TimerTask() {
                @Override
                public void run() {
                    try {
                        Context context = IMplusApp.getInstance();
                        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
                        List<AppWidgetProviderInfo> installedProviders = appWidgetManager.getInstalledProviders();
                        for (int i = 0; i < installedProviders.size(); i++) {
                            AppWidgetProviderInfo appWidgetProviderInfo = installedProviders.get(i);
                            // Only providers from this app's own package are updated, each through
                            // a new StatusWidgetProvider given that provider's widget ids.
                            if (appWidgetProviderInfo != null && StringUtils.equals(appWidgetProviderInfo.provider.getPackageName(), context.getPackageName())) {
                                int[] widgetIds = appWidgetManager.getAppWidgetIds(appWidgetProviderInfo.provider);
                                new StatusWidgetProvider().onUpdate(context, appWidgetManager, widgetIds, bundles);
                            }
                        }
                    } catch (Throwable throwable) {
                        Logger.e("Error while update all widgets", throwable);
                    }
                    Logger.d("Task Update-Widget completed");
                }
            };
            timerUpdateWidget.schedule(taskUpdateWidget, 100);
        } catch (Throwable throwable) {
            Logger.w("Error scheduling Update Widget", throwable);
        }
    }

    /**
     * Shown at most 5 times in all: the counter lives in settings and grows by one each time the
     * toast is posted. It needs an initialized main UI and at least one account, and the text
     * depends on whether push is enabled.
     */
    private static void tryShowBackgroungAdvise() {
        // the advice is shown only when the main UI was initialized
        if (MainActivity.isUIinit) {
            int advCount = SettingsManager.getAdviceToastTurnPushInBGShownCnt();
            Logger.d("BG advice toast, advCount = " + advCount);
            TransportManager transportManager = getTransport();
            if ((transportManager.getDescriptors().size() > 0) && (advCount < 5)) {
                mHandler.post(new Runnable() {
                    public void run() {
                        String adviceText;
                        if (SettingsManager.isPushEnabled()) {
                            adviceText = IMplusApp.getInstance().getString(R.string.notification_autopush_in_background);
                        } else {
                            adviceText = IMplusApp.getInstance().getString(R.string.advise_enable_push_in_background);
                        }
                        Logger.d("Showing BG advice Toast: " + adviceText);

                        try {
                            Toast.makeText(IMplusApp.getInstance(), adviceText, Toast.LENGTH_LONG).show();
                        } catch (Throwable e) {
                            Logger.w("Error while try to show Toast at IMplusApp -> onAppToBackground()");
                        }
                        SettingsManager.setAdviceToastTurnPushInBGShownCnt(advCount + 1);
                    }
                });
            }
        }
    }

    /**
     * TimerTask.cancel returns true only when the task was scheduled and had not yet run, so false
     * means there was no pending task.
     */
    public synchronized static boolean cancellPushInBackground() {
        boolean cancel = false;
        if (taskPushInBackground != null) {
            cancel = taskPushInBackground.cancel();
            taskPushInBackground = null;
            Logger.d("Cancel Push in BG task " + cancel);
        }
        return cancel;
    }

    /**
     * While this is false, onAppToForeground only cancels the push task and does not reconnect;
     * tryGoToPushMode and unblockAutostartOnForeground set it back to true.
     */
    public static void blockAutostartOnForeground() {
        autostartOnForeground = false;
    }

    public static void unblockAutostartOnForeground() {
        autostartOnForeground = true;
    }

    /**
     * Ignores repeated calls while already in background. It stamps the master-password time when
     * that option is on and ends OTR sessions. Unless the app is exiting or intentCall is set, it
     * may show the advice toast and schedules the push switch when any account is connected or
     * connecting.
     */
    public static void onAppToBackground() {
        if (!isAppInForeground()) {
            // skipping duplicate notifications
            Logger.d("onAppToBackground() called while we are already in BG, ignoring");
            return;
        }

        setAppInForeground(false);

        // start counting the time of master password signature
        if (SettingsManager.getBooleanProperty("use_master_password", false)) {
            SettingsManager.masterPasswordBackgroundTimestamp = new Date();
        }

        // close opened OTR session when app is inactive
        DialogManager.finishAllOTRSessions();

        if (!ExitApplicationProcessor.getInstance().isExitState() && !IMplusApp.intentCall) {
            Logger.d("Application onBackground");
            IMplusApp.intentCall = false;

            tryShowBackgroungAdvise();
            if (getTransport().hasConnectedOrInProgress()) {
                schedulePushTimer();
            }
        }
    }

    /**
     * Ignores repeated calls while already in foreground. If the exit processor reports the exit
     * state and shows its progress, nothing else happens. Otherwise, when autostart is allowed,
     * the push task is cancelled; if no session is established, connections restart (only with
     * push active) and the screen receiver is registered again. intentCall is cleared at the end.
     */
    public static void onAppToForeground() {
        if (isAppInForeground()) {
            Logger.d("onAppToForeground() called while we are already in foreground, ignoring");
            return;
        }

        setAppInForeground(true);
        if (!ExitApplicationProcessor.getInstance().checkExitStateAndShowProgress()) {
            Logger.d("Application onForeground");
            if (!ExitApplicationProcessor.getInstance().isExitState() && !IMplusApp.intentCall && autostartOnForeground) {
                Logger.d("Check transport state and cancel push task");
                IMplusApp.cancellPushInBackground();
                if (getTransport() == null || getTransport().getPoster() == null || !getTransport().getPoster().isSessionEstablished()) {
                    Logger.d("Going to Push was canceled, poster is null or session is not established");
                    // restore connection if it was lost when app was inactive
                    if (SettingsManager.isPushActive()) {
                        Logger.d("Start receiver and auto connect");
                        getTransport().startConnectivityReceiver();
                        getTransport().setStartedByPush(false);
                        getTransport().startAutoConnect();
                        restorePrevGlobalStatus();
                    }
                    getInstance().startScreenReceiver();
                }
            } else {
                cancellPushInBackground();
            }
            IMplusApp.intentCall = false;
        }
    }

    public static boolean isAppInForeground() {
        return isAppInForeground;
    }

    public static void setAppInForeground(boolean isAppInForeground) {
        IMplusApp.isAppInForeground = isAppInForeground;
    }

    /**
     * Registers only once, with a single ScreenReceiver for both screen-on and screen-off.
     */
    private void startScreenReceiver() {
        if (mScreenReceiver == null) {
            final IntentFilter filter = new IntentFilter(Intent.ACTION_SCREEN_ON);
            filter.addAction(Intent.ACTION_SCREEN_OFF);
            mScreenReceiver = new ScreenReceiver();
            registerReceiver(mScreenReceiver, filter);
        }
    }

    /**
     * Unregistering a receiver that is not registered throws IllegalArgumentException; that is
     * caught here, and the field then stays set.
     */
    public void stopScreenReceiver() {
        if (mScreenReceiver != null) {
            try {
                getInstance().unregisterReceiver(mScreenReceiver);
                mScreenReceiver = null;
            } catch (Exception e) {
                Logger.d("receiver is not registered. Not error", e);
            }
        }
    }

    public static DBMigrationHelper getMigrationHelper() {
        return DBMigrationHelper.getInstance();
    }

    /**
     * Marked for API 8, the level at which Context.getExternalFilesDir appeared.
     */
    @TargetApi(8)
    public File getExternalFilesDirAPI8(String type) {
        return super.getExternalFilesDir(type);
    }

    /**
     * Clearing isNeedReconnectTimer matters only before onCreate reads it. After startup, this
     * method only cancels the pending push switch.
     */
    public void disableReconectTimerAndPush() {
        isNeedReconnectTimer = false;
        // stop the pending switch to push mode
        cancellPushInBackground();
    }
}
