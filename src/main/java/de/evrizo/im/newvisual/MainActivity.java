/*
 * Acts as the hub activity of the messaging client. onCreate and onNewIntent turn the launching
 * intent into actions: text shared from other apps, an open_tab extra, push messages read on
 * background threads, and a data string naming a service and a user to chat with. They then pick a
 * tab through setTab, which is empty here and is filled in by subclasses. A NetListener and a
 * connection-to-gate listener, added in onCreate and removed in onDestroy, drive the connection
 * banner through the transport's last-change value and updateConnectingMessage. Most state is
 * static and shared between instances: the current instance, a shared Bundle carrying DIALOG_ID
 * and status parameters, one-time startup flags, a forced tab and the unread counters.
 */
package de.evrizo.im.newvisual;

import android.annotation.TargetApi;
import android.app.ActionBar;
import android.app.Activity;
import android.app.Dialog;
import android.app.SearchManager;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AlertDialog;
import android.view.ContextMenu;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TabWidget;
import android.widget.TextView;
import android.widget.Toast;

import com.tapjoy.TapjoyConnect;

import de.evrizo.common.GCMIntentService;
import de.evrizo.im.base.ExitApplicationProcessor;
import de.evrizo.im.base.IMplusApp;
import de.evrizo.im.base.LockService;
import de.evrizo.im.model.ContactListElement;
import de.evrizo.im.model.Message;
import de.evrizo.im.net.ConnectivityReceiver;
import de.evrizo.im.net.IConnectionToGate;
import de.evrizo.im.net.NetListener;
import de.evrizo.im.net.TransportDescriptor;
import de.evrizo.im.net.TransportManager;
import de.evrizo.im.newvisual.ads.AdsBaseFragmentActivity;
import de.evrizo.im.newvisual.components.SafeAlertDialog;
import de.evrizo.im.newvisual.components.SafeDialog;
import de.evrizo.im.newvisual.iap.IAPShopActivity;
import de.evrizo.im.newvisual.model.AccountRow;
import de.evrizo.im.newvisual.model.DialogContent;
import de.evrizo.im.newvisual.model.SimpleIconifiedTextView;
import de.evrizo.im.newvisual.model.StatusAdapter;
import de.evrizo.im.util.ImportUtils;
import de.evrizo.im.util.Informer;
import de.evrizo.im.util.LogCollector;
import de.evrizo.im.util.Logger;
import de.evrizo.im.util.ThemeUtils;
import de.evrizo.im.util.UIUtils;
import de.evrizo.im.util.Utils;
import de.evrizo.im.util.avatars.AvatarManager;
import de.evrizo.im.util.managers.ContactListStore;
import de.evrizo.im.util.managers.DialogManager;
import de.evrizo.im.util.managers.FlurryManager;
import de.evrizo.im.util.managers.KeyboardManager;
import de.evrizo.im.util.managers.MessageManager;
import de.evrizo.im.util.managers.RateDialogManager;
import de.evrizo.im.util.managers.ResourceManager;
import de.evrizo.im.util.managers.SettingsManager;
import de.evrizo.im.util.managers.StatusManager;
import de.evrizo.im.util.managers.StoredStatus;
import de.evrizo.im.visual.adapters.AccountsAdapter;
import de.evrizo.implusfull.R;
import de.evrizo.inappbilling.items.ProductsCode;

import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

import org.apache.commons.lang.StringUtils;

/**
 * Because most fields are static, they outlive a single activity object: a recreated MainActivity
 * sees the flags left by the previous one, which is how one-time startup work (auto-connect,
 * what's-new, push reading, the first tab choice) is limited to the first onCreate of the process.
 */
public class MainActivity extends AdsBaseFragmentActivity {

    /**
     * Assigned in onCreate before the intent is parsed; listeners, posted runnables and static
     * helpers reach the activity through getInstance() rather than holding their own reference.
     */
    private static MainActivity instance;
    /**
     * Shared bundle behind getBundle/setBundle. Keys seen in this class: DIALOG_ID for the chat to
     * show, active_left_fragment written on tablet pause, and use_status_parameters,
     * status_parameter and psm_parameter consumed by the connect-all dialog.
     */
    private static Bundle mainActivityBundle;

    /**
     * trs and ids hold the transport id and the URL-decoded user id parsed from the launch data
     * string; showNoAccountDialog, the account picker and onActivityResult for request 1 read them
     * later, after the user has answered a dialog.
     */
    private char trs;
    private String ids;
    /**
     * Created in onCreate, used by updateConnectingMessage to schedule MessageTask, and cancelled
     * in onDestroy; isDestroyed keeps work from being scheduled on it after that.
     */
    private Timer timer;
    /**
     * Read by setBestTab, which reopens it when tabInited is set, and by transportConnected, which
     * leaves the accounts tab for contacts.
     */
    protected static String activeTab;
    protected boolean tabInited;
    /**
     * Tab view holding the tab_counter badge on phone layouts; while it is null on a phone,
     * updateCounterView does nothing.
     */
    protected View chatsTab;
    private SimpleIconifiedTextView title;
    /**
     * True until the end of the first onCreate that is not in exit state; parseSendAction and
     * whatsNewSetup read it during that onCreate, so clearing it must stay the last step there.
     */
    private static boolean isUIfirstStart = true;
    /**
     * Cleared by whichever of parseExtrasActions or checkIfFirstTimeFromPush handles push data
     * first, so the stored push messages are read and replayed once per process.
     */
    private static boolean firstTimeFromPush = true;
    /**
     * Found in onResume; stays null on the phone layout, which makes the tablet banner methods
     * skip all work.
     */
    private LinearLayout connectionMessageTablet = null;

    /**
     * Made visible when a connection banner is shown and hidden by hideConnectingMessages; nothing
     * sets it in this class, so while null both calls are skipped.
     */
    private MenuItem menuConnectionLostItem = null;
    private static LayoutInflater inflater;
    private boolean isStartAppWithParams;
    /**
     * Loaded once per process in onCreate and reused by every instance; the icon drawable differs
     * between tablet and phone layouts.
     */
    private static Animation animation;
    private static Drawable animationImage;

    /**
     * Set by updateOpenChatGraphicsOnLeftFragment and reported by isChatOpened, so other code can
     * ask whether a chat is open without holding the activity.
     */
    private static boolean mChatOpenedFlag;

    /**
     * Set together through setForcedTab; onCreate applies the pair before any extras, and onResume
     * applies and then clears forcedTab, so a forced tab is shown once.
     */
    private static Bundle forcedSetTabBundle;
    private static String forcedTab;

    /**
     * Set when onChatClosed runs while the activity is not active; onResume then repeats
     * onChatClosed(null) and clears it.
     */
    private boolean closeChatOnResume;

    public static boolean isUIinit;

    /**
     * True from onSaveInstanceState until the next onCreate, onResume, onNewIntent or
     * transportConnected; clickHandler refuses to commit fragment transactions while it is set,
     * because committing after state is saved makes the support FragmentManager throw
     * IllegalStateException.
     */
    private static boolean isOnSaveInstanceState = false;

    /**
     * When either of these is true, onResume skips the Wi-Fi sleep policy dialog so it does not
     * pile onto the what's-new or welcome screen.
     */
    protected static boolean isWhatsNewShown = false;
    private static boolean isWelcomeShown = false;

    /**
     * Both counters are read and written only inside the synchronized static methods below;
     * volatile also lets unsynchronized reads see current values.
     */
    private static volatile int newMessageCounter = 0;
    private static volatile int unreadChatCounter = 0;

    /**
     * setBestTab acts only while this is true, and onCreate clears it just before
     * switch2TabOnStart, so after the first onCreate setBestTab does nothing.
     */
    private static boolean isFirstStart = true;
    /**
     * transportConnected checks and sets this under a lock, so only the first connection reported
     * in the process switches the tab.
     */
    private static boolean firstTransportConnected = false;
    private static boolean isFirstImportDialogShown = false;

    /**
     * Set in onPause and cleared in onResume and onDestroy. A phone onCreate that finds it set
     * finishes the old instance, so a paused MainActivity is replaced by the new one rather than
     * kept.
     */
    public static boolean finishIfNeeded = false;

    public MainActivity() {
        super("MainActivity");
    }

    /**
     * Sends each touch on the layout to the gesture detector. An exception from the detector is
     * logged and the touch reported as unhandled (false), which lets the view's own handling go
     * on. Every layout except NonExpandableGridView is also registered for the fragment's context
     * menu.
     */
    public void addTabGestureListener(Fragment f, View layout, GestureDetector gestureDetector) {
        layout.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                boolean result = false;
                // A null detector or event leaves result false, again leaving the touch to the
                // view.
                if (gestureDetector != null && event != null) {
                    try {
                        result = gestureDetector.onTouchEvent(event);
                    } catch (Throwable e) {
                        Logger.w("MainActivity gestureDetector.onTouch() error, ignoring it: " + e);
                    }
                }
                return result;
            }
        });
        if (!(layout instanceof NonExpandableGridView)) {
            f.registerForContextMenu(layout);
        }
    }

    /**
     * Empty in this class; any effect comes from an overriding subclass.
     */
    public void invalidateChats() {
    }

    /**
     * On tablets the contacts_fragment container holds either ContactsFragment or ChatsFragment,
     * as swapped by clickHandler; on phones this returns null, so every instanceof check on the
     * result fails there.
     */
    public Fragment getActiveFragment() {
        Fragment result = null;
        if (IMplusApp.isTabletUI()) {
            result = getSupportFragmentManager().findFragmentById(R.id.contacts_fragment);
        }
        return result;
    }

    /**
     * Handles intents delivered to a running instance. parseSendAction must run before
     * parseExtrasActions because setShareDataAndInformUser writes open_tab and DIALOG_ID into the
     * same extras bundle that parseExtrasActions then reads; the data string is handled last.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        Logger.d("+ " + this.getClass().getSimpleName() + ".onNewIntent();");
        super.onNewIntent(intent);
        // Cleared first so that the tab switches triggered below may commit fragment transactions
        // again.
        isOnSaveInstanceState = false;
        Bundle bundle = intent.getExtras();
        parseSendAction(bundle);
        parseExtrasActions(bundle);

        tryToOpenDialogWithUser(intent.getDataString());
    }

    /**
     * Empty string when nothing was shared; reset on every parseSendAction call, read through
     * getSharedData and cleared through clearSharedData.
     */
    private String shareData = "";

    /**
     * Parses text shared to the app through a send intent.
     *
     * @param extras
     */
    private boolean parseSendAction(Bundle extras) {
        // Returns true when shared text or subject was found and a transport manager exists, even
        // if only a prompt was shown; onCreate then skips its default tab choice. Example:
        // EXTRA_TEXT present but null and EXTRA_SUBJECT "Hi" gives shareData "Hi"; EXTRA_TEXT
        // absent leaves shareData "" and returns false.
        boolean isHandleActionSend = false;
        shareData = "";
        if (extras != null) {
            Set<String> keys = extras.keySet();
            if (keys != null && extras.containsKey(Intent.EXTRA_TEXT)) {
                this.shareData = (String) extras.getString(Intent.EXTRA_TEXT);
                // fall back to the subject when no text was sent
                if (this.shareData == null) {
                    Logger.d("Founded shareData TEXT is NULL");
                    if (extras.containsKey(Intent.EXTRA_SUBJECT)) {
                        this.shareData = (String) extras.getString(Intent.EXTRA_SUBJECT);
                        FlurryManager.logEvent("shared-data-whithout-text");
                    }
                }
                if (this.shareData == null) {
                    this.shareData = "";
                    Logger.d("Founded shareData is empty");
                } else {
                    Logger.d("Founded shareData: " + this.shareData);
                    TransportManager tRM = IMplusApp.getTransport();
                    if (tRM != null) {
                        // With no accounts at all, the user is sent to the transports grid with a
                        // toast, and the shared text stays in shareData for later use.
                        if (!tRM.hasConfiguredAccounts()) {
                            TransportsGridActivity.show(MainActivity.getInstance());
                            Toast toast = Toast.makeText(getApplicationContext(), getString(de.evrizo.R.string.share_text_no_created_accounts_alert), Toast.LENGTH_LONG);
                            toast.show();
                        } else if (isUIfirstStart) {
                            if (!tRM.hasAnyTransportsWithAutoconnect()) {
                                if (tRM.enabledAccounts(true) > 0) {
                                    // if accounts available to enabled show message to user
                                    showNeedConnectAccountToShare();
                                } else {
                                    showNeedEnableAndConnectAccountToShare();
                                }
                            } else {
                                setShareDataAndInformUser(extras);
                            }
                        } else {
                            if (!tRM.hasConnectedOrInProgress()) {
                                if (tRM.enabledAccounts(true) > 0) {
                                    // if accounts available to enabled show message to user
                                    showNeedConnectAccountToShare();
                                } else {
                                    showNeedEnableAndConnectAccountToShare();
                                }
                            } else {
                                setShareDataAndInformUser(extras);
                            }
                        }
                        // Reached for every non-null share once a transport manager exists,
                        // whatever branch above ran.
                        isHandleActionSend = true;
                    }
                }
            }
        }
        return isHandleActionSend;
    }

    /**
     * Routes the share by writing open_tab into the caller's extras. If the shared bundle names a
     * chat in DIALOG_ID, that chat is opened; otherwise the contacts tab is chosen and a toast
     * tells the user to pick a contact.
     */
    private void setShareDataAndInformUser(Bundle extras) {
        Logger.d("setShareDataAndInformUser()");
        Bundle bundle = getBundle();
        if (bundle != null && bundle.containsKey("DIALOG_ID")) {
            // if user select chat fragment for share
            String dlgKey = bundle.getString("DIALOG_ID");
            Logger.d("Found dlgKey in share data: " + dlgKey);
            // Writing into extras, not the shared bundle, is what lets parseExtrasActions act on
            // it next.
            extras.putString("open_tab", "chat");
            extras.putString("DIALOG_ID", dlgKey);
        } else {
            //if user select than show contacts fragments
            extras.putString("open_tab", "contacts");
            Informer.buildToast(getString(de.evrizo.R.string.share_popup_title), getString(de.evrizo.R.string.share_popup_summary), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Sends the user to the accounts tab through setTab, which subclasses implement.
     */
    private void showNeedEnableAndConnectAccountToShare() {
        Logger.d("showNeedEnableAndConnectAccountToShare");

        setTab("accounts", null);
        Informer.buildToast(getString(de.evrizo.R.string.share_popup_title), getString(de.evrizo.R.string.share_enable_accounts), Toast.LENGTH_LONG).show();
    }

    private void showNeedConnectAccountToShare() {
        Logger.d("showNeedConnectAccountToShare()");

        // Uses the three-button alert layout with the third button hidden; Yes leads to the
        // connect-all dialog, No only closes this one.
        LinearLayout dlgRoot = (LinearLayout) ThemeUtils.getInflater(MainActivity.this).inflate(R.layout.ver4_dialog_with_3buttons_alert, null);

        String mess = getString(de.evrizo.R.string.need_connect_accounts);
        final SafeDialog showConnectAccountDlg = new SafeDialog(MainActivity.this, ThemeUtils.getDialogStyle(), mess);
        showConnectAccountDlg.requestWindowFeature(Window.FEATURE_NO_TITLE);

        TextView textMess = (TextView) dlgRoot.findViewById(R.id.alerttext);
        textMess.setText(mess);

        Button okBut = (Button) dlgRoot.findViewById(R.id.button1);
        okBut.setText(de.evrizo.R.string.yes);
        okBut.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Managed dialog 15 is built by createConnectAllDialog. Unless
                // showConnectAllDialog stored status parameters in the shared bundle, Yes there
                // only connects all accounts.
                AccountsFragment.reInvalide = true;
                FlurryManager.logEvent("connect-acc");
                if (!isFinishing()) {
                    showDialog(15);
                }
                UIUtils.safeDialogCancel(showConnectAccountDlg);
            }
        });

        Button cancelBut = (Button) dlgRoot.findViewById(R.id.button2);
        cancelBut.setText(de.evrizo.R.string.no);
        cancelBut.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                UIUtils.safeDialogCancel(showConnectAccountDlg);
            }
        });
        dlgRoot.findViewById(R.id.button3).setVisibility(View.GONE);

        showConnectAccountDlg.setContentView(dlgRoot);
        // Skipped on a finishing activity, because showing a dialog on a window that is going away
        // fails.
        if (!isFinishing()) {
            showConnectAccountDlg.show();
        }
    }

    /**
     * Parse extras from Intent. Search actions like open contact, open dialog or go to special tab
     *
     * @param extras Bundle with data for actions
     * @return true is any action was
     */
    private boolean parseExtrasActions(Bundle extras) {
        // Returns true only when open_tab is present. best_tab chooses through setBestTab; chat
        // opens DIALOG_ID when that dialog is known, or falls back to CLE_ID's contact, or shows
        // the chats list if no DIALOG_ID was given; any other value goes straight to setTab. With
        // null extras, the chat screen is reopened over the chats list when it was the active
        // activity, else the best tab is chosen.
        boolean result = false;
        if (extras != null) {
            String openTabe = extras.getString("open_tab");
            boolean autostart = extras.getBoolean("autostart");
            if (openTabe != null) {
                // Once per process, a push launch replays on a background thread the messages
                // stored in the database, each as non-last, then the intent's own data as the last
                // one. Only the last triggers the unknown-account alert and the saving of all
                // dialogs. The database and push data are cleared only after replay.
                if (extras.containsKey("pushIntent") && MainActivity.firstTimeFromPush) {
                    MainActivity.firstTimeFromPush = false;
                    new Thread("parse-extras-actions") {
                        @Override
                        public void run() {
                            Collection<ContentValues> msgs = MessageManager.readPushMessagesFromDB();
                            if (msgs != null) {
                                Logger.d("Found unread push messages in parseNotificationActions(), cnt: " + msgs.size());
                                for (Iterator<ContentValues> iterator = msgs.iterator(); iterator.hasNext(); ) {
                                    ContentValues contentValues = iterator.next();
                                    createPushIntent(contentValues, false);
                                }
                            }
                            // The data extra may be absent; createPushIntent then just asks for
                            // the best tab.
                            ContentValues contentValues = (ContentValues) extras.get("data");
                            createPushIntent(contentValues, true);
                            MessageManager.clearPushMessagesDB();

                            // the push data has been handled
                            GCMIntentService.clearPushData();
                        }
                    }.start();
                }
                if (openTabe.equals("best_tab")) {
                    setBestTab();
                } else if (openTabe.equals("chat")) {
                    if (extras.containsKey("DIALOG_ID")) {
                        // Runs before DIALOG_ID is read, so the lookup uses whatever key this call
                        // leaves in the extras.
                        DialogManager.replaceDialogKeyInExtras(extras);
                        String dlgKey = extras.getString("DIALOG_ID");
                        DialogContent dlg = DialogManager.getDialogByKey(dlgKey);
                        if (dlg != null) {
                            FlurryManager.logAction("open-chat", "notification");
                            setTab(openTabe, extras);
                        } else if (extras.containsKey("CLE_ID")) {
                            String cleKey = extras.getString("CLE_ID");
                            ContactListElement cle = IMplusApp.getContactList().get(cleKey);
                            DialogManager.showDialogFor(cle);
                        }
                    } else {
                        setTab("chats_list", null);
                    }
                } else {
                    setTab(openTabe, extras);
                }
                result = true;
            }
            // The boot-up note is shown once ever: after the first auto-start the persisted flag
            // suppresses it.
            if (autostart && !SettingsManager.getBooleanProperty("bootupusernote", false) && !isFinishing()) {
                showBootUPDialog();
                SettingsManager.setBooleanProperty("bootupusernote", true);
            }
            // The mark_as_read action marks all dialogs read and clears message notifications. The
            // chats list is refreshed only when it is the tablet's left fragment, since
            // getActiveFragment is null on phones.
            String aString = extras.getString("perfom_action");
            if (aString != null && aString.equals("mark_as_read")) {
                MessageManager.getInstance().markAsReadForAllDialogs();
                Informer.getInformer().clearMessageNotifications();
                final Fragment recentFragment = getActiveFragment();
                if (recentFragment instanceof ChatsFragment) {
                    ChatsFragment chatFrgmnt = (ChatsFragment) recentFragment;
                    chatFrgmnt.refresh();
                }
            }
        } else {
            // Without extras, if the chat screen was in front, the chats list is made active and
            // the chat screen is started again, so the user returns to where they were.
            Activity activeActivity = IMplusApp.getActiveActivity();
            if (activeActivity != null) {
                if (activeActivity instanceof ChatFragmentActivity) {
                    setActiveChatsList();
                    Intent in = new Intent(this, ChatFragmentActivity.class);
                    startActivity(in);
                } else {
                    setBestTab();
                }
            } else {
                setBestTab();
            }
        }
        return result;
    }

    protected void setActiveChatsList() {
    }

    /**
     * Non-cancelable note with a single OK button that closes it.
     */
    private void showBootUPDialog() {

        SafeAlertDialog.Builder builder = new SafeAlertDialog.Builder(this, "Boot up note");
        builder.setMessage(getString(de.evrizo.R.string.bootup_note, IMplusApp.APP_NAME))
                .setCancelable(false)
                .setPositiveButton(de.evrizo.R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(final DialogInterface dialog, final int id) {
                        UIUtils.safeDialogCancel(dialog);
                    }
                });
        builder.show();
    }

    public static void setWelcomeShown(boolean welcomeShown) {
        MainActivity.isWelcomeShown = welcomeShown;
    }

    public static void setWhatsNewShown(boolean whatsNewShown) {
        MainActivity.isWhatsNewShown = whatsNewShown;
    }

    /**
     * In exit state the activity just finishes. Otherwise it refreshes the connection banner,
     * unread badge and left panel, and replays a deferred chat close. It then applies a forced tab
     * once and clears finishIfNeeded, so a new onCreate will not finish this instance.
     */
    @Override
    protected void onResume() {
        super.onResume();
        if (ExitApplicationProcessor.getInstance().isExitState()) {
            finish();
        } else {
            isOnSaveInstanceState = false;
            if (isWelcomeShown == false && isWhatsNewShown == false) {
                LockService.showWifiSleepPolicyDialog(this);
            }
            if (IMplusApp.isTabletUI()) {
                // onPause on tablets stores the open chat's key in DIALOG_ID; its presence here
                // picks the chat-open backgrounds for the left panel.
                if (getBundle() != null && !StringUtils.isEmpty(getBundle().getString("DIALOG_ID"))) {
                    updateOpenChatGraphicsOnLeftFragment(true);
                } else {
                    updateOpenChatGraphicsOnLeftFragment(false);
                }
            }
            // Found here, once a subclass has set its layout: the tablet layout holds the message
            // in its toolbar; the phone layout has none.
            connectionMessageTablet = (LinearLayout) findViewById(R.id.v5_connection_message_wrapper);
            updateConnectingMessage();
            updateCounterView();
            // Completes an onChatClosed that arrived while the activity was inactive.
            if (closeChatOnResume) {
                onChatClosed(null);
                closeChatOnResume = false;
            }
            // For these connectivity states the lost banner is shown straight from
            // ConnectivityReceiver, regardless of the transport's last-change value.
            if (ConnectivityReceiver.connectivityState == 3 ||
                    ConnectivityReceiver.connectivityState == 4 ||
                    ConnectivityReceiver.connectivityState == 5 ||
                    ConnectivityReceiver.connectivityState == 0) {
                Logger.d("MainActivity connectivityState (conn. lost): " + ConnectivityReceiver.connectivityState);
                showMessageConnectionLost();
            }
            // forcedTab is cleared after use, so later resumes do not switch tabs again.
            if (StringUtils.isNotEmpty(forcedTab)) {
                setTab(forcedTab, forcedSetTabBundle);
                forcedTab = null;
            }
            finishIfNeeded = false;
        }
    }

    /**
     * On tablets the pause keeps the open chat's key in the shared bundle, when something is
     * connected or connecting and a chat fragment exists, or drops it otherwise. It also records
     * which left fragment is shown and marks the accounts list for reload.
     */
    @Override
    protected void onPause() {
        super.onPause();
        finishIfNeeded = true;
        if (IMplusApp.isTabletUI()) {
            // If the chat fragment has no dialog content, the bundle is left unchanged, and an
            // earlier DIALOG_ID stays in it.
            if (IMplusApp.getTransport().hasConnectedOrInProgress() && getCurrentChatFragment() != null) {
                ChatFragment chat = getCurrentChatFragment();
                Bundle bundle = getBundle();
                if (bundle == null) {
                    bundle = new Bundle();
                }
                if (chat.getDialogContent() != null) {
                    bundle.putString("DIALOG_ID", chat.getDialogContent().getDialogKey());
                    setBundle(bundle);
                }
            } else {
                if (getBundle() != null) {
                    getBundle().remove("DIALOG_ID");
                }
            }

            Bundle bundle = getBundle();
            if (bundle == null) {
                bundle = new Bundle();
            }
            bundle.putString("active_left_fragment", getActiveFragment() instanceof ContactsFragment ? "contacts" : "chats_list");
            setBundle(bundle);

            AccountsFragment.reInvalide = true;
        }
    }

    /**
     * Undoes the registrations made in onCreate so transport callbacks stop reaching this
     * instance. An exception from the base class onDestroy is logged and swallowed so the cleanup
     * below still runs.
     */
    @Override
    protected void onDestroy() {

        try {
            super.onDestroy();
        } catch (Throwable e) {
            Logger.e("navite Error in MainActivity.onDestroy(), catched and ignored", e);
        }
        finishIfNeeded = false;
        // Set before the timer is cancelled so updateConnectingMessage stops scheduling
        // MessageTask; scheduling on a cancelled Timer throws IllegalStateException.
        isDestroyed = true;
        IMplusApp.getTransport().removeNetListener(netListener);
        IMplusApp.getConnectionToGateManager().removeConnectionToGateListener(iConnectionToGate);
        if (timer != null) {
            timer.cancel();
        }
    }

    //handles all clicks in one place
    public void clickHandler(View clickedView) {
        // Account buttons are forwarded to the fragment tagged accounts, and do nothing when it is
        // absent. The tablet bottom buttons swap the left container between contacts and chats
        // only when the other one is showing, and repaint both buttons so the selected one is
        // highlighted.
        switch (clickedView.getId()) {
            case R.id.btnConnectAll:
            case R.id.btnDisconnectAll:
            case R.id.btnAddAccount:
            case R.id.btnAddTransport: {
                Fragment cAcctF = getSupportFragmentManager().findFragmentByTag("accounts");
                if (cAcctF != null) {
                    AccountsFragment accountsFragment = ((AccountsFragment) cAcctF);
                    accountsFragment.clickHandler(clickedView);
                }
            }
            break;
            case R.id.buttonContacts: {
                Fragment f = getActiveFragment();
                if (f instanceof ChatsFragment) {
                    // A transaction committed after onSaveInstanceState would throw, so the click
                    // is only logged.
                    if (!isOnSaveInstanceState) {
                        ContactsFragment contacts = new ContactsFragment();
                        FragmentTransactionHelper tr = getFragmentTrasactionHelper();
                        tr.replace(R.id.contacts_fragment, contacts);
                        tr.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
                        tr.commitFragmentTransaction();

                        findViewById(R.id.buttonContacts).setBackgroundResource(ThemeUtils.getTabletBottomButton(true));
                        findViewById(R.id.buttonChats).setBackgroundResource(ThemeUtils.getTabletBottomButton(false));
                    } else {
                        Logger.w("Try to set ChatFragment after isOnSaveInstanceState on PhoneUI");
                    }
                }
            }
            break;

            case R.id.buttonChats: {
                Fragment f = getActiveFragment();
                if (f instanceof ContactsFragment) {
                    if (!isOnSaveInstanceState) {
                        ChatsFragment chats = new ChatsFragment();
                        FragmentTransactionHelper tr = getFragmentTrasactionHelper();
                        tr.replace(R.id.contacts_fragment, chats);
                        tr.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
                        tr.commitFragmentTransaction();
                        findViewById(R.id.buttonContacts).setBackgroundResource(ThemeUtils.getTabletBottomButton(false));
                        findViewById(R.id.buttonChats).setBackgroundResource(ThemeUtils.getTabletBottomButton(true));
                    } else {
                        Logger.w("Try to set ContactsFragment after isOnSaveInstanceState on PhoneUI");
                    }
                }
            }
            break;
            case R.id.contact_info_icon: {
                ConferenceUsersActivity.handleClick(this, clickedView);
                break;
            }
            case R.id.account_own_wrapper:
                FlurryManager.logAction("my-status", "contacts-my-status-panel");
                // Dropping the cached managed dialog makes showDialog(1) build it afresh instead
                // of reusing the old instance.
                removeDialog(1);
                if (!isFinishing()) {
                    showDialog(1);
                }
                break;
        }
    }

    /**
     * Returns true for the items handled here. The shop item also calls the base class and returns
     * its result. Unknown items go to the base class.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = true;
        switch (item.getItemId()) {
            // The home button and the accounts item both open the accounts screen.
            case android.R.id.home:
            case R.id.menuAccounts: {
                Intent intent = new Intent(this, AccountsFragmentActivity.class);
                startActivity(intent);
                break;
            }
            case R.id.menuShop: {
                Intent intent = new Intent(this, IAPShopActivity.class);
                startActivity(intent);
                result = super.onOptionsItemSelected(item);
            }
            break;
            case R.id.menuRegistration: {
                FlurryManager.logAction("register", "MainActivity");
                Intent intent = new Intent(this, LicenceActivity.class);
                startActivity(intent);
                break;
            }
            case R.id.menuSignOut:
                FlurryManager.logAction("exit", "MainActivity");

                processMenuExit();
                break;
            case R.id.menuBuyOTR:
                FlurryManager.logAction("otr-page", "MainActivity");
                IAPShopActivity.showBuyItemScreen(MainActivity.this,
                        ProductsCode.OTR, "iap-shown-otr-screen", "MainActivity");
                break;
            default:
                result = super.onOptionsItemSelected(item);
        }
        return result;
    }

    /**
     * Set in onDestroy; checked by updateConnectingMessage before scheduling on the timer.
     */
    private boolean isDestroyed = false;
    /**
     * Start requests are acted on only while an instance exists. With window focus, the start is
     * posted once, and isConn2GateInit blocks repeats until a stop. Without focus,
     * doConn2GateInFocus defers the start to onWindowFocusChanged. A stop clears both flags and
     * posts the stop.
     */
    private IConnectionToGate iConnectionToGate = new IConnectionToGate() {
        @Override
        public void startConnectionToGateAnimation() {
            if (getInstance() != null) {
                if (getInstance().isWindowOnFocus()) {
                    if (!isConn2GateInit) {
                        isConn2GateInit = true;
                        IMplusApp.mHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                if (MainActivity.getInstance() != null) {
                                    IMplusApp.getConnectionToGateManager().startAnimation(getInstance());
                                }
                            }
                        });
                    }
                } else {
                    // The request is remembered rather than dropped, so the animation starts once
                    // the window regains focus.
                    doConn2GateInFocus = true;
                }
            }
        }

        @Override
        public void stopConnectionToGateAnimation() {
            doConn2GateInFocus = false;
            isConn2GateInit = false;
            IMplusApp.mHandler.post(new Runnable() {
                @Override
                public void run() {
                    IMplusApp.getConnectionToGateManager().stopAnimation(getInstance());
                }
            });
        }
    };
    /**
     * 'true' if the connection-to-gate animation was requested while MainActivity had no window focus.
     * The animation is then started in onWindowFocusChanged().
     */
    private boolean doConn2GateInFocus;

    /**
     * is connectToGate in Init state
     */
    private boolean isConn2GateInit;
    /**
     * Transport callbacks can arrive off the UI thread, so every action that touches views or
     * dialogs is posted through IMplusApp.mHandler. Connection changes only move the transport's
     * last-change value between the values that updateConnectingMessage maps to banners.
     */
    private NetListener netListener = new NetListener() {
        @Override
        public void connectionSuccessful(char trID, String login, byte amountOfConnections) {
            IMplusApp.mHandler.post(new Runnable() {
                @Override
                public void run() {
                    RateDialogManager.processRateDialog(MainActivity.this);
                    if (!SettingsManager.isHistoryServiceDisabled()) {
                        showHistoryNewSaveOptionDialog();
                    }
                }
            });
        }

        @Override
        public void connectionFailed(char trID, String login, String reason, boolean isEncryptionError, int failedReasonCode, String url) {
            // Only failure codes 22 and 23 matter here, and only when the last change is 1 or 2.
            // It is set to 3, for which updateConnectingMessage shows the lost banner; example:
            // state 2, failure code 22, state 3, lost banner.
            if (failedReasonCode == 22 || failedReasonCode == 23) {
                if ((IMplusApp.getTransport().getConnectionLastChange() == 2 || IMplusApp.getTransport().getConnectionLastChange() == 1)) {
                    IMplusApp.getTransport().setConnectionLastChange(3);
                    IMplusApp.mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            updateConnectingMessage();
                        }
                    });
                }
            }
        }

        @Override
        public void connectivityStateChange(boolean isConnected) {
            // Losing connectivity makes the same 1-or-2 to 3 change, leading to the lost banner.
            if (!isConnected) {
                if ((IMplusApp.getTransport().getConnectionLastChange() == 2 || IMplusApp.getTransport().getConnectionLastChange() == 1)) {
                    IMplusApp.getTransport().setConnectionLastChange(3);
                    IMplusApp.mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            updateConnectingMessage();
                        }
                    });
                }
            }
        }

        @Override
        public void transportDisconnected(char transport, String login) {
            // When the last account is neither connected nor connecting, the value drops to 0,
            // which hides the banners.
            if (!IMplusApp.getTransport().hasConnectedOrInProgress()) {
                IMplusApp.getTransport().setConnectionLastChange(0);
                IMplusApp.mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        updateConnectingMessage();
                    }
                });
            }
        }

        @Override
        public void invitationtToXMPPConferenceReceived(ContactListElement cle, String conferenceName) {
            // The conference and contact key are kept in fields so onSaveInstanceState can store
            // the pending invitation and onCreate can show it again.
            IMplusApp.mHandler.post(new Runnable() {
                @Override
                public void run() {
                    invitationDialogID = conferenceName;
                    invitationContact = cle.getKey();
                    showInvitationDialog(cle, conferenceName);
                }
            });
        }
    };

    /**
     * Order matters: the theme is set before super.onCreate so it applies to the views created
     * there, and listeners and instance are set up before the intent is parsed. First-start work
     * (auto-connect, start count, status bar icon, log cleanup) runs only while isUIfirstStart is
     * true. Tab choice goes: forced tab, then the saved SaveInstanceTab value, then the intent
     * extras, then defaults.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        ThemeUtils.onActivityCreateSetTheme(this);
        super.onCreate(savedInstanceState);

        // On phones, a previous instance that was paused is finished so only the new one stays.
        if (instance != null && !IMplusApp.isTabletUI() && finishIfNeeded) {
            instance.finish();
        }
        Logger.i("MainActivity-onCreate(): " + getIntent());
        isUIinit = true;
        isOnSaveInstanceState = false;
        // Initialisation of the Tapjoy SDK; any failure is logged and startup continues.
        try {
            TapjoyConnect.requestTapjoyConnect(this, "YOUR_TAPJOY_APP_ID", "YOUR_TAPJOY_SECRET_KEY");
            TapjoyConnect.getTapjoyConnectInstance().enablePaidAppWithActionID("YOUR_TAPJOY_ACTION_ID");
        } catch (Throwable t) {
            Logger.e("Error with TAPJOY", t);
        }
        // Paired with the removals in onDestroy.
        IMplusApp.getTransport().addNetListener(netListener);
        IMplusApp.getConnectionToGateManager().addConnectionToGateListener(iConnectionToGate);
        timer = new Timer("connection-state-timer");
        if (inflater == null) {
            inflater = ThemeUtils.getInflater(MainActivity.this);
        }
        instance = this;
        // In exit state only the registration above happens; the activity is expected to be
        // finishing.
        if (!ExitApplicationProcessor.getInstance().isExitState()) {
            IMplusApp.getTransport().setStartedByPush(false);
            if (animation == null) {
                animation = AnimationUtils.loadAnimation(this, R.anim.ver4_rotate_icon);
                animationImage = IMplusApp.getInstance().getResources().getDrawable(IMplusApp.isTabletUI() ? R.drawable.red_arrow : R.drawable.white_connecting);
            }
            if (isUIfirstStart) {
                Logger.d("First start of MainActivity");
                // A pending reconnect task is cancelled before auto-connect starts, so the two do
                // not run side by side.
                if (!IMplusApp.getInstance().getIsTaskReconnectComplete()) {
                    IMplusApp.cancelTaskReconnect("MainActivity-onCreate");
                }

                IMplusApp.getTransport().startAutoConnect(true);

                SettingsManager.setIMPlusStartsCount(SettingsManager.getIMPlusStartsCount() + 1);
                Logger.d("Setting IM+ icon in Ongoing section");
                Informer.setIconInStatusBar();

                LogCollector.tryRemoveInternalLogs();
            }
            // extrasApplied and hasSendExtras record whether the intent already chose a tab; when
            // neither did, the defaults below pick one.
            boolean extrasApplied = false;
            boolean hasSendExtras = false;
            Intent callIntent = getIntent();
            if (callIntent != null) {
                Logger.d("callIntent is not NULL, total unread counter: " + getNewMessageCounter());
                Bundle extras = callIntent.getExtras();
                if (extras != null) {
                    Set<String> keys = extras.keySet();
                    if (keys != null) {
                        Logger.d("Key set from bundle" + keys);
                        // Logs every extra key with its value.
                        for(String key: keys){
                            Logger.d("Key " +key + extras.get(key));
                        }
                    }

                }
                // Runs before parseExtrasActions so the open_tab it may add to the extras is seen
                // there.
                hasSendExtras = parseSendAction(extras);
                String forceTabToShow = null;
                if (savedInstanceState != null) {
                    forceTabToShow = savedInstanceState.getString("SaveInstanceTab");
                }
                // forcedTab and a saved tab take priority; when either is used, parseExtrasActions
                // is skipped for this intent.
                if (!StringUtils.isEmpty(forcedTab)) {
                    setTab(forcedTab, forcedSetTabBundle);
                } else if (StringUtils.isNotEmpty(forceTabToShow)) {
                    setTab(forceTabToShow);
                } else {
                    extrasApplied = parseExtrasActions(extras);
                }
                String dataStr = callIntent.getDataString();
                tryToOpenDialogWithUser(dataStr);
                // Restores an invitation that was pending when state was saved, so the question is
                // asked again after recreation.
                if (savedInstanceState != null) {
                    invitationDialogID = savedInstanceState.getString("xmpp_dlg");
                    if (StringUtils.isNotEmpty(invitationDialogID)) {
                        invitationContact = savedInstanceState.getString("xmpp_cle");
                        ContactListElement cle = IMplusApp.getContactList().getElement(invitationContact);
                        showInvitationDialog(cle, invitationDialogID);
                    }
                }
            }
            // Default choice: phones use the forced tab or setBestTab. Tablets show contacts when
            // some account auto-connects, and open the accounts screen when the contact list and
            // dialogs are both empty; otherwise nothing is switched here.
            if (!extrasApplied && !hasSendExtras) {
                if (!IMplusApp.isTabletUI()) {
                    if (!StringUtils.isEmpty(forcedTab)) {
                        setTab(forcedTab, forcedSetTabBundle);
                    } else {
                        setBestTab();
                    }
                } else {
                    TransportManager transportManager = IMplusApp.getTransport();
                    if (transportManager != null && transportManager.hasAnyTransportsWithAutoconnect()) {
                        setTab("contacts");
                    } else if (IMplusApp.getContactList() != null && IMplusApp.getContactList().isEmpty() && DialogManager.getDialogs().isEmpty()) {
                        Intent intent = new Intent(this, AccountsFragmentActivity.class);
                        startActivity(intent);
                    }
                }
            }
            // whatsNewSetup and the push check depend on isUIfirstStart and firstTimeFromPush,
            // which are still in their first-start values here.
            whatsNewSetup();

            checkIfFirstTimeFromPush();

            setupSearchManager();
            updateCounterView();
            MessageManager.getInstance().startBackgroundTimer();


            // The import check is scheduled once per process, about a second after this point.
            if (!isFirstImportDialogShown) {
                showImportFromLiteDialog();
                isFirstImportDialogShown = true;
            }

            // switch2TabOnStart runs once; clearing isFirstStart first also makes later setBestTab
            // calls do nothing.
            if (isFirstStart) {
                isFirstStart = false;
                switch2TabOnStart();
            }

            isUIfirstStart = false;
            Logger.d("end of MainActivity.onCreate(), unread counter: " + getNewMessageCounter());
        }
    }

    /**
     * Requests the action bar window feature, which has to happen before content is set; any
     * failure is logged.
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    private void requestActionBarFeature() {
        try {
            getWindow().requestFeature(Window.FEATURE_ACTION_BAR);
        } catch (Throwable t) {
            Logger.e("Exception with action bar");
        }

    }

    /**
     * Shows the action bar with the tablet logo when one exists; failures are logged.
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    private void showActionBarAfterStart() {
        try {
            ActionBar actionBar = getActionBar();
            if (actionBar != null) {
                actionBar.show();
                actionBar.setIcon(R.drawable.tablet_logo);
            }
        } catch (Throwable t) {
            Logger.e("Exception with action bar");
        }

    }

    /**
     * Runs only during the first onCreate. Example: stored what's-new version "5.1" and current
     * version "5.2.3" gives major "5.2", which differs, so what's-new opens and then "5.2" is
     * stored. Without a stored value, a previous version that differs from the current one shows
     * it; otherwise the current major version is stored silently. It also starts the lock service
     * when push is not active.
     */
    private void whatsNewSetup() {
        if (isUIfirstStart) {
            String currVersion = IMplusApp.getInstance().getCurVersion();

            if (SettingsManager.getWhatsNewVersion() != null) {
                if (StringUtils.equals(SettingsManager.getWhatsNewVersion(), parseMajorVersion(currVersion)) == false) {
                    isWhatsNewShown = true;
                    Logger.d("Show Whats New in case of new version is in use for the existed user");
                    showWhatsNew(currVersion);
                }
            } else if (StringUtils.isNotEmpty(IMplusApp.getInstance().getPrevVersion())) {
                if (StringUtils.equals(IMplusApp.getInstance().getPrevVersion(), IMplusApp.getInstance().getCurVersion()) == false) {
                    isWhatsNewShown = true;
                    Logger.d("Show Whats New for the updated version");
                    showWhatsNew(currVersion);
                } else {
                    SettingsManager.setWhatsNewVersion(parseMajorVersion(currVersion));
                }
            } else {
                SettingsManager.setWhatsNewVersion(parseMajorVersion(currVersion));
            }
            // showWelcomeActivity returns false, so isWelcomeShown ends up false here.
            isWelcomeShown = showWelcomeActivity(isWhatsNewShown);

            if (!SettingsManager.isPushActive()) {
                Logger.d("Starting Lock service");
                IMplusApp.startLockService();
            }
        }
    }

    /**
     * Three cases. A pushIntent extra replays stored messages, then the intent's data as the last
     * one. No extras at all replays only the stored messages, marking the final one as last.
     * Extras without pushIntent do nothing and leave firstTimeFromPush true. Work runs on
     * background threads and the database is cleared after replay.
     */
    private void checkIfFirstTimeFromPush() {
        if (firstTimeFromPush) {
            Logger.d("MainActivity's firstTimeFromPush is true");
            final Intent pushIntent = getIntent();
            if (pushIntent != null) {
                final Bundle bundle = pushIntent.getExtras();
                if (bundle != null) {
                    if (bundle.containsKey("pushIntent")) {
                        Logger.d("MainActivity pushIntent bundle contains key: pushIntent");
                        firstTimeFromPush = false;
                        new Thread("read-push-msgs-from-db-key") {
                            @Override
                            public void run() {
                                Collection<ContentValues> msgs = MessageManager.readPushMessagesFromDB();
                                if (msgs != null) {
                                    Logger.d("Found push messages in DB, count: " + msgs.size());
                                    for (Iterator<ContentValues> iterator = msgs.iterator(); iterator.hasNext(); ) {
                                        ContentValues contentValues = iterator.next();
                                        createPushIntent(contentValues, false);
                                    }
                                }
                                // Unlike parseExtrasActions, this path leaves GCMIntentService's
                                // push data in place.
                                ContentValues contentValues = (ContentValues) bundle.get("data");
                                createPushIntent(contentValues, true);
                                MessageManager.clearPushMessagesDB();

                            }
                        }.start();
                    } else {
                        Logger.d("MainActivity pushIntent bundle doesn't contains key: pushIntent, skipping");
                    }
                } else {
                    Logger.d("MainActivity pushIntent bundle is NULL");
                    new Thread("read-push-msgs-from-db-null") {
                        @Override
                        public void run() {
                            Collection<ContentValues> msgs = MessageManager.readPushMessagesFromDB();
                            if (msgs != null) {
                                Logger.d("Found push messages in DB, count: " + msgs.size());
                                MainActivity.firstTimeFromPush = false;
                                for (Iterator<ContentValues> iterator = msgs.iterator(); iterator.hasNext(); ) {
                                    ContentValues contentValues = iterator.next();
                                    // isLast is true only for the final stored message, so saving
                                    // of all dialogs happens once after the batch.
                                    boolean isLast = !iterator.hasNext();
                                    createPushIntent(contentValues, isLast);
                                }
                                MessageManager.clearPushMessagesDB();
                            } else {
                                Logger.d("No push messages in DB");
                            }
                        }
                    }.start();
                }
            } else {
                Logger.d("MainActivity's pushIntent is null");
            }
        }
    }

    /**
     * Hides the soft keyboard when the system search is cancelled or dismissed.
     */
    private void setupSearchManager() {
        SearchManager searchManager = (SearchManager) getSystemService(Context.SEARCH_SERVICE);
        searchManager.setOnCancelListener(new SearchManager.OnCancelListener() {
            @Override
            public void onCancel() {
                KeyboardManager.hideKeyboardByMode(getInstance());
            }
        });
        searchManager.setOnDismissListener(new SearchManager.OnDismissListener() {
            @Override
            public void onDismiss() {
                KeyboardManager.hideKeyboardByMode(getInstance());
            }
        });
    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
    }

    /**
     * Opens what's-new in a new task and only then records the version. If starting it throws, the
     * error is logged and the version is not stored, so the next first start tries again.
     */
    private void showWhatsNew(String currentVersion) {
        try {
            Logger.i("Showing (auto) Whats New activity, currVersion: " + currentVersion);
            FlurryManager.logAction("whats-new-shown", "auto-popup");
            Intent i = new Intent(getInstance(), WhatsNewActivity.class);
            i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(i);

            SettingsManager.setWhatsNewVersion(parseMajorVersion(currentVersion));
        } catch (Throwable e) {
            Logger.e("Error in showWhatsNew() method", e);
        }
    }

    // the welcome screen is never shown
    private boolean showWelcomeActivity(boolean whatsNewShown) {
        return false;
    }

    /**
     * Keeps the first two dot-separated parts: "5.2.3" gives "5.2". A null version gives "5.0".
     */
    private static String parseMajorVersion(String currVersion) {
        String result = "5.0";
        if (currVersion != null) {
            String[] array = currVersion.split("\\.");
            if (StringUtils.isNotEmpty(array[0]) && StringUtils.isNotEmpty(array[1])) {
                result = array[0] + "." + array[1];
            }
        }
        return result;
    }

    /**
     * Tells the user the service named in the launch data is not supported; only the OK button is
     * visible.
     */
    private void showUnknowServiceABStartupDialog(String dataStr) {
        LinearLayout dlgRoot = (LinearLayout) ThemeUtils.getInflater(MainActivity.this).inflate(R.layout.ver4_dialog_with_3buttons_alert, null);

        String mess = getString(de.evrizo.R.string.ab_startup_unknown_service_id, dataStr, IMplusApp.APP_NAME);
        final SafeDialog showOnJabberDialog = new SafeDialog(MainActivity.this, ThemeUtils.getDialogStyle(), mess);
        showOnJabberDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

        TextView textMess = (TextView) dlgRoot.findViewById(R.id.alerttext);
        textMess.setText(mess);

        Button okBut = (Button) dlgRoot.findViewById(R.id.button1);
        okBut.setText(de.evrizo.R.string.ok);
        okBut.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                UIUtils.safeDialogCancel(showOnJabberDialog);
            }
        });

        Button cancelBut = (Button) dlgRoot.findViewById(R.id.button2);
        cancelBut.setVisibility(View.GONE);
        dlgRoot.findViewById(R.id.button3).setVisibility(View.GONE);

        showOnJabberDialog.setContentView(dlgRoot);
        if (!isFinishing()) {
            showOnJabberDialog.show();
        }
    }

    /**
     * Asks whether to set up an account for the transport in trs. With result true, Yes opens that
     * transport's configuration screen with request code 1, and onActivityResult retries the chat
     * when it returns RESULT_OK; with false, Yes opens the transports grid.
     */
    private void showNoAccountDialog(boolean result) {
        Logger.d("showNoAccountDialog(), with result: " + result);
        LinearLayout dlgRoot = (LinearLayout) ThemeUtils.getInflater(MainActivity.this).inflate(R.layout.ver4_dialog_with_3buttons_alert, null);

        String mess = getString(de.evrizo.R.string.unknow_contact, ids, TransportManager.getTransportName(trs));

        final SafeDialog showOnJabberDialog = new SafeDialog(MainActivity.this, ThemeUtils.getDialogStyle(), mess);
        showOnJabberDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

        final boolean isIntentWithResult = result;
        TextView textMess = (TextView) dlgRoot.findViewById(R.id.alerttext);
        textMess.setText(mess);

        Button okBut = (Button) dlgRoot.findViewById(R.id.button1);
        okBut.setText(de.evrizo.R.string.yes);
        okBut.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (isIntentWithResult) {
                    String name = TransportManager.getTransportName(trs);
                    Intent in = null;
                    // Transports 'B', 'F', 'G' and '4' have their own configuration screens; only
                    // '4' and the generic screen receive the configure extras.
                    if (trs == 'B') {
                        FlurryManager.logAction("beep-open-conf-dialog", "extracallfrom-adressbook");
                        in = new Intent(MainActivity.this, BeepConfActivity.class);

                    } else if (trs == 'F') {
                        in = new Intent(MainActivity.this, FbConfActivity.class);
                    } else if (trs == 'G') {
                        in = new Intent(MainActivity.this, GtalkConfActivity.class);
                    } else if (trs == '4') {
                        in = new Intent(MainActivity.this, VkConfigurationActivity.class);
                        in.putExtra("istrconnected", false);
                        in.putExtra("trtoconfigure", String.valueOf(trs));
                        in.putExtra("trnametoconfigure", name);
                    } else {
                        in = new Intent(MainActivity.this, TransportConfActivity.class);
                        in.putExtra("istrconnected", false);
                        in.putExtra("trtoconfigure", String.valueOf(trs));
                        in.putExtra("trnametoconfigure", name);
                    }
                    startActivityForResult(in, 1);
                } else {
                    TransportsGridActivity.show(MainActivity.getInstance());
                }
                UIUtils.safeDialogCancel(showOnJabberDialog);
            }
        });

        Button cancelBut = (Button) dlgRoot.findViewById(R.id.button2);
        cancelBut.setText(de.evrizo.R.string.no);
        cancelBut.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                UIUtils.safeDialogCancel(showOnJabberDialog);
            }
        });
        dlgRoot.findViewById(R.id.button3).setVisibility(View.GONE);

        showOnJabberDialog.setContentView(dlgRoot);
        if (!isFinishing()) {
            showOnJabberDialog.show();
        }

    }

    private void tryToOpenDialogWithUser(String dataStr) {

        if (StringUtils.isNotEmpty(dataStr)) {
            Logger.d("Starting IM with params " + dataStr);
            // Set for every non-empty data string, whether or not parsing succeeds; read through
            // getIsStartAppWithParams.
            isStartAppWithParams = true;
            try {
                int startIndx = dataStr.indexOf("//") + 2;
                int endIndx = dataStr.indexOf("/", startIndx);
                String serviceName = URLDecoder.decode(dataStr.substring(startIndx, endIndx));

                FlurryManager.logEvent("start-from-ab", "service", serviceName);

                trs = TransportManager.getTransportIDByData(serviceName);
                if (!TransportDescriptor.isSupportedIMService(trs)) {
                    showUnknowServiceABStartupDialog(serviceName);
                    return;
                }

                Vector<TransportDescriptor> accounts = IMplusApp.getTransport().getDescriptorsForTransport(trs);

                // Stored before the account checks because the dialogs below read ids only after
                // the user answers.
                ids = URLDecoder.decode(dataStr.substring(endIndx + 1));

                if (accounts.size() == 0) {
                    showNoAccountDialog(true);
                    return;
                } else if (accounts.size() > 1) {
                    Enumeration<TransportDescriptor> t = accounts.elements();
                    final TransportManager tm = IMplusApp.getTransport();
                    LinearLayout selectFromAccounts = (LinearLayout) ThemeUtils.getInflater(MainActivity.this).inflate(R.layout.ver4_select_account_dalog, null);
                    final AccountsAdapter adapter = new AccountsAdapter(MainActivity.this, new ArrayList<AccountRow>(), false);
                    while (t.hasMoreElements()) {
                        TransportDescriptor trDescriptor = (TransportDescriptor) t.nextElement();
                        String loginName = trDescriptor.getLogin();
                        char trID = trDescriptor.getTrID();
                        int imageStatusId = trDescriptor.getState();
                        AccountRow accountRow = new AccountRow(trDescriptor.getTransportDescriptorName(), loginName, trID, imageStatusId, trDescriptor.isDisable(), ResourceManager.getTransportIconByStatus(trID, tm.getCurrentStatus(trID, loginName)));
                        accountRow.setAutoconnect(trDescriptor.getBool("autoconn"));
                        adapter.add(accountRow);
                    }

                    SafeDialog d = new SafeDialog(MainActivity.this, ThemeUtils.getDialogStyle(), "Select account with user.");
                    final SafeDialog d1 = d;

                    ListView list = (ListView) selectFromAccounts.findViewById(R.id.accountslist);
                    list.setAdapter(adapter);
                    list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                        @Override
                        public void onItemClick(AdapterView<?> arg0, View arg1, int position, long arg3) {
                            AccountRow selected = (AccountRow) adapter.getItem(position);
                            TransportDescriptor td = IMplusApp.getTransport().getDescriptor(selected.getTr(), selected.getLogin());
                            tryToOpenDialogWithUserForCurrentDescriptor(td, ids);
                            UIUtils.safeDialogCancel(d1);
                        }
                    });
                    selectFromAccounts.findViewById(R.id.cancel).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            UIUtils.safeDialogCancel(d1);
                        }
                    });
                    d.setContentView(selectFromAccounts);
                    if (!isFinishing()) {
                        d.show();
                    }
                    return;
                } else {
                    // Exactly one account: no picker is needed.
                    TransportDescriptor td = accounts.elementAt(0);
                    tryToOpenDialogWithUserForCurrentDescriptor(td, ids);
                }
            } catch (Exception e) {
                Logger.e("Error parsing info from native contacts");
            }
        }
    }

    /**
     * Opens the chat only for a usable account. A disabled account first asks to enable and
     * connect it; an account that is not connected asks to connect. On Yes the search for the
     * contact starts at once, before the connection finishes, so findUserAndOpenDialog reads
     * stored contacts from the database.
     */
    private void tryToOpenDialogWithUserForCurrentDescriptor(TransportDescriptor td, String id) {
        if (td.isDisable()) {
            LinearLayout dlgRoot = (LinearLayout) ThemeUtils.getInflater(MainActivity.this).inflate(R.layout.ver4_dialog_with_3buttons_alert, null);

            String mess = getString(de.evrizo.R.string.need_enable_account, td.getLogin());
            final SafeDialog showOnJabberDialog = new SafeDialog(MainActivity.this, ThemeUtils.getDialogStyle(), mess);
            showOnJabberDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

            TextView textMess = (TextView) dlgRoot.findViewById(R.id.alerttext);
            textMess.setText(mess);

            Button okBut = (Button) dlgRoot.findViewById(R.id.button1);
            okBut.setText(de.evrizo.R.string.yes);
            final TransportDescriptor finalTd = td;
            okBut.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Enables the account, marks the accounts list for reload, logs the event and
                    // starts connecting, then closes the prompt and looks for the contact.
                    IMplusApp.getTransport().enable(finalTd.getTrID(), finalTd.getLogin());
                    AccountsFragment.reInvalide = true;
                    Map<String, String> params = new HashMap<String, String>();
                    params.put("source", "address-book+acc-disabled");
                    params.put("tr", String.valueOf(finalTd.getTrID()));
                    FlurryManager.logEvent("connect-acc", params);
                    IMplusApp.getTransport().startConnecting(finalTd.getTrID(), finalTd.getLogin());
                    UIUtils.safeDialogCancel(showOnJabberDialog);
                    findUserAndOpenDialog(finalTd, id);


                }
            });

            Button cancelBut = (Button) dlgRoot.findViewById(R.id.button2);
            cancelBut.setText(de.evrizo.R.string.no);
            cancelBut.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    UIUtils.safeDialogCancel(showOnJabberDialog);
                }
            });
            dlgRoot.findViewById(R.id.button3).setVisibility(View.GONE);

            showOnJabberDialog.setContentView(dlgRoot);

            if (!isFinishing()) {
                showOnJabberDialog.show();
            }
        } else if (!td.isConnectedExtended()) {
            LinearLayout dlgRoot = (LinearLayout) ThemeUtils.getInflater(MainActivity.this).inflate(R.layout.ver4_dialog_with_3buttons_alert, null);

            String mess = getString(de.evrizo.R.string.need_connect_account, td.getLogin());
            final SafeDialog showOnJabberDialog = new SafeDialog(MainActivity.this, ThemeUtils.getDialogStyle(), mess);
            showOnJabberDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

            final TransportDescriptor finalTd = td;
            TextView textMess = (TextView) dlgRoot.findViewById(R.id.alerttext);
            textMess.setText(mess);

            Button okBut = (Button) dlgRoot.findViewById(R.id.button1);
            okBut.setText(de.evrizo.R.string.yes);
            okBut.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    AccountsFragment.reInvalide = true;
                    Map<String, String> params = new HashMap<String, String>();
                    params.put("source", "address-book+acc-disconnected");
                    params.put("tr", String.valueOf(finalTd.getTrID()));
                    FlurryManager.logEvent("connect-acc", params);
                    IMplusApp.getTransport().startConnecting(finalTd.getTrID(), finalTd.getLogin());
                    UIUtils.safeDialogCancel(showOnJabberDialog);
                    findUserAndOpenDialog(finalTd, id);
                }
            });

            Button cancelBut = (Button) dlgRoot.findViewById(R.id.button2);
            cancelBut.setText(de.evrizo.R.string.no);
            cancelBut.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    UIUtils.safeDialogCancel(showOnJabberDialog);
                }
            });
            dlgRoot.findViewById(R.id.button3).setVisibility(View.GONE);
            showOnJabberDialog.setContentView(dlgRoot);
            if (!isFinishing()) {
                showOnJabberDialog.show();
            }
        } else {
            // Already connected: the live contact list is searched right away.
            findUserAndOpenDialog(td, id);
        }
    }

    /**
     * Looks the id up in the live contact list when connected, else in the stored list,
     * case-insensitively and skipping null entries. The first match is added to the contact list
     * and opened; with no match, a new element marked as not from the contact list is created and
     * opened, so the chat opens either way.
     */
    private void findUserAndOpenDialog(TransportDescriptor td, String id) {

        ArrayList<ContactListElement> list;
        if (td.isConnected()) {
            list = IMplusApp.getContactList().getContactLists(td.getTrID(), td.getLogin());
        } else {
            list = ContactListStore.getInstance().getContactListElementsFromDB(td.getTrID(), td.getLogin());
        }
        boolean isFind = false;
        for (ContactListElement contactListElement : list) {
            if (contactListElement == null) {
                continue;
            }
            if (StringUtils.equalsIgnoreCase(contactListElement.getID(), id)) {
                Logger.d("Contact found in DB");

                IMplusApp.getContactList().addElement(contactListElement, true);
                ContactsFragment.openDialogWithUser(contactListElement);
                isFind = true;
                break;
            }
        }

        if (!isFind) {
            Logger.d("Contact not found in DB");

            ContactListElement cle = new ContactListElement(td.getTrID(), id, td.getLogin(), false);
            cle.setFromCL(false);
            IMplusApp.getContactList().addElement(cle, true);
            ContactsFragment.openDialogWithUser(cle);
        }

    }

    /**
     * Handles results for setup (request 1), avatar pick (2) and crop (4). A result code of 7
     * exits the whole app whatever the request was.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Logger.d("MainActivity onActivityResult. Result:" + resultCode + ", Data: " + data + ", hCode: " + hashCode());
        // Codes with bits above the low 16 are cut to those bits, except -1 (RESULT_OK):
        // 0x00010001 becomes 1, so the checks below also see codes routed through fragments.
        if (! (requestCode == Activity.RESULT_OK || (~0xffff & requestCode) == 0) ) {
            Logger.w("MainActivity, onActivityResult, can only use lower 16 bits for requestCode, init code: " + requestCode);
            requestCode = requestCode & 0xffff;
        }
        // After an account was configured, the chat attempt is retried with the first account of
        // transport trs and the saved ids.
        if (requestCode == 1) {
            switch (resultCode) {
                case Activity.RESULT_OK:
                    Vector<TransportDescriptor> ds = IMplusApp.getTransport().getDescriptorsForTransport(trs);

                    if (!ds.isEmpty()) {
                        tryToOpenDialogWithUserForCurrentDescriptor(ds.elementAt(0), ids);
                    }
                    break;
            }
        }
        if (resultCode == 7) {
            ExitApplicationProcessor.getInstance().exit("MainActivity->onActivityResult");
            finish();
        } else {
            // user selected an image, or captured a new image
            if (resultCode == RESULT_OK && requestCode == 2) {
                AvatarManager.getInstance().processMediaResult(requestCode, data, this);
            }
            // The crop result arrives as a Bitmap in the data extra.
            if (resultCode == RESULT_OK && requestCode == 4) {
                Bundle extras = data.getExtras();

                if (extras != null) {
                    Bitmap photo = extras.getParcelable("data");
                    AvatarManager.getInstance().processCropResult(photo);
                }
            }
        }
    }

    /**
     * The lost banner animates its icon; the back banner hides it.
     */
    private void showMessageConnectionLost() {
        showMessageConnection(de.evrizo.R.string.connection_lost_title, de.evrizo.R.string.connection_lost_message, IMplusApp.getInstance().getResources().getColor(R.color.tablet_conn_lost), true);
    }

    private void showMessageConnectionBack() {
        showMessageConnection(de.evrizo.R.string.connection_back_title, de.evrizo.R.string.connection_back_message, IMplusApp.getInstance().getResources().getColor(R.color.tablet_conn_back), false);
    }

    /**
     * Returns null unless the chat_fragment container holds a ChatFragment.
     */
    public ChatFragment getCurrentChatFragment() {
        Fragment f = getSupportFragmentManager().findFragmentById(R.id.chat_fragment);
        f = (f instanceof ChatFragment) ? (ChatFragment) f : null;
        return (ChatFragment) f;
    }

    /**
     * Returns null unless the fragment tagged templates_dialog is a TemplatesFragment.
     */
    public TemplatesActivity.TemplatesFragment getCurrentTemplatesFragment() {
        Fragment f = getSupportFragmentManager().findFragmentByTag("templates_dialog");
        f = (f instanceof TemplatesActivity.TemplatesFragment) ? (TemplatesActivity.TemplatesFragment) f : null;
        return (TemplatesActivity.TemplatesFragment) f;
    }

    /**
     * On tablets, when the shown chat is closed, the first remaining chat is shown instead.
     */
    public void onChatClosed(String dialogKey) {
        // The close applies when dialogKey is null or empty, when it matches the shown chat's key,
        // or when the shown chat has no content. An active activity then posts the switch to the
        // first remaining dialog and repaints the left panel; otherwise the close is deferred to
        // onResume.
        if (IMplusApp.isTabletUI()) {
            ChatFragment fragment = getCurrentChatFragment();
            if (fragment != null && (StringUtils.isEmpty(dialogKey) || fragment.getDialogContent() != null && fragment.getDialogContent().getDialogKey().equals(dialogKey) || fragment.getDialogContent() == null)) {
                if (isActive() && !ExitApplicationProcessor.getInstance().isExitState()) {
                    IMplusApp.mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            updateOpenChatGraphicsOnLeftFragment(findAndSetFirstActiveChat());
                        }
                    });
                } else {
                    closeChatOnResume = true;
                }
            }
        }
    }

    /**
     * back and message are string resource ids for the title and body; colorid is an already
     * resolved color value. On phones only the progress indicator is used: showAnimation starts it
     * when something is connected or connecting, and false stops it.
     */
    private void showMessageConnection(int back, int message, int colorid, boolean showAnimation) {
        if (IMplusApp.isTabletUI()) {
            showMessageConnectionTablet(back, message, colorid, showAnimation);
        } else {
            if (showAnimation) {
                TransportManager transportManager = IMplusApp.getTransport();
                if (transportManager != null && transportManager.hasConnectedOrInProgress()) {
                    IMplusApp.mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            IMplusApp.getConnectionToGateManager().showConnectionTogateView(MainActivity.getInstance());
                        }
                    });
                    IMplusApp.getConnectionToGateManager().startConnectionToGateProgress();
                }
            } else {
                IMplusApp.getConnectionToGateManager().stopConnectionToGateProgress();
            }
        }
    }

    /**
     * Does nothing until onResume has found the banner view. Any running animation is cleared
     * before a new one starts, so repeated calls do not stack. The menu item becomes visible for
     * both the lost and the back banner.
     */
    private void showMessageConnectionTablet(int back, int message, int colorid, boolean showAnimation) {
        if (connectionMessageTablet != null) {
            TextView connectionTitle = (TextView) connectionMessageTablet.findViewById(R.id.v5_connection_status_title);
            TextView connectionText = (TextView) connectionMessageTablet.findViewById(R.id.v5_connection_status_message);
            ImageView connectionIcon = (ImageView) connectionMessageTablet.findViewById(R.id.v5_connection_icon);
            connectionIcon.setImageDrawable(animationImage);

            if (connectionIcon.getAnimation() != null) {
                connectionIcon.clearAnimation();
            }
            if (showAnimation) {
                connectionIcon.setVisibility(View.VISIBLE);
                connectionIcon.startAnimation(animation);
            } else {
                connectionIcon.setVisibility(View.GONE);
            }
            connectionTitle.setText(back);
            connectionTitle.setTextColor(colorid);
            connectionText.setText(message);
            connectionText.setTextColor(colorid);
            if (menuConnectionLostItem != null) {
                menuConnectionLostItem.setVisible(true);
            }
            connectionMessageTablet.invalidate();
        }
    }

    /**
     * Maps the transport's last-change value to the banner: 0, 1 and 2 hide it, 3 shows lost, 4
     * shows back and after 3000 ms MessageTask sets 2, which hides it. It also updates the
     * accounts screen's banner when that screen is active, and refreshes all widgets.
     */
    public void updateConnectingMessage() {
        Logger.d("UpdateConnectingMessage: " + IMplusApp.getTransport().getConnectionLastChange());
        switch (IMplusApp.getTransport().getConnectionLastChange()) {
            case 0:
            case 1:
            case 2:
                hideConnectingMessages();
                break;
            case 3:
                showMessageConnectionLost();
                break;
            case 4:
                showMessageConnectionBack();
                if (!isDestroyed) {
                    // Skipped once onDestroy has cancelled the timer.
                    timer.schedule(new MessageTask(), 3000);
                }
                break;
        }

        if (IMplusApp.getActiveActivity() != null && IMplusApp.getActiveActivity() instanceof AccountsFragmentActivity) {
            AccountsFragmentActivity accountsFragmentActivity = (AccountsFragmentActivity) IMplusApp.getActiveActivity();
            accountsFragmentActivity.updateConnectingMessage();
        }
        IMplusApp.getInstance().updateAllWidgets(null);

    }

    /**
     * Runs on the Timer's thread, so the banner update is posted through IMplusApp.mHandler. It
     * does nothing if the value is already 2.
     */
    private class MessageTask extends TimerTask {

        @Override
        public void run() {
            if (IMplusApp.getTransport().getConnectionLastChange() != 2) {
                IMplusApp.getTransport().setConnectionLastChange(2);
                IMplusApp.mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        updateConnectingMessage();
                    }
                });
            }
        }
    }

    /**
     * On tablets only the icon animation stops and the menu item hides; the banner text stays as
     * it was.
     */
    private void hideConnectingMessages() {
        if (!IMplusApp.isTabletUI()) {
            IMplusApp.getConnectionToGateManager().stopConnectionToGateProgress();
        } else {
            if (connectionMessageTablet != null) {
                ImageView connectionIcon = (ImageView) connectionMessageTablet.findViewById(R.id.v5_connection_icon);
                connectionIcon.clearAnimation();
                if (menuConnectionLostItem != null) {
                    menuConnectionLostItem.setVisible(false);
                }
            }
        }
    }

    public static MainActivity getInstance() {
        return instance;
    }

    /**
     * Only adds the status to the saved list; it is not applied to any account.
     */
    public void setGlobalStatus(Bundle bundle) {
        byte st = bundle.getByte("globalstatus");
        String psm = bundle.getString("globalstatuspsm");
        StatusManager.getInstance().storeStatus(new StoredStatus(st, psm));
    }

    /**
     * Saves an edited or new status and can apply it. A globalstatusid of -1 stores a new entry,
     * any other id updates that entry. With globalstatus.set, if nothing is connected or
     * connecting, a single enabled account is set to the status and connected; otherwise the
     * connect-all dialog asks first. If accounts are connected, the status is applied to them.
     */
    public void saveGlobalStatus(Bundle bundle) {
        long id = bundle.getLong("globalstatusid");
        byte st = bundle.getByte("globalstatus");
        String psm = bundle.getString("globalstatuspsm");
        if (id == -1) {
            StatusManager.getInstance().storeStatus(new StoredStatus(st, psm));
        } else {
            StatusManager.getInstance().updateStatus(id, st, psm);
        }
        // Drops the cached dialog 1 so it is built again with the updated list.
        removeDialog(1);

        boolean setNewStatus = bundle.getBoolean("globalstatus.set");
        if (setNewStatus) {
            TransportManager transportManager = IMplusApp.getTransport();

            if (transportManager != null) {
                if (!transportManager.isConnectingConnectedServices()) {/*there is not have connected services*/
                    if (transportManager.enabledAccounts(false) == 1) {/*if there is one services*/
                        IMplusApp.isKeepSelectedStatus = true;
                        transportManager.setGlobalStatus(st, psm, false);
                        transportManager.connectAll();

                    } else {/*otherwise ask to connect all services*/
                        // The status travels to the connect-all dialog through the shared bundle.
                        showConnectAllDialog(st, psm);

                    }

                } else {/*if there is have connected services*/
                    transportManager.setGlobalStatus(st, psm, true);

                }
            }
        }
    }

    /**
     * Forwards the chat buttons to the fragment in chat_fragment; other ids are ignored.
     */
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.chatButtonClose:
            case R.id.message_send_btn:
            case R.id.message_smile_btn:
            case R.id.chatButtonInfo:
            case R.id.chatButtonInvite:
            case R.id.chatButtonMore: {
                ChatFragment chatF = (ChatFragment) getSupportFragmentManager().findFragmentById(R.id.chat_fragment);
                chatF.onClick(v);
                break;
            }
        }
    }

    /**
     * Empty in this class; every tab switch made here, including setTab(String), setTabFromNonUI
     * and setBestTab, ends in this method.
     */
    public void setTab(String tab, Bundle bundle) {
    }

    /**
     * Posts the switch through IMplusApp.mHandler, for callers on background threads such as the
     * push readers.
     */
    public void setTabFromNonUI(final String tab, final Bundle bundle) {
        IMplusApp.mHandler.post(new Runnable() {
            @Override
            public void run() {
                setTab(tab, bundle);
            }
        });
    }

    //Tells the user they are low on memory
    //can be called from other threads
    public void showOutOfMemoryToast() {
        // Uses the application context, so the toast does not need a live activity; any failure is
        // logged and ignored.
        IMplusApp.mHandler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    Context context = IMplusApp.getInstance().getApplicationContext();
                    CharSequence text = IMplusApp.getInstance().getResources().getString(de.evrizo.R.string.out_of_memory_description);
                    int duration = Toast.LENGTH_LONG;
                    Toast toast = Toast.makeText(context, text, duration);
                    toast.show();

                } catch (Throwable t) {
                    Logger.d("Error when trying to show OOM toast");
                }
            }
        });
    }

    /**
     * Instance accessor for the static bundle, so all instances share one bundle.
     */
    public Bundle getBundle() {
        return mainActivityBundle;
    }

    public static void setBundle(Bundle bundle) {
        mainActivityBundle = bundle;
    }

    /**
     * Acts only on phones and only before the first onCreate completes. A tab known to be set up
     * is reopened; otherwise contacts are shown when something is connected or connecting, else
     * accounts.
     */
    public void setBestTab() {
        if (!IMplusApp.isTabletUI() && isFirstStart) {
            if (activeTab != null && tabInited) {
                setTab(activeTab, null);
            } else {
                if (IMplusApp.getTransport().hasConnectedOrInProgress()) {
                    setTab("contacts", null);
                } else {
                    setTab("accounts", null);
                }
            }
        }
    }

    public void setBestTabFromNonUI() {
        IMplusApp.mHandler.post(new Runnable() {
            @Override
            public void run() {
                setBestTab();
            }
        });
    }

    /**
     * Phone only; uses the unread summary kept in settings. Exactly one dialog with unread
     * messages loads that dialog and opens its chat after 200 ms; more than one shows the chats
     * list; none shows contacts when an account auto-connects, else accounts. The summary is then
     * cleared so this runs once per saved summary.
     */
    public void switch2TabOnStart() {
        if (!IMplusApp.isTabletUI()) {
            int count = SettingsManager.getCountDialogsWithUnread();
            if (count == 1) {
                Bundle bundle = new Bundle();
                String dlgKey = SettingsManager.getDialogKeyWithUnread();
                if (StringUtils.isNotEmpty(dlgKey)) {
                    bundle.putString("DIALOG_ID", dlgKey);
                    Logger.d("MainActivity->switch2TabOnStart: switch to chat with dlgKey = " + dlgKey);
                    forceLoadDialogWithUnreadMessages(dlgKey);
                    // forceLoadDialogWithUnreadMessages has already read the transport and login
                    // synchronously, before the settings are cleared below; the delayed runnable
                    // only needs dlgKey.
                    IMplusApp.mHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            setTab("chat", bundle);
                        }
                    }, 200);
                }
            } else if (count > 1) {
                setTab("chats_list");
            } else if (IMplusApp.getTransport() != null && IMplusApp.getTransport().hasAnyTransportsWithAutoconnect()) {
                setTab("contacts");
            } else {
                setTab("accounts");
            }
            // With a count of 1 but an empty key, no tab is switched at all, but the summary is
            // still cleared.
            SettingsManager.setDialogKeyWithUnread(null);
            SettingsManager.setDialogTransportWithUnread(null);
            SettingsManager.setDialogLoginWithUnread(null);
            SettingsManager.setCountDialogsWithUnread(0);
        }
    }

    /**
     * Only when the dialog is not loaded yet: the dialogs with unread messages for the saved
     * transport (its first character) and login are merged into DialogManager. Missing transport
     * or login skips the load.
     */
    private void forceLoadDialogWithUnreadMessages(String dlgKey) {
        DialogContent dc = DialogManager.getDialogByKey(dlgKey);
        if (dc == null) {
            String transport = SettingsManager.getDialogTransportWithUnread();
            String login = SettingsManager.getDialogLoginWithUnread();
            if (StringUtils.isNotEmpty(transport) && StringUtils.isNotEmpty(login)) {
                List<DialogContent> dialogContentList = MessageManager.getInstance().getUnreadMsgDialog(transport.charAt(0), login);
                if (dialogContentList.size() > 0) {
                    for (DialogContent dialogContent : dialogContentList) {
                        DialogManager.addOrMergeDialog(dialogContent);
                    }
                }
            }
        }
    }

    /**
     * Inflates a tab indicator and sets its title; a layout lacking tab_title is logged and
     * returned without a title.
     */
    protected View createTabView(final String text, final TabWidget parent) {
        View tabIndicator = ThemeUtils.getInflater(MainActivity.this).inflate(R.layout.ver4_tab_item, parent, false);
        TextView txtTitle = (TextView) tabIndicator.findViewById(R.id.tab_title);
        if (txtTitle != null) {
            txtTitle.setText(text);
        } else {
            Logger.w("Strange, can't find tab_title view in createTabView() method, title didn't set: " + text);
        }
        return tabIndicator;
    }

    /**
     * Adds a message received by push to its dialog, creating the contact if it is unknown.
     *
     * @param data
     */
    private void createPushIntent(ContentValues data, boolean isLast) {
        // Called on background threads, which is why tab switches use the NonUI variants. Missing
        // data or transport asks for the best tab. For a known account, the contact is found or
        // created and the message added to its dialog. For an unknown account, the last message
        // alerts the user, and the account is set offline. After the last message, every dialog
        // saves its messages.
        if (data == null) {
            setBestTabFromNonUI();
        } else {
            String msgTransport = data.getAsString("tr");
            final String msgLogin = data.getAsString("login");
            final String msgBody = data.getAsString("body");
            final String msgMsgId = data.getAsString("msgId");
            String msgTime = data.getAsString("time");

            char tr = '?';
            if (StringUtils.isNotEmpty(msgTransport)) {
                tr = msgTransport.charAt(0);
            }

            if (!StringUtils.isNotEmpty(msgTransport)) {
                setBestTabFromNonUI();
            } else {
                TransportDescriptor td = IMplusApp.getTransport().getDescriptor(tr, msgLogin);
                if (td != null) {
                    String msgDialogId = data.getAsString("dialogId");
                    String msgCleID = data.getAsString("contactId");
                    String cleKey = ContactListElement.getCLEKey(tr, msgCleID, msgLogin);
                    // Only the string value "1" marks a conference.
                    boolean isConference = "1".equals(data.get("conference"));
                    ContactListElement cle = IMplusApp.getContactList().get(cleKey);
                    // An unknown sender becomes a contact with status 6, the push name, the
                    // undefined group and fromCL false, so the message has somewhere to go.
                    if (cle == null) {
                        cle = new ContactListElement(tr, msgCleID, msgLogin, false);
                        cle.setStatus((byte) 6, true);
                        String contactName = GCMIntentService.extractContactPushName(data);
                        cle.setName(contactName);
                        String gname = IMplusApp.getInstance().getResources().getString(de.evrizo.R.string.undefined_gr_l);
                        cle.setGroupID(gname);
                        cle.setFromCL(false);
                        IMplusApp.getContactList().addElement(cle, false);
                    }
                    DialogContent dialog = DialogManager.findDialog(cle, msgDialogId, isConference);
                    if (dialog != null) {
                        FlurryManager.logAction("open-chat", "push-notification");
                        if (dialog.isConference() && !dialog.isContinueable()) {
                            dialog.setContinuable(true);
                        }
                        long time;
                        // Shifts the push time by the saved gate difference: time "1000500" with a
                        // difference of 500 gives 1000000. A missing or non-numeric time makes
                        // Long.valueOf throw NumberFormatException, which falls back to the
                        // current time.
                        try {
                            time = Long.valueOf(msgTime);
                            time -= Utils.getSavedGateDiff();
                        } catch (NumberFormatException e) {
                            time = System.currentTimeMillis();
                        }

                        addMessagesToDialog(data, msgBody, msgMsgId, time, cle, dialog);
                    } else {
                        Logger.d("Ctrange, can't find/create dialog for push intent, so opening Chats");
                        setTabFromNonUI("chats_list", null);
                    }
                } else {
                    // The alert is shown only for the last message, so a batch from one unknown
                    // account gives one alert.
                    final char unknownTr = tr;
                    if (isLast && !isFinishing()) {
                        IMplusApp.mHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                new SafeAlertDialog.Builder(MainActivity.this, "unknown-transport-dialog")
                                        .setMessage(getString(de.evrizo.R.string.push_unknow_transport, msgLogin, String.valueOf(unknownTr)))
                                        .setPositiveButton(getString(de.evrizo.R.string.ok), new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                UIUtils.safeDialogCancel(dialog);
                                            }
                                        })
                                        .setOnKeyListener(new DialogInterface.OnKeyListener() {
                                            @Override
                                            public boolean onKey(DialogInterface dialog, int i, KeyEvent keyEvent) {
                                                UIUtils.safeDialogCancel(dialog);
                                                return false;
                                            }
                                        })
                                        .show();
                            }
                        });


                    }
                    Logger.w("Received push message (msgID:" + msgMsgId + ") from unknown account, sending it to offline; tr:" + tr + ", lgn:" + msgLogin);
                    IMplusApp.getTransport().setTransportToOffline(tr, msgLogin);
                    setBestTabFromNonUI();
                }
                if (isLast) {
                    if (DialogManager.getDialogs() != null) {
                        Enumeration<DialogContent> dialogContentEnumeration = DialogManager.getDialogs().elements();
                        while (dialogContentEnumeration.hasMoreElements()) {
                            DialogContent dlg = dialogContentEnumeration.nextElement();
                            Logger.e("storing dlg: " + dlg.getDialogKey());
                            dlg.saveMessages();
                        }
                    }
                }
            }
        }
    }

    /**
     * Builds an incoming message with the push name and adds it, raising the dialog's new count by
     * one and setting its last unread text. The contact's own counter rises only for
     * non-conference dialogs.
     */
    private void addMessagesToDialog(ContentValues data, String msgBody, String msgMsgId, long msgTime, ContactListElement cle, DialogContent dialog) {
        String name = GCMIntentService.extractContactPushName(data);
        Message userMsg = new Message(msgMsgId,
                (byte) 0,
                cle.getKey(),
                cle.getLgn(),
                cle.getTransport(),
                name,
                msgBody,
                msgTime,
                false, false);
        dialog.addMessage(userMsg);
        dialog.incDlgNewMessageCount(1);
        dialog.setLastUnreadMessage(msgBody);
        if (!dialog.isConference()) {
            cle.incNewMessages(dialog.getDialogID());
        }
    }

    public static synchronized int getNewMessageCounter() {
        return newMessageCounter;
    }

    /**
     * Adds size messages and, when newUnreadChat is set, one unread chat.
     */
    public static synchronized void incTotalNewMessageCount(int size, boolean newUnreadChat) {
        newMessageCounter += size;
        if (newUnreadChat) {
            unreadChatCounter++;
        }
    }

    public static synchronized int getUnreadChatCounter() {
        return unreadChatCounter;
    }

    /**
     * Removes one unread chat when both sizes are positive.
     */
    public static synchronized void mergeCounter(int dlgMsgSize, int dlgSize) {
        if (dlgMsgSize > 0 && dlgSize > 0) {
            unreadChatCounter--;
        }
    }

    /**
     * Subtracts messages and, if asked, one chat, keeping the chat count from going below zero.
     * Once messages reach zero or less both counters reset: with 3 messages and 2 chats,
     * decTotalNewMessageCount(5, true) gives -2, so both become 0.
     */
    public static synchronized void decTotalNewMessageCount(int size, boolean oneChatRead) {

        newMessageCounter -= size;
        if (oneChatRead && unreadChatCounter > 0) {
            unreadChatCounter--;
        }
        if (newMessageCounter <= 0) {
            newMessageCounter = 0;
            unreadChatCounter = 0;
        }
    }

    public static synchronized void resetChatCounters() {
        unreadChatCounter = 0;
        newMessageCounter = 0;
    }

    /**
     * Posted through IMplusApp.mHandler, so any thread may call it. Tablets use the activity's own
     * tab_counter, phones the one inside chatsTab; the badge shows the unread chat count and hides
     * at zero. Phones without chatsTab skip the update.
     */
    public void updateCounterView() {
        if (chatsTab != null || IMplusApp.isTabletUI()) {
            IMplusApp.mHandler.post(new Runnable() {
                @Override
                public void run() {
                    int unreadChatsCount = getUnreadChatCounter();
                    if (unreadChatsCount > 0) {
                        if (IMplusApp.isTabletUI()) {
                            MainActivity.this.findViewById(R.id.tab_counter).setVisibility(View.VISIBLE);
                            ((TextView) MainActivity.this.findViewById(R.id.tab_counter)).setText(Integer.toString(unreadChatsCount));
                        } else {
                            MainActivity.this.chatsTab.findViewById(R.id.tab_counter).setVisibility(View.VISIBLE);
                            ((TextView) MainActivity.this.chatsTab.findViewById(R.id.tab_counter))
                                    .setText(Integer.toString(unreadChatsCount));
                        }
                    } else {
                        if (IMplusApp.isTabletUI()) {
                            MainActivity.this.findViewById(R.id.tab_counter).setVisibility(View.GONE);
                        } else {
                            MainActivity.this.chatsTab.findViewById(R.id.tab_counter).setVisibility(View.GONE);
                        }
                    }
                    if (!IMplusApp.isTabletUI()) {
                        MainActivity.this.chatsTab.invalidate();
                    }
                }
            });
        }
    }

    /**
     * Marks state as saved so fragment transactions are held back. Stores the tablet's left
     * fragment and any pending XMPP invitation for onCreate to restore, and drops forcedTab.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        isOnSaveInstanceState = true;
        if (outState != null) {
            if (IMplusApp.isTabletUI()) {
                outState.putString("active_left_fragment", getActiveFragment() instanceof ContactsFragment ? "contacts" : "chats_list");
            }
            if (StringUtils.isNotEmpty(invitationDialogID)) {
                outState.putString("xmpp_dlg", invitationDialogID);
                outState.putString("xmpp_cle", invitationContact);
            }
        }
        forcedTab = null;
    }

    /**
     * Back with nothing connected or connecting, or with isOnlyBeepConnected true, exits the whole
     * app instead of only closing the screen. Otherwise a letter or digit starts a search with
     * that character on tablets or while the contacts tab is active; the key then goes to the base
     * class.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean result = false;
        if (keyCode == KeyEvent.KEYCODE_BACK &&
                (!IMplusApp.getTransport().hasConnectedOrInProgress() || IMplusApp.getTransport().isOnlyBeepConnected())) {
            ExitApplicationProcessor.getInstance().exit("MainActivity->onKeyDown");
            finish();
            result = true;
        } else {
            if (keyCode == KeyEvent.KEYCODE_SEARCH) {
                FlurryManager.logAction("search-contacts", "search-key-pressed");
            }
            boolean applySearch = false;
            if (IMplusApp.isTabletUI()) {
                applySearch = true;
            } else if (isContactsTabActive()) {
                applySearch = true;
            }
            // isContactsTabActive returns false in this class, so on phones type-to-search depends
            // on a subclass override.
            if (applySearch &&
                    (Character.isLetter(event.getDisplayLabel()) || Character.isDigit(event.getDisplayLabel()))) {
                startSearch(String.valueOf(event.getDisplayLabel()), false, null, false);
            }
            result = super.onKeyDown(keyCode, event);
        }
        return result;
    }

    /**
     * @return return true is active tab is Contacts
     */
    protected boolean isContactsTabActive() {
        return false;
    }

    /**
     * Puts the status into the shared bundle, creating it if needed, then shows dialog 15, whose
     * Yes button applies the status before connecting all accounts.
     */
    public void showConnectAllDialog(byte status, String psm) {
        Bundle bundle = getBundle();
        if (bundle == null) {
            bundle = new Bundle();
            setBundle(bundle);
        }
        bundle.putBoolean("use_status_parameters", true);
        bundle.putByte("status_parameter", status);
        bundle.putString("psm_parameter", psm);
        if (!isFinishing()) {
            showDialog(15);
        }
    }

    /**
     * Managed dialogs are created once and reused, so the status notices 7, 9 and 37 get fresh
     * content on each show, listing the transports that lack that status. Dialog 39 is set to the
     * current chat's SMP type and question.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        if (id != 39) {
            switch (id) {
                case 7:
                    dialog.setContentView(UIUtils.getInformDialogForUserLayout(this, de.evrizo.R.string.invisible_status_notif,
                            getString(de.evrizo.R.string.st_invisible),
                            IMplusApp.getTransport().getTransportsWithoutStatusSupport((byte) 5),
                            "DONNOT_SHOW_INV_STATUS_NOTIF", (SafeDialog) dialog));
                    break;
                case 9:
                    dialog.setContentView(UIUtils.getInformDialogForUserLayout(this, de.evrizo.R.string.invisible_status_notif,
                            getString(de.evrizo.R.string.st_dnd),
                            IMplusApp.getTransport().getTransportsWithoutStatusSupport((byte) 3),
                            "DONNOT_SHOW_DND_STATUS_NOTIF", (SafeDialog) dialog));
                    break;
                case 37:
                    dialog.setContentView(UIUtils.getInformDialogForUserLayout(this, de.evrizo.R.string.invisible_status_notif,
                            getString(de.evrizo.R.string.st_away),
                            IMplusApp.getTransport().getTransportsWithoutStatusSupport((byte) 2),
                            "awaystatusnotif", (SafeDialog) dialog));
                    break;
            }
        } else {
            ChatFragment fchat = getCurrentChatFragment();
            if (fchat != null) {
                ((SMPAnswerDialog) dialog).setType(fchat.getSMPDialogType(), fchat.getSMPDialogQuestion());
            }
        }
        super.onPrepareDialog(id, dialog);
    }

    /**
     * Bundle-aware creation is used only for dialog 27, the multiple-SMS confirmation, which needs
     * the selected users.
     */
    @Override
    protected Dialog onCreateDialog(int id, Bundle bundle) {
        Dialog result=null;
        switch (id){
            case 27:
                result = createBeepSendMultipleSMSDialog(this, bundle);
                break;
            default:
                result = super.onCreateDialog(id, bundle);
        }
        return result;
    }

    /**
     * Builds managed dialogs by id. Some ids are delegated to the fragment that owns them (chat,
     * templates, accounts), falling back to the base class when that fragment is absent. Results
     * are cached until removeDialog, which is why several handlers call removeDialog before
     * showing.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Logger.d("Show dialog " + id + " in " + getClass().getSimpleName());
        Resources resources = IMplusApp.getInstance().getResources();
        Dialog result=null;
        switch (id){

            case 2: {
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                result = builder
                        .setTitle(resources.getString(de.evrizo.R.string.clear_status_notif))
                        .setPositiveButton(de.evrizo.R.string.ok, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                // Clears the status message of the current global status for 1, 2
                                // and 5 and updates the title when one exists; other statuses keep
                                // their message.
                                byte st = IMplusApp.getTransport().getGlobalStatus();
                                switch (st) {
                                    case 1:
                                        IMplusApp.getTransport().setGlobalStatus(st, "", true);
                                        if (title != null) {
                                            title.setText(MainActivity.this.getString(de.evrizo.R.string.st_online));
                                        }
                                        break;
                                    case 2:
                                        IMplusApp.getTransport().setGlobalStatus(st, "", true);
                                        if (title != null) {
                                            title.setText(MainActivity.this.getString(de.evrizo.R.string.st_away));
                                        }
                                        break;
                                    case 5:
                                        IMplusApp.getTransport().setGlobalStatus(st, "", true);
                                        if (title != null) {
                                            title.setText(MainActivity.this.getString(de.evrizo.R.string.st_invisible));
                                        }
                                        break;
                                }
                                // Removes from StatusManager the saved statuses at positions 4 and
                                // up, then trims the adapter to five entries.
                                StatusAdapter a = new StatusAdapter();
                                StatusManager sm = StatusManager.getInstance();
                                for (int i = 4; i < a.getCount(); i++) {
                                    sm.removeStatus(a.get(i).getId());
                                }
                                while (a.getCount() > 5) {
                                    a.remove(a.getCount() - 1);
                                }
                                a.notifyDataSetInvalidated();
                            }
                        }).setNegativeButton(de.evrizo.R.string.cancel, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {

                            }
                        }).create();
            }
            break;
            case 3:
                // Yes switches the current instance to the accounts tab.
                result = new AlertDialog.Builder(this)
                        .setMessage(getString(de.evrizo.R.string.accaunt_state_dialog_title))
                        .setPositiveButton(getString(de.evrizo.R.string.yes), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                if (MainActivity.getInstance() != null) {
                                    MainActivity.getInstance().setTab("accounts", null);
                                }
                            }
                        })
                        .setNegativeButton(getString(de.evrizo.R.string.no), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {

                            }
                        }).create();
                break;
            case 7:
                result = IMplusActivity.createInformDialogForUser(this, de.evrizo.R.string.invisible_status_notif,
                        getString(de.evrizo.R.string.st_invisible),
                        IMplusApp.getTransport().getTransportsWithoutStatusSupport((byte) 5),
                        "DONNOT_SHOW_INV_STATUS_NOTIF");
                break;
            case 9:
                result = IMplusActivity.createInformDialogForUser(this, de.evrizo.R.string.invisible_status_notif,
                        getString(de.evrizo.R.string.st_dnd),
                        IMplusApp.getTransport().getTransportsWithoutStatusSupport((byte) 3),
                        "DONNOT_SHOW_DND_STATUS_NOTIF");
                break;
            case 37:
                result = IMplusActivity.createInformDialogForUser(this, de.evrizo.R.string.invisible_status_notif,
                        getString(de.evrizo.R.string.st_away),
                        IMplusApp.getTransport().getTransportsWithoutStatusSupport((byte) 2),
                        "awaystatusnotif");
                break;
            case 4:
                result = new AlertDialog.Builder(this)
                        .setMessage(resources.getString(de.evrizo.R.string.no_services_supports_contact_adding_connected))
                        .setPositiveButton(resources.getString(de.evrizo.R.string.ok), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {

                            }
                        }).create();
                break;
            case 11:
                result = new AboutDialog(this);
                break;
            // Location-sharing agreement in a scrolling text view. The button labelled cancel
            // stores false; agreeing stores true and starts the location listeners, or posts the
            // GPS-disabled dialog 6 when location is off.
            case 5: {
                ScrollView editText = new ScrollView(this);
                final TextView tv = new TextView(this);
                tv.setVerticalScrollBarEnabled(true);
                editText.addView(tv);
                tv.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                        return true;
                    }
                });
                tv.setText(de.evrizo.R.string.google_map_agree);
                result = new AlertDialog.Builder(this)
                        .setView(editText)
                        .setPositiveButton(getString(de.evrizo.R.string.cancel), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                SettingsManager.setBooleanProperty("AGREED_LOCATION_SHARE", false);
                            }
                        })
                        .setNegativeButton(getString(de.evrizo.R.string.i_agree), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                SettingsManager.setBooleanProperty("AGREED_LOCATION_SHARE", true);
                                boolean enabled = false;
                                try {
                                    enabled = Utils.isLocationEnabled();
                                } catch (Exception ex) {
                                    Logger.w("LocationManager.isProviderEnabled(); ", ex);
                                }

                                if (enabled) {
                                    Utils.enableLocationListeners();
                                } else {
                                    IMplusApp.mHandler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            if (!isFinishing()) {
                                                showDialog(6);
                                            }
                                        }
                                    });
                                }
                                // Drops dialog 1 so it is rebuilt with the new agreement state.
                                removeDialog(1);
                            }
                        }).create();
            }
            break;
            // Opens the system location settings. When no activity handles that intent, an info
            // alert is shown instead.
            case 6:
                result = new AlertDialog.Builder(this)
                        .setMessage(de.evrizo.R.string.gps_is_disable)
                        .setPositiveButton(de.evrizo.R.string.gps_settings_l, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                try {
                                    startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
                                } catch (ActivityNotFoundException e) {
                                    IMplusApp.getInstance().displayInfoAlert(getString(de.evrizo.R.string.cant_start_activity), null);
                                    Logger.d("Activity not found: GPS settings");
                                }
                                removeDialog(1);
                            }
                        })
                        .setNegativeButton(de.evrizo.R.string.cancel, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {

                            }
                        }).create();
                break;
            // 10 and 39 come from the open chat fragment when there is one.
            case 10:
            case 39:
                if (getCurrentChatFragment() != null) {
                    ChatFragment activechat = getCurrentChatFragment();
                    result = activechat.onCreateDialog(id);
                } else {
                    result = super.onCreateDialog(id);
                }
                break;
            case 12:
                if (getCurrentTemplatesFragment() != null) {
                    TemplatesActivity.TemplatesFragment tf = getCurrentTemplatesFragment();
                    result = tf.makeEditTemplateDialog();
                } else {
                    result = super.onCreateDialog(id);
                }
                break;
            case 28:
                if (getCurrentTemplatesFragment() != null) {
                    TemplatesActivity.TemplatesFragment tf = getCurrentTemplatesFragment();
                    result = tf.makeDeleteAllTemplatesDialog();
                } else {
                    result = super.onCreateDialog(id);
                }
                break;
            // Dialog 13 belongs to the fragment tagged accounts.
            case 13: {
                AccountsFragment accountsFragment = (AccountsFragment) getSupportFragmentManager().findFragmentByTag("accounts");
                if (accountsFragment != null) {
                    result = accountsFragment.onCreateDialog(id);
                } else {
                    result = super.onCreateDialog(id);
                }
            }
            break;
            case 15:
                result = createConnectAllDialog();
                break;
            case 46:
                result = UIUtils.createOTREnableDescAlert(this);
                break;
            case 32: {
                result = IMplusActivity.createBackgroundDataConfirmDialog(this);
            }
            break;
            case 42: {
                result = ImportUtils.createImportFromLiteDialog(this);
            }
            break;
            case 43: {
                result = ImportUtils.createFirstImportFromLiteDialog(this);
            }
            break;

            case 41:
                result = ImportUtils.createDisableMasterPasswordDialog(this);
                break;

            // Yes turns history on for all accounts; No leaves settings as they are.
            case 49: {
                result = new SafeAlertDialog.Builder(this, "Save history dialog").setMessage(IMplusApp.getInstance().getResources().getString(de.evrizo.R.string.chat_history_dialog_text)).setPositiveButton(de.evrizo.R.string.enable_history, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        IMplusApp.getTransport().enableHistoryForAllAccounts(true);
                    }
                }).setNegativeButton(de.evrizo.R.string.disable_history, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                    }
                }).create();
            }
            break;
            default:
                result = super.onCreateDialog(id);

        }
        return result;
    }


    /**
     * On tablets the status menu is offered only for positions outside the built-in block: with
     * start s and count c, positions s to s+c-1 get no menu. Phones use the base class menu.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        if (IMplusApp.isTabletUI()) {
            if (menuInfo != null) {
                int position = ((AdapterView.AdapterContextMenuInfo) menuInfo).position;
                if (position < StatusManager.startposBuiltInStatusesParam || position >= StatusManager.startposBuiltInStatusesParam + StatusManager.countBuiltInStatusesParam) {
                    MenuInflater inflater = getMenuInflater();
                    inflater.inflate(R.menu.statuses_context_menu, menu);
                }
            }
        } else {
            super.onCreateContextMenu(menu, v, menuInfo);
        }
    }

    /**
     * Needs the status dialog's layout to find the status at the clicked position. Edit opens the
     * editor with id, status and text under the keys saveGlobalStatus reads; delete removes it
     * from StatusManager and from the list. Returns false when nothing matched.
     */
    @Override
    public boolean onContextItemSelected(MenuItem aItem) {
        boolean result = false;
        // retrieve the info about the currently selected item
        AdapterView.AdapterContextMenuInfo info = null;
        if (aItem != null) {
            info = (AdapterView.AdapterContextMenuInfo) aItem.getMenuInfo();
        }
        if (info != null) {
            if (StatusDialogLayout.getInstance() != null) {
                StatusAdapter statusAdapter = StatusDialogLayout.getInstance().getStatusAdapter();
                StoredStatus selectedStatus = statusAdapter.get(info.position);
                if (selectedStatus != null) {
                    switch (aItem.getItemId()) {
                        case R.id.menuEdiStatus: {
                            FlurryManager.logAction("edit-status", "MainActivity");
                            Bundle bundle = new Bundle();
                            bundle.putLong("globalstatusid", selectedStatus.getId());
                            bundle.putByte("globalstatus", selectedStatus.getStatus());
                            bundle.putString("globalstatuspsm", selectedStatus.getText());
                            EditGlobalStatusActivity.show(this, bundle);
                            result = true;
                        }
                        break;
                        case R.id.menuDeleteStatus: {
                            FlurryManager.logAction("delete-status", "MainActivity");
                            StatusManager.getInstance().removeStatus(selectedStatus.getId());
                            StatusDialogLayout.getInstance().removeStatus(info.position);
                            result = true;
                        }
                        break;
                        default:
                            result = super.onContextItemSelected(aItem);
                    }
                }
            }
        }
        return result;
    }

    /**
     * Acts only for the first connection in the process. If the accounts tab is active, or on
     * tablets, it clears the saved-state flag and posts a switch to contacts.
     */
    public void transportConnected() {
        synchronized (this) {
            if (firstTransportConnected) {
                return;
            }
            firstTransportConnected = true;
        }
        if ("accounts".equals(activeTab) || IMplusApp.isTabletUI()) {
            isOnSaveInstanceState = false;
            setTabFromNonUI("contacts", null);
        }
    }

    /**
     * Return extra information from Intent
     *
     * @return Real information sends to extra Intent
     */
    public String getSharedData() {
        // Holds "" when nothing was shared or after clearSharedData.
        return shareData;
    }

    public void clearSharedData() {
        shareData = "";
    }

    /**
     * Switches the left panel backgrounds depending on whether a chat is open.
     */
    protected void updateOpenChatGraphicsOnLeftFragment(boolean forceSelectContact) {
        // Both branches differ only in the flag passed to the theme lookups. Missing views are
        // skipped. Padding is reset to zero after each new background, since setBackgroundResource
        // takes the padding of the new drawable.
        final View panel = findViewById(R.id.left_panel_layout);
        View buttonsPanel = findViewById(R.id.left_buttons_layout);
        View statusPanel = findViewById(R.id.account_own_wrapper);
        if (forceSelectContact) {
            mChatOpenedFlag = true;
            if (statusPanel != null) {
                statusPanel.setBackgroundResource(ThemeUtils.getStatusPanelTabletSelector(mChatOpenedFlag));
            }
            if (panel != null) {
                panel.setBackgroundResource(ThemeUtils.getTabletContactsBackground(forceSelectContact));
            }

            if (buttonsPanel != null) {
                buttonsPanel.setBackgroundResource(ThemeUtils.getTabletBottomButtonsBackground(forceSelectContact));
                buttonsPanel.setPadding(0, 0, 0, 0);
            }
        } else {
            mChatOpenedFlag = false;
            if (statusPanel != null) {
                statusPanel.setBackgroundResource(ThemeUtils.getStatusPanelTabletSelector(mChatOpenedFlag));
            }
            if (panel != null) {
                panel.setBackgroundResource(ThemeUtils.getTabletContactsBackground(forceSelectContact));
            }
            if (buttonsPanel != null) {
                buttonsPanel.setBackgroundResource(ThemeUtils.getTabletBottomButtonsBackground(forceSelectContact));
                buttonsPanel.setPadding(0, 0, 0, 0);
            }
        }
    }

    /**
     * Shows the first dialog in DialogManager; returns whether one existed.
     */
    private boolean findAndSetFirstActiveChat() {
        DialogContent dialogContent = DialogManager.first();
        return setActiveChat(dialogContent);
    }

    /**
     * Same as above but uses the most recent dialog.
     */
    public boolean findAndSetLastActiveChat() {
        DialogContent dialogContent = DialogManager.getLastDialog();
        return setActiveChat(dialogContent);
    }

    /**
     * Puts the dialog's key into DIALOG_ID of the shared bundle, then calls onResume on the shown
     * chat fragment. With no dialog, the shared bundle is replaced by an empty one, which also
     * drops its other keys. Returns true only when a dialog was set.
     */
    private boolean setActiveChat(DialogContent dialogContent) {
        boolean result = false;
        ChatFragment chatFragment = getCurrentChatFragment();
        if (dialogContent != null) {
            if (getBundle() == null) {
                mainActivityBundle = new Bundle();
            }
            getBundle().putString("DIALOG_ID", dialogContent.getDialogKey());
            if (chatFragment != null) {
                chatFragment.onResume();
            }
            result = true;
        } else {
            mainActivityBundle = new Bundle();
            if (chatFragment != null) {
                chatFragment.onResume();
            }
        }
        return result;
    }

    /**
     * Finishes itself if the status widget activity is on top when this activity restarts.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        ComponentName topActivity = Utils.getTopActivity(this);
        if (topActivity != null && topActivity.getClassName().equals(StatusWidgetActivity.class.getName())) {
            finish();
        }
    }

    public static boolean isChatOpened() {
        return mChatOpenedFlag;
    }

    /**
     * The pair is consumed by the next onCreate or onResume.
     */
    public static void setForcedTab(String tab, Bundle bundle) {
        forcedTab = tab;
        forcedSetTabBundle = bundle;
    }

    /**
     * Uses the shared bundle as the tab's arguments.
     */
    public void setTab(String tabName) {
        setTab(tabName, getBundle());
    }

    /**
     * With exactly one connected account of transport 'B', IMplusActivity.exitFromApp is used with
     * the active activity; every other case goes through ExitApplicationProcessor.
     */
    public void processMenuExit() {
        TransportManager transportManager = IMplusApp.getTransport();
        if (transportManager != null && transportManager.getConnectedAccounts(false).size() == 1) {
            TransportDescriptor transportDescriptor = (TransportDescriptor) transportManager.getConnectedAccounts(false).get(0);
            if (transportDescriptor.getTrID() == 'B') {
                IMplusActivity.exitFromApp(IMplusApp.getActiveActivity());
            } else {
                ExitApplicationProcessor.getInstance().exit("MainActivity->exitFromIMApplication()");
            }
        } else {
            ExitApplicationProcessor.getInstance().exit("MainActivity->exitFromIMApplication()");
        }
    }

    public boolean getIsStartAppWithParams() {
        return isStartAppWithParams;
    }

    /**
     * Static so other activities can show the same confirmation. Not cancelable: OK closes the
     * invitation activity on phones and builds the SMS intent for the selected users; Cancel only
     * closes. A null bundle gives an empty list and message.
     */
    public static AlertDialog createBeepSendMultipleSMSDialog(final Activity activity, final Bundle bundles) {

        String selectedItems = "";
        if (bundles != null) {
            selectedItems = bundles.getString("selectedItems");
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setMessage(activity.getResources().getString(de.evrizo.R.string.beep_send_multiple_sms_alert, selectedItems)).setCancelable(false).setPositiveButton(activity.getResources().getString(de.evrizo.R.string.ok), new DialogInterface.OnClickListener() {
            public void onClick(final DialogInterface dialog, final int id) {
                if (!IMplusApp.isTabletUI() && activity instanceof BeepSMSInvitationActivity) {
                    activity.finish();
                }
                String selectedUsers = "";
                String[] selectedUsersNames = new String[0];
                if (bundles != null) {
                    selectedUsers = bundles.getString("selectedUsers");
                    selectedUsersNames = bundles.getStringArray("selectedUsersNames");
                }
                BeepSMSInvitationActivity.BeepSMSInvitationFragment.createSMSIntent(selectedUsers, selectedUsersNames);
            }
        }).setNegativeButton(activity.getResources().getString(de.evrizo.R.string.cancel), new DialogInterface.OnClickListener() {
            public void onClick(final DialogInterface dialog, final int id) {
                dialog.cancel();
            }
        });
        return builder.create();
    }

    /**
     * The message shows the number of enabled accounts. Yes reads the status parameters from the
     * shared bundle, clears use_status_parameters so they are applied once, sets the status if
     * asked, connects all accounts and drops the cached dialog. No leaves the cached dialog, whose
     * count the show listener refreshes.
     */
    private AlertDialog createConnectAllDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getInstance());
        builder.setMessage(getResources().getString(de.evrizo.R.string.connect_all_accounts_message, IMplusApp.getTransport().enabledAccounts(false))).setCancelable(false).setPositiveButton(getResources().getString(de.evrizo.R.string.yes), new DialogInterface.OnClickListener() {
            public void onClick(final DialogInterface dialog, final int id) {
                Bundle bundle = getBundle();
                // Example: use_status_parameters true, status_parameter 2 and psm_parameter "busy"
                // lead to setGlobalStatus(2, "busy", false) before connectAll; without the flag
                // the status stays as it is.
                boolean useParams = bundle != null && bundle.containsKey("use_status_parameters") ? bundle.getBoolean("use_status_parameters") : false;
                byte status = 0;
                if (useParams && bundle != null && bundle.containsKey("status_parameter")) {
                    status = bundle.getByte("status_parameter");
                }
                String psm = null;
                if (useParams && bundle != null && bundle.containsKey("psm_parameter")) {
                    psm = bundle.getString("psm_parameter");
                }
                if (bundle != null) {//to avoid double parameters set
                    bundle.putBoolean("use_status_parameters", false);
                }

                final TransportManager transportManager = IMplusApp.getTransport();
                if (useParams) {
                    transportManager.setGlobalStatus(status, psm, false);
                }
                transportManager.connectAll();
                MainActivity.this.removeDialog(15);
            }
        }).setNegativeButton(getResources().getString(de.evrizo.R.string.no), null);
        final AlertDialog alertDialog = builder.create();

        // Show dynamic info of how many accounts will be connected
        if (android.os.Build.VERSION.SDK_INT > android.os.Build.VERSION_CODES.ECLAIR_MR1) {
            // The managed dialog is reused between shows, so its count is recomputed each time it
            // appears.
            dialogSetOnShowListenerAPI8(alertDialog);
        }
        return alertDialog;
    }

    @TargetApi(Build.VERSION_CODES.FROYO)
    private void dialogSetOnShowListenerAPI8(final AlertDialog alertDialog) {
        alertDialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialogInterface) {
                alertDialog.setMessage(getResources().getString(de.evrizo.R.string.connect_all_accounts_message, IMplusApp.getTransport().enabledAccounts(false)));
            }
        });
    }

    /**
     * Starts an animation that was requested while the window had no focus, unless one is already
     * initialising.
     */
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if (hasFocus) {
            if (doConn2GateInFocus) {
                if (!isConn2GateInit) {
                    IMplusApp.getConnectionToGateManager().startAnimation(MainActivity.getInstance());
                }
            }
        }
    }

    /**
     * On phones, the accounts list is marked for reload after a restore.
     */
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        if (!IMplusApp.isTabletUI()) {
            AccountsFragment.reInvalide = true;
        }
    }

    /**
     * After one second, and only if the import has not been done, the activity active at that time
     * is checked and the import from the lite version runs when it qualifies.
     */
    private void showImportFromLiteDialog() {
        IMplusApp.mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (!SettingsManager.getBooleanProperty("importfromlitedone")) {
                    Activity activeActivity = IMplusApp.getActiveActivity();
                    if (activeActivity != null) {
                        if (Utils.isShowLiteImport(activeActivity)) {
                            ImportUtils.importFromLiteVersion(activeActivity, true);
                        }
                    }
                }
            }
        }, 1000);

    }

    /**
     * Runs after each successful connection. The history dialog is shown once: the shown mark is
     * stored before posting, and only when some account has history disabled.
     */
    private void showHistoryNewSaveOptionDialog() {
        if (SettingsManager.isWebHistoryDialogWasNotShown()) {
            if (IMplusApp.getTransport().hasAccountsWithDisabledHistory()) {
                SettingsManager.webHistoryDialogWasShown();
                IMplusApp.mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        showDialog(49);
                    }
                });
            }
        }
    }

    /**
     * Pending XMPP invitation, kept across recreation through onSaveInstanceState and onCreate,
     * and cleared once the user answers.
     */
    private String invitationDialogID;
    private String invitationContact;

    /**
     * Asks the user whether to join the XMPP conference they were invited to.
     *
     * @param cle         - contact the invitation came from
     * @param conferenceJID
     */
    private void showInvitationDialog(final ContactListElement cle, final String conferenceJID) {
        // Yes joins the room with the account the contact belongs to; both answers clear the
        // pending invitation.
        new SafeAlertDialog.Builder(MainActivity.this, "XMPP conferenceInvitation dialog").setMessage(getString(de.evrizo.R.string.invitation_to_group_chat_received, cle.getName(), conferenceJID)).setPositiveButton(getString(de.evrizo.R.string.yes), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                TransportDescriptor descriptor = IMplusApp.getTransport().getDescriptor(cle.getTransport(),  cle.getLgn());
                IMplusApp.getTransport().joinXMPPConferenceRoom(descriptor.getTrID(), descriptor.getLogin(), descriptor.getTransportDescriptorName(), conferenceJID, "", 0);

                invitationDialogID = invitationContact = null;
            }
        }).setNegativeButton(getString(de.evrizo.R.string.no), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                invitationDialogID = invitationContact = null;
            }
        }).show();
    }

    /**
     * Builds the question on whatever activity is active. Yes closes the dialog and starts
     * connecting that account; No only closes it.
     */
    public static void askForStartConnection(final char transport, final String lgn) {
        SafeAlertDialog.Builder builder = new SafeAlertDialog.Builder(IMplusApp.getActiveActivity(), "Connect to disconnected transport");
        builder
                .setMessage(IMplusApp.getActiveActivity().getString(de.evrizo.R.string.connect_to_disconnected_transport, lgn))
                .setPositiveButton(IMplusApp.getActiveActivity().getString(de.evrizo.R.string.yes), new DialogInterface.OnClickListener() {
                    public void onClick(final DialogInterface dialogInterface, final int i) {
                        UIUtils.safeDialogCancel(dialogInterface);
                        IMplusApp.getTransport().startConnecting(transport, lgn);
                        Logger.i("The user has confirmed connection to the transport");
                    }
                })
                .setNegativeButton(IMplusApp.getActiveActivity().getString(de.evrizo.R.string.no), new DialogInterface.OnClickListener() {
                    public void onClick(final DialogInterface dialogInterface, final int i) {
                        UIUtils.safeDialogCancel(dialogInterface);
                    }
                })
                .show();

    }
}
