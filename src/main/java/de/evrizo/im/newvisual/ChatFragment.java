/*
 * Shows one open chat at a time inside a ViewPager whose pages are the open dialogs, and runs the
 * message box, sending, file attachments, typing notifications in both directions, OTR prompts and
 * conference events for whichever dialog is current. onActivityCreated must run first. It wires
 * the views, builds the pager adapter and registers the message, media and preference listeners,
 * and onResume stops early until that has happened. onResume then takes the dialog key from
 * MainActivity's bundle or the intent extras, and swiping to another page reassigns the dialog
 * field through chatPageListener. Unsent text is kept in the static msgMessage table keyed by
 * dialog key, so drafts survive page switches and fragment recreation. Callbacks from network,
 * timer and manager threads post their view work to IMplusApp.mHandler, and netListener is
 * attached only between onResume and onPause.
 */
package de.evrizo.im.newvisual;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Rect;
import android.graphics.drawable.AnimationDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.ContactsContract;
import android.provider.MediaStore;
import android.provider.MediaStore.MediaColumns;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.text.format.Time;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import de.evrizo.R;
import de.evrizo.im.base.IMplusApp;
import de.evrizo.im.media.MediaCache;
import de.evrizo.im.media.MediaListener;
import de.evrizo.im.model.ChatListState;
import de.evrizo.im.model.ChatViewPage;
import de.evrizo.im.model.ChatViewPagerAdapter;
import de.evrizo.im.model.ContactListElement;
import de.evrizo.im.model.Message;
import de.evrizo.im.model.listeners.ChatPageListener;
import de.evrizo.im.model.listeners.ChatsStateListener;
import de.evrizo.im.model.listeners.PreferencesListener;
import de.evrizo.im.net.NetListener;
import de.evrizo.im.net.TransportDescriptor;
import de.evrizo.im.net.TransportManager;
import de.evrizo.im.net.httpupload.HttpFileDescriptor;
import de.evrizo.im.net.httpupload.HttpFileUploader;
import de.evrizo.im.newvisual.ads.AdsFragment;
import de.evrizo.im.newvisual.components.LinearLayoutFixed;
import de.evrizo.im.newvisual.components.SafeAlertDialog;
import de.evrizo.im.newvisual.iap.IAPShopActivity;
import de.evrizo.im.newvisual.model.ChatMessageAdapter;
import de.evrizo.im.newvisual.model.DialogContent;
import de.evrizo.im.newvisual.model.SmileExtendedItem;
import de.evrizo.im.newvisual.model.UserInfo;
import de.evrizo.im.util.Informer;
import de.evrizo.im.util.Logger;
import de.evrizo.im.util.ThemeUtils;
import de.evrizo.im.util.UIUtils;
import de.evrizo.im.util.Utils;
import de.evrizo.im.util.avatars.AvatarManager;
import de.evrizo.im.util.managers.DialogManager;
import de.evrizo.im.util.managers.FlurryManager;
import de.evrizo.im.util.managers.KeyboardManager;
import de.evrizo.im.util.managers.MessageManager;
import de.evrizo.im.util.managers.OTRManager;
import de.evrizo.im.util.managers.RateDialogManager;
import de.evrizo.im.util.managers.ResourceManager;
import de.evrizo.im.util.managers.SettingsManager;
import de.evrizo.im.util.managers.SmileysManager;
import de.evrizo.inappbilling.items.ProductsCode;

import java.io.File;
import java.io.IOException;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Locale;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.lang.StringUtils;

@SuppressWarnings("deprecation")
public class ChatFragment extends AdsFragment implements LinearLayoutFixed.ISoftKeyboardListener
{
    /**
     * The swipe thresholds are given in density-independent units and converted to pixels once,
     * when the class loads. For example, with RESDENSITY 2.0 they become 240, 200 and 400 pixels.
     */
    public final static int        SWIPE_MIN_DISTANCE         = (int)(120.0f * IMplusApp.RESDENSITY);
    public final static int        SWIPE_MAX_OFF_PATH         = (int)(100.0f * IMplusApp.RESDENSITY);
    public final static int        SWIPE_THRESHOLD_VELOCITY   = (int)(200.0f * IMplusApp.RESDENSITY);
    
    /**
     * Static, so it describes whichever instance ran onResume or onPause last. It becomes true
     * only on onResume's DIALOG_ID path and false in onPause. isCurrentDialog combines it with the
     * key comparison.
     */
    private static boolean         isActive                   = false;
    
    /**
     * Unsent message text per dialog key, shared by all instances because it is static.
     * saveMessage, saveMessageIncludeBlank and the page-change listener fill it. reinitChatView
     * reads it back into the box. Entries are removed after a send, when a chat is closed and in
     * dialogClosed.
     */
    private static final Hashtable<String, String> msgMessage = new Hashtable<String, String>();
    
    /**
     * Static timer shared by every instance, on which the own-typing "stop" tasks run. taskTyping
     * holds the pending task. A non-null value means a typing session has been announced and will
     * end after 5000 ms without further edits.
     */
    public static final Timer        timerTyping              = new Timer("typing-notif-timer");
    public static TimerTask          taskTyping               = null;
    
    /**
     * Second static timer, for hiding the peer's typing indicator. It is used only for transports
     * whose typing mode is WithoutStop, where no stop event arrives. taskStopTyping is the pending
     * hide task, cancelled by stopTimerForHideTypingNotification.
     */
    public static final Timer        timerStopTyping          = new Timer("stop-typing-notif-timer");
    public static TimerTask          taskStopTyping           = null;
    
    /** This field indicated where onPageSelected call from onResume from
     * this ChatFragment or by gesture/animated swipe */
    private static boolean         isCallFromOnPageSelected   = false;
    /** This field indicated switch (from portrait mode to landscape for ex.)
     * orientation*/
    private static boolean         isOrientationChanged       = false;
    
    /**
     * Each page of the pager holds one open dialog. The current item decides what getMessageList,
     * getMessageAdapter and getListView return, and initChatView creates both objects together.
     */
    private ViewPager              chatPager;
    private ChatViewPagerAdapter   chatPagerAdapter;
    
    private RelativeLayout         backToChats;
    private RelativeLayout         backToContacts;
    private ImageView              statusIcon;
    private ImageView              transportIcon;
    private TextView               textTitle;
    private LinearLayout           shadowTop;
    
    /**
     * typingText shows the peer-typing line next to typingIcon. hideTypingNotification
     * dereferences it without a null check, so the layout must contain typingTextView.
     */
    private TextView               typingText;
    private EditText               message_box;
    /**
     * Text appended to the message box by the next reinitChatView and then reset to empty.
     * updateSendField and onResume (TEMPLATE_TEXT extra) set it.
     */
    private String                 templateText               = "";
    private String                 quoteText                  = "";
    
    /**
     * The dialog shown right now. onResume, onActivityCreated (saved state) and onPageSelected set
     * it. dialogClosed, doCloseChat and onDestroy clear it. Most methods treat null as nothing to
     * show.
     */
    private DialogContent          dialog;
    /**
     * Contact that owns the current dialog. It stays null for conferences and for dialogs whose
     * owner key is not in the contact list. setCLEToChat and actualizeCle keep it in step with the
     * dialog.
     */
    private ContactListElement     cle;
    /**
     * Dialog key saved by sendMediaFile when a picker is opened and read by httpUploadFile after
     * the picker returns. Because it is static it outlasts the instance that opened the picker.
     */
    private static String          uploadFromDialog;
    
    /**
     * Camera output file chosen in sendMediaFile. onActivityResult reads it for request 13 and
     * sets it back to null, because the camera result carries no path of its own.
     */
    private static Uri             uploadPictureFileUri;
    private View                   topPanel;
    private DialogListPosition     dialogListPosition;
    private LinearLayout           panelBottom;
    private ImageView              typingIcon;
    private AnimationDrawable      typingAnimation;
    /**
     * Single-thread executor, so queued uploads run one after another. The same queue is handed to
     * HttpFileUploader and to UploadDetailsActivity.getListener.
     */
    private ExecutorService        queue                      = Executors.newSingleThreadExecutor();
    private ImageView              smileButton;
    /**
     * True when the chat was opened from the contacts screen. It is read from saved state, intent
     * extras and the MainActivity bundle, in that order, and saved again in onSaveInstanceState.
     */
    private boolean                isCalledFromContacts       = false;
    /**
     * Last text seen by the message-box watcher. It is null until the first change event, which
     * only records a baseline. Later events compare against it so that events which do not change
     * the text send nothing.
     */
    private String                 prevTypedString            = null;
    
    /**
     * The toast last returned by Informer.showNormalToast. Every call here passes it back in and
     * stores the result.
     */
    private Toast                  shownToast;
    
    /**
     * Set when text is typed while OTR is enabled. If OTR has ended by send time, sendMessageText
     * asks for confirmation first. Sending or finishing OTR from the menu clears it.
     */
    private boolean                isTypingOTRMessage;
    
    private int                    currentOrientation;
    
    /**
     * Type and question of an incoming SMP request. onSMPRequested stores them before asking for
     * dialog 39, and onCreateDialog and the getters read them back.
     */
    private int                    smpDialogType;
    private String                 smpDialogQuestion;
    
    /**
     * Gate for onResume: it is set at the start of onActivityCreated and cleared in onDestroy.
     * onResume only logs and returns while it is false, because the views and adapter are not
     * built yet.
     */
    private boolean                isOnActivityCreated        = false;
    
    /**
     * Set by the close button through handleActionUserClosedChat. onPause then skips storing the
     * list scroll position and clears the flag again.
     */
    private boolean                closeManuallyByUser;
    
    /**
     * Timer for the delayed user-info request made when a 'B' dialog opens. Creation and
     * cancelUserInfoUpdateTimer synchronize on this fragment, and onPause and dialogClosed cancel
     * it.
     */
    private Timer                  userInfoTimer;
    private TextView               textLastSeen;
    /**
     * Formatted "last seen" text for the top panel. An empty value hides textLastSeen. It is reset
     * when a dialog opens and filled by setLastSeen.
     */
    private String                 lastSeen                   = "";
    
    /**
     * Tag of the selected smile tab. updateSmileButtonImage calls equals on it, so it must not be
     * null when that method runs.
     */
    private String                 currentTabTag;
    
    /**
     * Set by startOTRIfEnable when the account is still connecting. The next matching
     * statusChanged callback clears it and retries the OTR start, and onPause drops it.
     */
    private boolean                needStartOTRAfterConnection = false;
    
    /**
     * The single watcher on the message box. A non-null value stops initMessageBoxHandler from
     * adding a second one. reinitChatView removes it before setting text, so restored drafts do
     * not trigger typing notifications.
     */
    private TextWatcher textWatcher;
    /**
     * The instance that ran onActivityCreated last. The static helpers isActiveDialog,
     * isCurrentDialog and getInstance read it, and nothing here sets it back to null.
     */
    private static ChatFragment instance;
    /**
     * Static keyboard state written by onSoftKeyboardShown. onResume keeps the keyboard open if it
     * was showing before the pause.
     */
    private static boolean isKeyboardShown;
    
    /**
     * Passes its name to AdsFragment's constructor.
     */
    public ChatFragment()
    {
        super("ChatFragment");
    }
    
    /**
     * Starts the 5000 ms countdown after which a typing "stop" is sent. Timer.schedule throws
     * IllegalStateException when the task was already scheduled or the timer was cancelled. That
     * case is caught and only logged. The method is synchronized on this instance, not on the
     * static fields it writes.
     */
    public synchronized void scheduleTypingTimer()
    {
        try
        {
            timerTyping.schedule(taskTyping = new TimerTask()
            {
                @Override
                public void run()
                {
                    // Runs on the timer thread. It sends the stop notification and clears the
                    // reference, so the next edit is seen as a new typing session and sends a
                    // fresh start.
                    stopSendTyping();
                    taskTyping = null;
                }
            }, 5000);
        } 
        catch(Throwable t)
        {
            Logger.w("Error scheduling typing delay timer, probably it's already scheduled.");
        }
    }
    
    /**
     * Hides the peer-typing indicator 5000 ms after it was last shown, for transports that never
     * report an end of typing. The task only posts to the main handler, because
     * hideTypingNotification changes views.
     */
    public synchronized void scheduleStopSendTypingTimer()
    {
        try
        {
            timerStopTyping.schedule(taskStopTyping = new TimerTask()
            {
                @Override
                public void run()
                {
                    IMplusApp.mHandler.post(new Runnable()
                    {
                        
                        @Override
                        public void run()
                        {
                            hideTypingNotification();
                        }
                    });
                }
            }, 5000);
        } 
        catch(Throwable t)
        {
            Logger.w("Error scheduling stoptyping delay timer, probably it's already scheduled.");
        }
    }
    
    /**
     * Posted to the main thread because callers run on network threads. findOrAddDialog adds a
     * page for a dialog the pager does not yet hold, and the panel is refreshed so the position
     * indicator counts it.
     */
    private void updateDialogInChatPager(final String dialogKey)
    {
        IMplusApp.mHandler.post(new Runnable()
        {
            @Override
            public void run()
            {
                chatPagerAdapter.findOrAddDialog(dialogKey);
                chatPagerAdapter.notifyDataSetChanged();
                
                updateBottomPanel();
            }
        });
    }
    
    public ChatViewPagerAdapter getChatPagerAdapter()
    {
        return chatPagerAdapter;
    }
    
    /**
     * Page for the current pager index. It needs chatPagerAdapter and chatPager to be set, so it
     * can only be used after initChatView.
     */
    private ChatViewPage getMessageList()
    {
        return chatPagerAdapter.getItem(chatPager.getCurrentItem());
    }
    
    /**
     * True only while a fragment is resumed on a dialog and that fragment's dialog has the given
     * key.
     */
    public static boolean isCurrentDialog(String dialogKey)
    {
        return isActive && isActiveDialog(dialogKey);
    }
    
    /**
     * Works statically through the last instance. StringUtils.equals treats two nulls as equal, so
     * a null key matches a dialog whose key is null.
     */
    public static boolean isActiveDialog(String dialogKey)
    {
        return (instance != null) && (instance.dialog != null) &&
                StringUtils.equals(instance.dialog.getDialogKey(), dialogKey);
    }
    
    /**
     * Picks the tablet or phone layout. The 30-pixel page margin leaves a gap between neighbouring
     * chats while swiping.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
    Bundle savedInstanceState)
    {
        View rootView = null;
        if(IMplusApp.isTabletUI())
        {
            rootView = inflater.inflate(
                    de.evrizo.implusfull.R.layout.ver6_chat_activity_tablet, container, false);
        }
        else
        {
            rootView = inflater.inflate(
                    de.evrizo.implusfull.R.layout.ver6_chat_activity_phone, container, false);
        }
        
        ViewPager pager = rootView != null ? (ViewPager)rootView.findViewById(de.evrizo.implusfull.R.id.chatpager) : null;
        if (pager != null) pager.setPageMargin(30);
        
        return rootView;
    }
    
    /**
     * Synchronized with the timer creation in dialogOpened, so a timer cannot be replaced while it
     * is being cancelled.
     */
    private synchronized void cancelUserInfoUpdateTimer()
    {
        if (userInfoTimer != null)
        {
            userInfoTimer.cancel();
            userInfoTimer = null;
        }
    }
    
    /**
     * Restores the dialog from saved state, takes the contacts flag from the intent, registers the
     * listeners that onDestroy removes, looks up all views and builds the pager. onResume depends
     * on everything set up here.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);

        Logger.d("+ " + this.getClass().getSimpleName() + ".onActivityCreated();");
        
        isOnActivityCreated = true;
        
        if (savedInstanceState != null)
        {
            // The saved key is used only when no dialog is set yet. DialogManager may not know the
            // key, in which case dialog stays null and onResume decides what to show.
            if(dialog == null)
            {
                String dialogKey = savedInstanceState.getString("DIALOG_ID");
                if(StringUtils.isNotEmpty(dialogKey))
                    dialog = DialogManager.getDialogByKey(dialogKey);
            }
            // A missing key counts as false rather than keeping the previous value.
            isCalledFromContacts = savedInstanceState.containsKey("START_FROM_CONTACTS") &&
                    savedInstanceState.getBoolean("START_FROM_CONTACTS");
        }
        Activity parent = getActivity();
        
        // The launching intent's START_FROM_CONTACTS value, when present, overrides the saved one.
        Intent intent = parent.getIntent();
        if(intent != null)
        {
            Bundle extras = intent.getExtras();
            if(extras != null && extras.containsKey("START_FROM_CONTACTS"))
                isCalledFromContacts = extras.getBoolean("START_FROM_CONTACTS");
        }
        // Set before the listeners are registered, so the static helpers already see this fragment
        // when callbacks start.
        instance = this;
        // These three registrations are paired with the removals in onDestroy, not onPause, so
        // they stay active while the fragment is paused.
        MessageManager.getInstance().addMsListener(chatsStateListener);
        MediaCache.getInstance().addMediaListener(mediaListener);
        Preferences.addPreferencesListener(prefListener);
        
        // On phones the chat layout is a LinearLayoutFixed that reports keyboard changes through
        // onSoftKeyboardShown. Tablets instead measure the window in checkKeyboardShown.
        if (!IMplusApp.isTabletUI())
        {
            View chatLayout = parent.findViewById(de.evrizo.implusfull.R.id.chatLinearLayout);
            if (chatLayout instanceof LinearLayoutFixed)
            {
                ((LinearLayoutFixed)chatLayout).setListener(this);
            }
        }
        
        statusIcon = (ImageView)parent.findViewById(de.evrizo.implusfull.R.id.statusIcon);
        textTitle = (TextView)parent.findViewById(de.evrizo.implusfull.R.id.txtTitle);
        textLastSeen = (TextView)parent.findViewById(de.evrizo.implusfull.R.id.txtLastSeen);
        transportIcon = (ImageView)parent.findViewById(de.evrizo.implusfull.R.id.transportIcon);
        
        // For an Arabic default locale the title and last-seen text are right-aligned through
        // their LinearLayout gravity.
        if (StringUtils.equalsIgnoreCase(Locale.getDefault().getLanguage(), "ar"))
        {
            setGravityToRightForArabic(textTitle);
            setGravityToRightForArabic(textLastSeen);
        }
        
        // top panel
        backToChats = (RelativeLayout)parent.findViewById(de.evrizo.implusfull.R.id.backToChats);
        backToContacts = (RelativeLayout)parent.findViewById(de.evrizo.implusfull.R.id.backToContacts);
        topPanel = parent.findViewById(de.evrizo.implusfull.R.id.panelTop);
        shadowTop = (LinearLayout)parent.findViewById(de.evrizo.implusfull.R.id.shadowTop);
		
        // Must run before any pager access. It creates chatPagerAdapter, which getMessageAdapter,
        // updateBottomPanel and the listeners use.
        initChatView();
        
        message_box = (EditText)parent.findViewById(de.evrizo.implusfull.R.id.message_box);
        
        // Adds the short-message text variation to the box's input type, which input methods may
        // use to offer an emoticon key. The variation is ORed in, so the existing class and flags
        // are kept.
        if(SettingsManager.isSmileKeyEnabled())
        {
            int inputType = message_box.getInputType();
            inputType |= InputType.TYPE_TEXT_VARIATION_SHORT_MESSAGE;
            message_box.setInputType(inputType);
        }
        
        if (message_box != null)
        {
            // Enter sends the message when the setting allows. Returning false lets the EditText
            // treat Enter normally and insert a line break. Shift or Ctrl are checked only on
            // tablets, so on phones a modified Enter still sends.
            message_box.setOnKeyListener(new View.OnKeyListener()
            {
                @Override
                public boolean onKey(View v, int keyCode, KeyEvent event)
                {
                    boolean handled = true;
                    boolean shiftOrCtrlPressed = false;
                    if (IMplusApp.isTabletUI())
                    {
                        if (event.isShiftPressed() || safeCheckIsCtrlPressedAPI11(event))
                        {
                            shiftOrCtrlPressed = true;
                        }
                    }
                    
                    // Only ACTION_DOWN is handled, so the matching ACTION_UP returns false and one
                    // key press sends one message.
                    if (event.getAction() == KeyEvent.ACTION_DOWN &&
                            keyCode == KeyEvent.KEYCODE_ENTER && !shiftOrCtrlPressed)
                    {
                        if (SettingsManager.shouldSendOnEnter())
                        {
                            try
                            {
                                // If sending throws, the key is reported as unhandled so the box
                                // still processes it.
                                sendMessageFromTextField(true);
                            } 
                            catch(Exception e)
                            {
                                Logger.w("Some exception in ChatActivity.message_box.onKey()", e);
                                handled = false;
                            }
                        } 
                        else
                        {
                            handled = false;
                        }
                    } 
                    else
                    {
                        handled = false;
                    }
                    return handled;
                }
                
                // KeyEvent.isCtrlPressed exists from API 11. Any exception it throws is treated as
                // Ctrl not pressed.
                @TargetApi(Build.VERSION_CODES.HONEYCOMB)
                private boolean safeCheckIsCtrlPressedAPI11(KeyEvent e)
                {
                    boolean isCtrlPressed = false;
                    try
                    {
                        isCtrlPressed = e.isCtrlPressed();
                    } 
                    catch(Exception ignore)
                    {
                    }
                    return isCtrlPressed;
                }
            });
            // Focus failures are logged and ignored, so setup continues.
            try
            {
                message_box.requestFocus();
            } 
            catch(Exception ex)
            {
                Logger.e("Error while requesting focus in ChatFragment.onActivityCreated()", ex);
            }
        }
        // Applies the text appearance from SettingsManager.getInputStyle. It does nothing until
        // both the box and the activity exist.
        updateMessageBoxStyle();
        
        dialogListPosition = (DialogListPosition)parent.findViewById(de.evrizo.implusfull.R.id.dialogListPosition);
        typingIcon = (ImageView)parent.findViewById(de.evrizo.implusfull.R.id.imageViewTyping);
        // The background must be an animation drawable, because showTypingNotification casts
        // typingIcon's background to AnimationDrawable. If setting it fails, the failure is only
        // logged.
        if(typingIcon != null)
        {
            try
            {
                typingIcon.setBackgroundResource( ThemeUtils.getTypingAnimation() );
            } 
            catch(Throwable t)
            {
                Logger.e("Set BG for the Typing image", t);
            }
        }
        typingText = (TextView)parent.findViewById(de.evrizo.implusfull.R.id.typingTextView);
        panelBottom = (LinearLayout)parent.findViewById(de.evrizo.implusfull.R.id.panelBottom);
        smileButton = (ImageView)parent.findViewById(de.evrizo.implusfull.R.id.message_smile_btn);
        
        // Widens the clickable area of the smile button into its parent by 70, using
        // UIUtils.touchDelegate. The send button gets the same treatment below.
        if(smileButton != null)
        {
            UIUtils.touchDelegate(smileButton, (View)smileButton.getParent(), 70);
        }
        
        // Read before updateSmileButtonImage, which calls equals on currentTabTag.
        currentTabTag = SettingsManager.getSelectedSmileTabTag();
        updateSmileButtonImage();
        
        View btnSendBtn = parent.findViewById(de.evrizo.implusfull.R.id.message_send_btn);
        if(btnSendBtn != null)
        {
            UIUtils.touchDelegate(btnSendBtn, (View)btnSendBtn.getParent(), 70);
        }
        
        // The screen opens with the keyboard hidden. onResume may leave it open later, depending
        // on isKeyboardShown.
        hideKeyboard();

        // Asks once about OTR when OTR has been bought and the info dialog has not been shown yet.
        // The runnable waits 1000 ms and does nothing while cle is still null. In that case the
        // shown flag stays unset, and a later onActivityCreated tries again.
        if (OTRManager.getInstance().isOTRPurchased() && !SettingsManager.isShownCleOTREnableDialog())
        {
            IMplusApp.mHandler.postDelayed(new Runnable()
            {
                
                @Override
                public void run()
                {
                    if (cle != null)
                    {
                        // The contact key is put under cleKeyToShowOTREnableInfo in the shared
                        // SettingsManager.showDialogExtras bundle, which is created on first use,
                        // before the host activity is asked for dialog 46.
                        if (SettingsManager.showDialogExtras == null)
                        {
                            SettingsManager.showDialogExtras = new Bundle();
                        }
                        SettingsManager.showDialogExtras.putString("cleKeyToShowOTREnableInfo", cle.getKey());
                        
                        Activity parent = getActivity();
                        if (parent != null)
                        {
                            parent.showDialog(46);
                        }
                        // Recorded only when a contact was present, so the prompt is not repeated
                        // after it has been offered.
                        SettingsManager.setShownCleOTREnableDialog(true);
                    }
                }
            }, 1000);
        }
        
        // Stores the orientation from getScreenOrientation at setup time.
        currentOrientation = getScreenOrientation();
    }
    
    /**
     * Assumes the view sits in a LinearLayout. Other parents' layout params would make the cast
     * throw ClassCastException.
     */
    private void setGravityToRightForArabic(TextView view)
    {
        LinearLayout.LayoutParams lllp = (android.widget.LinearLayout.LayoutParams)view.getLayoutParams();
        lllp.gravity = Gravity.RIGHT;
        view.setLayoutParams(lllp);
    }
    
    /**
     * Adds the typing watcher at most once. It needs both the box and a contact, so a conference
     * without an owner contact gets no watcher and sends no typing events. reinitChatView removes
     * the watcher and calls this again whenever the chat is reinitialised.
     */
    public void initMessageBoxHandler()
    {
        if(message_box != null && cle != null && textWatcher == null)
        {
            message_box.addTextChangedListener(textWatcher = new TextWatcher()
            {
                // Two typing schemes run side by side, chosen by the transport's typing mode. For
                // example, with a mode other than None and WithoutStop: the first event only
                // stores prevTypedString. Changing "he" to "hel" with no task pending sends a
                // start and schedules the 5000 ms stop. Typing "hell" next cancels that task and
                // schedules a new one. Clearing the box sends the stop at once.
                public void onTextChanged(CharSequence s, int start, int before, int count)
                {
                    if(cle != null)
                    {
                        char trID = cle.getTransport();
                        
                        String newStr = String.valueOf(s);
                        // An empty text does not update the dialog's modification time or the OTR
                        // typing flag.
                        if(dialog != null && StringUtils.isNotEmpty(newStr))
                        {
                            if(IMplusApp.getTransport().getTrTypingSupport(trID) ==
                                    TransportManager.TransportTypingMode.WithoutStop)
                            {
                                // WithoutStop transports get a repeated start, at most once per
                                // 5000 ms since the last send. For example, a last send 3200 ms
                                // ago sends nothing, and one 5100 ms ago sends again.
                                // startSendTyping updates the timestamp this reads.
                                long lastSend = System.currentTimeMillis() - dialog.getLastSendTyping();
                                if(lastSend > 5000)
                                {
                                    startSendTyping();
                                }
                            }
                            
                            // Any non-empty edit marks the dialog as modified.
                            dialog.updateLastModified();
                            
                            // remember that the text was typed while OTR was on
                            if(dialog.isOTREnabled())
                                isTypingOTRMessage = true;
                        }
                        
                        // check message for sending typing update
                        if(IMplusApp.getTransport().getTrTypingSupport(trID) !=
                                TransportManager.TransportTypingMode.None)
                        {
                            // The first event after the watcher is added only records a baseline
                            // and sends no notification.
                            if(prevTypedString == null) prevTypedString = newStr;
                            else
                            { // prevTypedString != null
                                // Events that leave the text unchanged, such as composing-span
                                // updates, are ignored here.
                                if(!StringUtils.equals(prevTypedString, newStr))
                                { // string has changed
                                    // A pending task means a session is running. Cancelling it
                                    // without sending a start keeps one start per session, and the
                                    // countdown is re-armed below.
                                    if(taskTyping != null)
                                    {
                                        taskTyping.cancel();
                                        taskTyping = null;
                                    } 
                                    else
                                    { // taskTyping == null
                                        // No pending task means no session is announced yet, so
                                        // the start goes out before the countdown is scheduled.
                                        if(StringUtils.isNotEmpty(newStr))
                                        {
                                            startSendTyping();
                                        }
                                    }
                                    
                                    // Non-empty text restarts the 5000 ms idle countdown, while
                                    // empty text ends the session right away.
                                    if(StringUtils.isNotEmpty(newStr))
                                    {
                                        scheduleTypingTimer();
                                    } else
                                    {
                                        stopSendTyping();
                                    }
                                    
                                    // Updated only when the text changed, so the next comparison
                                    // is made against the last real change.
                                    prevTypedString = newStr;
                                }
                            }
                        }
                    }
                }
                
                @Override
                public void afterTextChanged(Editable s)
                {
                }

                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after)
                {
                }
            });
        }
    }
    
    /**
     * Returns early while the box or the activity is missing, so it can be called from the
     * preference listener at any time.
     */
    private void updateMessageBoxStyle()
    {
        Activity parent = getActivity();
        if (message_box == null || parent == null) return;
        message_box.setTextAppearance(parent, SettingsManager.getInputStyle());
    }
    
    /**
     * Takes the dialog key from MainActivity's bundle, falling back to the intent extras. It
     * selects and refreshes the matching page and stores the dialog. A dialog that is missing, or
     * a non-conference without an owner contact, sends tablets to the empty view and phones back
     * to MainActivity. Without any key, phones finish and tablets keep the previous dialog or show
     * the empty view. The rest sets up focus, keyboard, ads, the net listener and OTR.
     */
    @Override
    public void onResume()
    {
        super.onResume();
        
        // The intent extras are read before the isOnActivityCreated gate, so the contacts flag is
        // refreshed even when the rest of onResume is skipped.
        Bundle extras = null;
        Activity parent = getActivity();
        if (parent != null)
        {
            Intent intent = parent.getIntent();
            if (intent != null)
            {
                extras = intent.getExtras();
                if (extras != null)
                {
                    isCalledFromContacts = extras.containsKey("START_FROM_CONTACTS")
                        && extras.getBoolean("START_FROM_CONTACTS");
                }
            }
        }
        
        // Stops here if the views and adapter from onActivityCreated are not ready.
        if(!isOnActivityCreated)
        {
            Logger.e("Can not Resume ChatFragment - " +
            "onActivityCreated was not call");
            return;
        }
        
        // MainActivity's bundle takes priority over the intent extras.
        MainActivity main = MainActivity.getInstance();
        Bundle bundle = null;
        if (main != null)
        {
            bundle = main.getBundle();
        }
        if(bundle == null) bundle = extras;
        
        // An empty DIALOG_ID counts as no key at all and takes the else branch below.
        if(bundle != null && !StringUtils.isEmpty(bundle.getString("DIALOG_ID")))
        {
            if (IMplusApp.isTabletUI())
            {
                setNotEmptyChatView_TabletUI();
            }
            
            // The bundle's contacts flag, when present, overrides the one taken from the intent.
            if(bundle.containsKey("START_FROM_CONTACTS"))
                isCalledFromContacts = bundle.getBoolean("START_FROM_CONTACTS");
            final String bundleDlgId = bundle.getString("DIALOG_ID");
            Logger.d("Searching dialog obj by DLG_ID from bundle: " + bundleDlgId);
            // Searches the dialog by key. The local variable shadows the field until it is
            // assigned below.
            DialogContent dialog = DialogManager.getDialogByKey(bundleDlgId);
            
            // When the dialog already has a page, the page is reinitialised and selected. If this
            // changes the current item, ViewPager calls chatPageListener.onPageSelected, which
            // sets isCallFromOnPageSelected, so the OTR start further down is skipped.
            if(chatPagerAdapter != null && dialog != null && StringUtils.isNotEmpty(dialog.getDialogKey()))
            {
                int position = chatPagerAdapter.getPositionForDialogKey(dialog.getDialogKey());
                if(position >= 0)
                {
                    ChatViewPage c = chatPagerAdapter.getItem(position);
                    c.reinitList();
                    chatPagerAdapter.notifyDataSetChanged();
                    
                    if(chatPager != null) chatPager.setCurrentItem(position);
                }
            }
            
            // Assigned even when null. The checks below then decide whether anything can be shown.
            this.dialog = dialog;
            
            // A non-conference dialog needs an owner contact to be displayed. Tablets show the
            // empty panel and tell MainActivity the chat closed. Phones ask MainActivity for its
            // best tab and finish the chat activity.
            if (main != null && (dialog == null || (dialog.getCleOwnerDialog() == null &&
                    !dialog.isConference())))
            {
                // cant show chat - switch to chat list
                Logger.d("ChatFragment.onResume() dialog or cleOwner is null, set empty view");
                
                if(IMplusApp.isTabletUI())
                {
                    setEmptyChatView_TabletUI();
                    main.onChatClosed(null);
                    return;
                }
                else
                {
                    main.setBestTab();
                    
                    getActivity().finish();
                    return;
                }
            }
            else if(main == null && dialog == null)
            {
                // Without MainActivity and with the dialog not yet known, control goes back to the
                // main screen through the same path as the back-to-chats button.
                Logger.d("Dialog with bundleID " + bundleDlgId + " still not loaded, so returning to main activity");
                // return to main activity
                backToChatsButtonClick();
                return;
            }
            
            // Consumed and cleared by the next reinitChatView.
            if(bundle.containsKey("TEMPLATE_TEXT"))
                templateText = bundle.getString("TEMPLATE_TEXT");
            
            // isActive is set only on this path, so the tablet path that keeps a previous dialog
            // leaves it as onPause set it.
            isActive = true;
            // Informs MessageManager that this dialog is now the open one.
            MessageManager.getInstance().notifyDialogOpened(dialog);
        } 
        else
        { // bundle == null
            if(!IMplusApp.isTabletUI())
            {
                Logger.d("ChatFragment.onResume() bundle is null -> finish");
                if(parent != null)
                    parent.finish();
                return;
            }
            else
            {
                if(dialog == null)
                {
                    Logger.d("ChatFragment.onResume() no active dialog");
                    setEmptyChatView_TabletUI();
                    return;
                }
                setNotEmptyChatView_TabletUI();
            }
        }
        
        // The log shows an empty key when no dialog is set.
        String dlgID = "";
        if(dialog != null) dlgID = dialog.getDialogKey();
        Logger.d("+ " + this.getClass().getSimpleName() + ".onResume(); dlgKey: " + dlgID);
        
        // Tablets have no LinearLayoutFixed callback, so the keyboard state is measured before
        // focus is requested.
        if(IMplusApp.isTabletUI())
            checkKeyboardShown();
        
        try
        {
            message_box.requestFocus();
        } 
        catch(Exception e)
        {
            Logger.w("Error requesting focus", e);
        }
        
        // The keyboard is hidden unless the last reported state says it was showing.
        if(!isKeyboardShown)
            hideKeyboard();
        
        // Applies the show-smiles setting before the chat is displayed.
        hideSmilesButton();
        super.showAds();
        
        // adds listeners
        IMplusApp.getTransport().addNetListener(netListener);
        
        // The lock icon in the box follows the current dialog's OTR state.
        updateOTRIndicator();
        
        // Skipped when onPageSelected has already tried to start OTR for this dialog.
        if (!isCallFromOnPageSelected)
        {
            startOTRIfEnable();
        }
        
        // The "CHAT_SOURCE" tag is the key used for every later removal of this listener.
        OTRManager.getInstance().addOnOTRStateChangedListener(dialog, otrListener, "CHAT_SOURCE");
        // Both flags last for one resume only.
        isCallFromOnPageSelected = false;
        isOrientationChanged = false;
        
        MainActivity.finishIfNeeded = false;
        
        // An empty conference on a service with XMPP conference support opens the invite screen
        // once. inviteScreenWasShown marks it first, so returning from that screen does not open
        // it again.
        if (dialog != null && dialog.isConference() &&
                TransportDescriptor.isServiceSupportXMPPConference(dialog.getTransport()))
        {
            if (dialog.getUsers().size() == 0 && !dialog.wasInviteScreenShown())
            {
                dialog.inviteScreenWasShown();
                
                Intent invite = new Intent(getActivity(), InviteUserActivity.class);
                invite.putExtra("DIALOG_ID", dialog.getDialogKey());
                startActivity(invite);
            }
        }
    }
    
    /**
     * Starts OTR automatically when the owner contact has auto-OTR turned on, OTR has been bought
     * and orientation has not just changed. A connected account starts OTR on the main thread
     * unless it is already on or the contact status is 6. A connecting account sets the deferred
     * flag for statusChanged. Otherwise a toast asks the user to connect.
     */
    public void startOTRIfEnable()
    {
        if (!isOrientationChanged && OTRManager.getInstance().isOTRPurchased() &&
                dialog!= null && StringUtils.isNotEmpty(dialog.getCleOwnerDialog()))
        {
            // The contact is looked up afresh from the contact list instead of using the cle
            // field.
            ContactListElement cle = IMplusApp.getContactList().getElement(dialog.getCleOwnerDialog());
            if (cle != null && cle.isAutoOTREnable())
            {
                // Connected and connecting are checked separately, because only the connecting
                // state can be waited for.
                if (IMplusApp.getTransport().isConnected(dialog.getTransport(), dialog.getLogin()))
                {
                    if (!dialog.isOTREnabled() && cle.getStatus() != 6)
                    {
                        // Posted so OTRManager.start runs on the main thread even when called from
                        // a network callback.
                        IMplusApp.mHandler.post(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                OTRManager.getInstance().start(dialog);
                            }
                        });
                        
                    }
                }
                else
                {
                    if (IMplusApp.getTransport().isConnecting(dialog.getTransport(), dialog.getLogin()))
                    {
                        // Cleared and retried by netListener.statusChanged for this contact, or
                        // dropped in onPause.
                        needStartOTRAfterConnection = true;
                    }
                    else
                    {
                        // Neither connected nor connecting, so nothing will trigger a retry and
                        // the user is told to connect the account.
                        Toast.makeText(getActivity(), getResources().getString(R.string.force_otr_connect_account_notification), Toast.LENGTH_SHORT).show();
                    }
                }
            }
        }
    }
    
    /**
     * Tablet only: hides the empty placeholder and shows the chat, then restarts ads in the
     * nestedview container. It does nothing unless both views exist, and failures are logged.
     */
    private void setNotEmptyChatView_TabletUI()
    {
        Activity parentActiv = getActivity();
        if (parentActiv != null && parentActiv.findViewById(de.evrizo.implusfull.R.id.chatviewinchatfragment) != null &&
                parentActiv.findViewById(de.evrizo.implusfull.R.id.emptychatviewinchatfragment) != null)
        {
            try
            {
                parentActiv.findViewById(de.evrizo.implusfull.R.id.emptychatviewinchatfragment).setVisibility( View.INVISIBLE );
                parentActiv.findViewById(de.evrizo.implusfull.R.id.chatviewinchatfragment).setVisibility( View.VISIBLE );
                restartAds((LinearLayout)parentActiv.findViewById(de.evrizo.implusfull.R.id.nestedview));
            } 
            catch(Throwable t)
            {
                Logger.e("Error when try to set to 'chatviewinchatfragment' visibility " +
                        "to VISIBLE at ChatFragment -> onResume", new Exception(t));
            }
        }
    }
    
    /**
     * Reverse of setNotEmptyChatView_TabletUI. It shows the placeholder and restarts ads in
     * nestedview2.
     */
    private void setEmptyChatView_TabletUI()
    {
        Activity parentActiv = getActivity();
        if (parentActiv != null && parentActiv.findViewById(de.evrizo.implusfull.R.id.chatviewinchatfragment) != null &&
                parentActiv.findViewById(de.evrizo.implusfull.R.id.emptychatviewinchatfragment) != null)
        {
            try
            {
                parentActiv.findViewById(de.evrizo.implusfull.R.id.chatviewinchatfragment).setVisibility( View.INVISIBLE );
                parentActiv.findViewById(de.evrizo.implusfull.R.id.emptychatviewinchatfragment).setVisibility( View.VISIBLE );
                restartAds( (LinearLayout)parentActiv.findViewById(de.evrizo.implusfull.R.id.nestedview2) );
            } 
            catch(Throwable t)
            {
                Logger.e("Error when try to set to 'emptychatviewinchatfragment' visibility " +
                        "to VISIBLE at ChatFragment -> onResume", new Exception(t));
            }
        }
    }
    
    // checks actualy unreaded messages, updates chat tab counter
    private void updateCounterView()
    {
        // Phone only, posted to the main thread. Counts unread chats through MainActivity and
        // updates the tab badge. For example, a count of 3 shows "3" and hides the conversations
        // icon, and a count of 0 hides the badge and shows the icon. The top panel is refreshed in
        // every case where the activity exists.
        if (!IMplusApp.isTabletUI())
        {
            IMplusApp.mHandler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    Activity parent = getActivity();
                    if (parent != null)
                    {
                        int count = MainActivity.getUnreadChatCounter();
                        
                        TextView tv = (TextView)parent.findViewById(de.evrizo.implusfull.R.id.tab_counter);
                        View view = parent.findViewById(de.evrizo.implusfull.R.id.conversations);
                        
                        if (tv != null && view != null)
                        {
                            if (count > 0)
                            {
                                tv.setVisibility(View.VISIBLE);
                                tv.setText(Integer.toString(count));
                                view.setVisibility(View.INVISIBLE);
                            }
                            else
                            {
                                tv.setVisibility(View.GONE);
                                view.setVisibility(View.VISIBLE);
                            }
                        }
                        
                        updateTopPanel();
                    }
                }
            });
        }
    }
    
    @Override
    public void onPause()
    {
        super.onPause();
        
        String dlgID = null;
        if(dialog != null) dlgID = dialog.getDialogID();
        Logger.d("+ " + this.getClass().getSimpleName() + ".onPause(); dlgID: " + dlgID);
        
        // From here until the next onResume, isCurrentDialog reports false for every key.
        isActive = false;
        // A pending OTR start is abandoned when the chat leaves the screen.
        needStartOTRAfterConnection = false;
        
        // The top panel is refreshed even when no dialog is set.
        updateTopPanel();
        
        if (dialog != null)
        {
            // save current list position
            ListView list = getListView();
            
            // in this case all messages was saved and we should not its get from screen
            if (list != null && !closeManuallyByUser)
            {
                // The first visible row and the list's top offset are stored with the dialog key
                // in ChatListState.
                ChatListState.getInstance().setFirstElement(list.getFirstVisiblePosition());
                ChatListState.getInstance().setTop(list.getTop());
                ChatListState.getInstance().setDialogKey(dialog.getDialogKey());
            }
            // The flag covers a single pause.
            closeManuallyByUser = false;
            
            // Saving message for restoring
            saveMessageIncludeBlank();
            
            // The draft includes blank text, so a box the user emptied replaces an older draft
            // instead of keeping it. saveMessage would ignore blank text.
            dialog.onPauseDialog(true);
        }
        
        // The keyboard is hidden on every pause.
        hideKeyboard();
        
        // A pending user-info request is dropped while the chat is off screen.
        cancelUserInfoUpdateTimer();
        
        // Measures the keyboard state on tablets so the next onResume can restore it.
        if(IMplusApp.isTabletUI())
            checkKeyboardShown();
        
        // Removes listeners
        IMplusApp.getTransport().removeNetListener(netListener);
    }
    
    /**
     * Treats the keyboard as shown when the display is more than 128 pixels taller than the status
     * bar plus the chat view. For example, a 1280-pixel display with a 50-pixel status bar and an
     * 800-pixel chat view gives 430, so it counts as shown. A result of 1280 - 50 - 1150 = 80
     * counts as hidden.
     */
    private void checkKeyboardShown()
    {
        Activity act = getActivity();
        if (act == null) return;
        boolean isKeyboardShown = false;
        // MeasureSpec.getSize keeps only the size bits of the measured height. The
        // chatviewinchatfragment view must exist, otherwise the lookup returns null.
        int contentViewSize = View.MeasureSpec.getSize(act.
                findViewById(de.evrizo.implusfull.R.id.chatviewinchatfragment).getMeasuredHeight());
        Rect rectgle = new Rect();
        Window window = act.getWindow();
        window.getDecorView().getWindowVisibleDisplayFrame(rectgle);
        int statusBarHeight = rectgle.top;
        int defaultDisplayHeight = act.getWindowManager().getDefaultDisplay().getHeight();
        int heightDifference = defaultDisplayHeight - statusBarHeight - contentViewSize;
        if (heightDifference > 128) // keyboard height threshold
        {
            isKeyboardShown = true;
        }
        else
        {
            isKeyboardShown = false;
        }
        // The result goes through the same handler the phone layout's callback uses.
        onSoftKeyboardShown(isKeyboardShown);
    }
    
    /**
     * Undoes the registrations from onActivityCreated and clears the dialog. The static instance
     * field is left pointing to this fragment.
     */
    @Override
    public void onDestroy()
    {
        super.onDestroy();
        
        // The OTR listener is removed from the dialog it was last registered on.
        if (dialog != null)
            OTRManager.getInstance().removeOnOTRStateChangedListener(dialog, "CHAT_SOURCE");
        
        isOnActivityCreated = false;
        
        dialog = null;
        Preferences.removePreferencesListener(prefListener);
        
        MessageManager msgMan = MessageManager.getInstance();
        if (msgMan != null)
            msgMan.removeMsListener(chatsStateListener);
        
        MediaCache.getInstance().removeMediaListener(mediaListener);
    }
    
    /**
     * Saves the dialog key and contacts flag. The same bundle goes to MainActivity.setBundle,
     * which onResume reads back through main.getBundle.
     */
    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        if(outState == null)
        {
            outState = new Bundle();
        }
        // Nothing is saved without a dialog, so a recreated fragment starts with no key.
        if(dialog != null)
        {
            outState.putString("DIALOG_ID", dialog.getDialogKey());
            outState.putBoolean("START_FROM_CONTACTS", isCalledFromContacts);
            MainActivity.setBundle(outState);
        }
        super.onSaveInstanceState(outState);
    }
    
    /**
     * Inserts a smiley as text, padded with spaces so it stays apart from neighbouring words. For
     * example, an item whose transport text is ":-)" inserts " :-) ". The text form comes from
     * SmileysManager for the contact's transport. The item name is logged through FlurryManager
     * when it is not null.
     */
    public void setSmile(SmileExtendedItem si)
    {
        if(cle == null || si == null || si.getSmileItem() == null) return;
        String smileName = si.getSmileItem().getName();
        if (smileName != null) {
            Map<String, String> params = new HashMap<String, String>();
            params.put("smileKey", smileName);
            params.put("tr", String.valueOf(cle.getTransport()));
            FlurryManager.logEvent("insert-smile", params);
        }
        
        String textToInsert = " " +
                SmileysManager.getString(cle.getTransport(), si.getSmileItem()) + " ";
        insertTextIntoMessageBox(textToInsert);
    }
    
    /**
     * Click handler for the chat buttons, dispatched by view id. Any Throwable is logged, so a
     * failing action does not stop the app.
     */
    public void onClick(View v)
    {
        if(v == null) return;
        try
        {
            switch(v.getId())
            {
                // The send button passes false as clickFromUIBtn, while the Enter key path passes
                // true.
                case de.evrizo.implusfull.R.id.message_send_btn:
                    sendMessageFromTextField(false);
                    break;
                
                // Opens the smiley picker with the contact's transport and the current tab tag.
                case de.evrizo.implusfull.R.id.message_smile_btn:
                    Activity act = getActivity();
                    if(act != null)
                    {
                        Bundle extra = new Bundle();
                        if (cle != null)
                        {
                            extra.putChar("tr", cle.getTransport());
                        }
                        extra.putString("currentSmileTabTag", currentTabTag);
                        SmilesTabsFragmentActivity.show(act, extra);
                    }
                    break;
                
                // The flag is set before closing so onPause does not store the scroll position of
                // a chat being closed. The keyboard is hidden only when this is the only open
                // dialog.
                case de.evrizo.implusfull.R.id.chatButtonClose:
                    handleActionUserClosedChat();
                    
                    Activity act2 = getActivity();
                    if(act2 != null && DialogManager.isOnlyOneDialogOpenedNow())
                        KeyboardManager.hideKeyboardForView(act2, message_box);
                    
                    closeChat();
                    break;
                
                case de.evrizo.implusfull.R.id.chatButtonInfo:
                    showChatInfo();
                    break;
                
                case de.evrizo.implusfull.R.id.chatButtonInvite:
                    FlurryManager.logAction("invite-conf", "ChatFragment");
                    FragmentActivity parent = getActivity();
                    if (!parent.isFinishing())
                        InviteUserActivity.show(parent, dialog);
                    break;
                
                // Only reachable on tablets. Phones log and return.
                case de.evrizo.implusfull.R.id.chatButtonMore:
                    // This must be called only from tablet ui
                    if (!IMplusApp.isTabletUI())
                    {
                        Logger.w("Strange! chatButtonMore called not from TabletUI, ignoring.");
                        return;
                    }
                    
                    showMoreCommands();
                    break;
            }
        }
        catch(Throwable throwable)
        {
            Logger.e("Can't perform click in chat", throwable);
        }
    }
    
    /**
     * Sets the manual-close flag, which onPause reads and clears.
     */
    public void handleActionUserClosedChat()
    {
        closeManuallyByUser = true;
    }
    
    /**
     * Removes the page for the key and refreshes the pager. It does nothing before initChatView.
     */
    private void removeDialogFromPager(String dialogKey)
    {
        if (chatPagerAdapter != null)
        {
            chatPagerAdapter.removeDialog(dialogKey);
            chatPagerAdapter.notifyDataSetChanged();
        }
    }
    
    /**
     * Handles picker and camera results and the smiley-tab result. Request codes 12 (picture), 13
     * (camera), 5 (audio) and 6 (recording) start an upload when RESULT_OK. Request 14 stores the
     * chosen smile tab and updates the button.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Keeps the low 16 bits of the request code. For example, 0x1000C becomes 12, which
        // matches codes passed back with a fragment index in the upper bits.
        final int requestId = requestCode & 0xffff;
        if (resultCode == Activity.RESULT_OK && (requestId == 12 || 
                requestId == 13 || requestId == 5 || 
                requestId == 6))
        {
            Logger.d("Selected file for upload, code " + requestId);
            String mediaFilePath = null;
            // get path to file
            if(requestId == 13)
            {
                // The camera result has no path of its own, so the file chosen before launch is
                // used and then forgotten.
                if(uploadPictureFileUri != null)
                {
                    mediaFilePath = uploadPictureFileUri.getPath();
                    uploadPictureFileUri = null;
                }
            } 
            else
            {
                // Picker results need intent data. Without it, nothing is uploaded.
                if(data == null)
                {
                    Logger.e("Attached data is NULL");
                    return;
                }
                
                // in another case obtain file path with content operator
                final Uri selectedImageUri = data.getData();
                if(selectedImageUri == null)
                {
                    Logger.e("Impossible to continue further, selectedImageUri is NULL");
                    return;
                }
                // The raw URI path is kept as a fallback for when Utils.getPathFromURI cannot
                // resolve a file path.
                String filemanagerstring = selectedImageUri.getPath();
                String selectedImagePath = Utils.getPathFromURI(getActivity(), selectedImageUri);
                
                if(selectedImagePath != null) mediaFilePath = selectedImagePath;
                else mediaFilePath = filemanagerstring;
            }
            // A null or empty path is logged and no upload starts.
            if(!StringUtils.isEmpty(mediaFilePath))
                httpUploadFile(mediaFilePath, requestId);
            else
            {
                Logger.e("Can't call httpUploadFile, mediaFilePath is empty");
            }
        }else if(requestId == 14 && data != null)
        {
            // Request 14 does not check resultCode, only that data is present. It saves the tab
            // tag in settings and redraws the smile button.
            currentTabTag = data.getStringExtra("selectedSmileTabTag");
            SettingsManager.setSelectedSmileTabTag(currentTabTag);
            updateSmileButtonImage();
        }
    }
    
    // Uploading file via Http
    private void httpUploadFile(String mediaFilePath, final int requestCode)
    {
        // A picker result without a remembered dialog key is dropped.
        if(uploadFromDialog == null)
        {
            Logger.d("Can't start upload without dialogId");
            return;
        }
        // Builds the descriptor that HttpFileUploader consumes: path, name, size, target dialog
        // and, for images, the resize setting.
        final HttpFileDescriptor uploadDesc = new HttpFileDescriptor();
        uploadDesc.filePath = mediaFilePath;

        // The name is the URI's last path segment, so "/storage/files/photo.jpg" gives
        // "photo.jpg". A path without a segment gets the name "unknown".
        Uri mediaFileURI = new Uri.Builder().scheme("file").encodedPath(mediaFilePath).build();
        uploadDesc.fileName = mediaFileURI.getLastPathSegment();
        if(uploadDesc.fileName == null) uploadDesc.fileName = "unknown";
        // File.length returns 0 for a missing file as well as for an empty one.
        uploadDesc.fileSize = (new File(mediaFilePath)).length();
        // A zero-size picture result is rejected with a toast when an active activity exists. A
        // path under the /picasa/ prefix also logs an event first. Without an active activity the
        // upload goes ahead.
        if (uploadDesc.fileSize == 0 && requestCode == 12) {
            if (uploadDesc.filePath.startsWith("/picasa/")) {
                FlurryManager.logEvent("picasa-image");                
            }
            Activity act = IMplusApp.getActiveActivity();
            if (act != null) {
                Logger.d("Stop attach image with 0 size: " + mediaFilePath);
                shownToast = Informer.showNormalToast(getActivity(), shownToast,
                        getString(R.string.unsupported_media_file), Toast.LENGTH_LONG, 0, 0, 0);
                return;
            }
        }
        uploadDesc.dialogKey = uploadFromDialog;
        // File is Image, check resize
        if(requestCode == 13 || requestCode == 12)
        {
            // Only the picture and camera codes carry an image conversion setting.
            uploadDesc.convertion = SettingsManager.getResizeImages();
        }
        Logger.d("Starting upload file: " +
            mediaFilePath + ", size: " + uploadDesc.fileSize);
        
        // The upload task runs on the single-thread queue, behind any upload already queued.
        queue.execute( new HttpFileUploader(queue, uploadDesc, UploadDetailsActivity.getListener(queue), 0) );
    }
    
    // extract filepath from Uri
    // Uri - like 'content://media/external/audio/media/3980'
    private String getPathFromURI(Uri contentUri)
    {
        // Resolves a content URI to a file path through the MediaColumns.DATA column. It returns
        // null with no activity, no cursor, no first row, or when the column is missing.
        String ret = null;
        Activity activity = getActivity();
        if (activity != null)
        {
            String[] proj = {
                MediaColumns.DATA
            };
            @SuppressWarnings("deprecation")
            Cursor cursor = activity.managedQuery(contentUri, proj, null, null, null);
            if(cursor != null)
            {
                try
                {
                    int column_index = cursor.getColumnIndexOrThrow(MediaColumns.DATA);
                    if(cursor.moveToFirst())
                        ret = cursor.getString(column_index);
                } catch(IllegalArgumentException e)
                {
                }
            }
        }
        return ret;
    }
    
    // starts activities for media selection
    private void sendMediaFile()
    {
        // The keyboard is hidden before the chooser appears.
        hideKeyboard(); // for unloading input layout
        final Activity act = getActivity();
        if(dialog != null && act != null)
        {
            // Stored statically so httpUploadFile can find the dialog after the external activity
            // returns.
            uploadFromDialog = dialog.getDialogKey();
            
            Resources res = IMplusApp.getInstance().getResources();
            // The order of the four items matches the switch below: picture (request 12), camera
            // (13), audio file (5), sound recording (6).
            final CharSequence[] items = {
                    res.getString(R.string.upload_select_picture),
                    res.getString(R.string.upload_select_photo),
                    res.getString(R.string.upload_select_audio),
                    res.getString(R.string.upload_select_record)
            };
            
            new SafeAlertDialog.Builder(act, "Select upload media")
            .setTitle(res.getString(R.string.upload_select_media))
            .setItems(items, new DialogInterface.OnClickListener() 
            {
                public void onClick(DialogInterface dialog, int item)
                {
                    switch(item)
                    {
                        case 0: // Get picture
                            try
                            {
                                Intent intent = new Intent();
                                intent.setType("image/*");
                                intent.setAction(Intent.ACTION_GET_CONTENT);
                                // IMplusApp.intentCall is set to true before each external
                                // activity is launched. The camera, audio and recording branches
                                // set it back to false when no activity can handle the intent.
                                IMplusApp.intentCall = true;
                                startActivityForResult(Intent.createChooser(intent, "Select Picture"), 12);
                            } catch(ActivityNotFoundException e)
                            {
                                IMplusApp.getInstance().displayInfoAlert(ChatFragment.this.getString(R.string.cant_start_activity), null);
                                Logger.d("Activity not found: get image content");
                            }
                            break;
                        
                        case 1: // take photo
                            // The camera branch runs only while MainActivity has an instance.
                            if(MainActivity.getInstance() != null)
                            {
                                try
                                {
                                    Intent intent = new Intent("android.media.action.IMAGE_CAPTURE");
                                    
                                    // The photo file goes to external storage, so without mounted
                                    // storage the user gets a notice and no camera is launched.
                                    if(!StringUtils.equals(Environment.getExternalStorageState(), Environment.MEDIA_MOUNTED))
                                    {
										if(!act.isFinishing())
											new SafeAlertDialog.Builder(act, "SD card required")
											.setNeutralButton(ChatFragment.this.getString(R.string.ok),
											new DialogInterface.OnClickListener()
											{
												public void onClick(DialogInterface dialog, int which)
												{
													UIUtils.safeDialogCancel(dialog);
												}
											}).setMessage(R.string.sdcard_required).setCancelable(true).show();
										return;
                                    }
                                    
                                    // The file name comes from the current time in
                                    // Time.format2445's compact form, such as yyyyMMddTHHmmss plus
                                    // ".jpg", under the "files" folder of the external storage
                                    // directory.
                                    Time curTime = new Time();
                                    curTime.setToNow();
                                    
									String path = Utils.combinePath(Utils.getExternalStorageDir(), "files", curTime.format2445() + ".jpg");

                                    File _photoFile = new File(path);
                                    
                                    try
                                    {
                                        // Parent folders and an empty file are created. A failure
                                        // here is logged, and the camera is still launched with
                                        // that URI.
                                        if(!_photoFile.exists())
                                        {
                                            _photoFile.getParentFile().mkdirs();
                                            _photoFile.createNewFile();
                                        }
                                    } catch(IOException e)
                                    {
                                        Logger.e("Take picture file creation error", e);
                                    }
                                    
                                    // Kept in the static field because onActivityResult needs it
                                    // to find the photo.
                                    uploadPictureFileUri = Uri.fromFile(_photoFile);
                                    intent.putExtra(MediaStore.EXTRA_OUTPUT, uploadPictureFileUri);
                                    IMplusApp.intentCall = true;
                                    startActivityForResult(intent, 13);
                                } catch(ActivityNotFoundException e)
                                {
                                    IMplusApp.intentCall = false;
                                    IMplusApp.getInstance().displayInfoAlert(ChatFragment.this.getString(R.string.cant_start_activity), null);
                                    Logger.d("Activity not found: take photo");
                                }
                            }
                            break;
                        
                        case 2: // Get audio
                            try
                            {
                                Intent intent = new Intent();
                                intent.setType("audio/*");
                                intent.setAction(Intent.ACTION_GET_CONTENT);
                                IMplusApp.intentCall = true;
                                startActivityForResult(Intent.createChooser(intent, "Select Audio"), 5);
                            } catch(ActivityNotFoundException e)
                            {
                                IMplusApp.intentCall = false;
                                IMplusApp.getInstance().displayInfoAlert(ChatFragment.this.getString(R.string.cant_start_activity), null);
                                Logger.d("Activity not found: get audio content");
                            }
                            break;
                        case 3: // get audio from record
                            try
                            {
                                Intent intent = new Intent(MediaStore.Audio.Media.RECORD_SOUND_ACTION);
                                IMplusApp.intentCall = true;
                                startActivityForResult(intent, 6);
                            } catch(ActivityNotFoundException e)
                            {
                                IMplusApp.intentCall = false;
                                IMplusApp.getInstance().displayInfoAlert(ChatFragment.this.getString(R.string.cant_start_activity), null);
                                Logger.d("Activity not found: android.provider.MediaStore.RECORD_SOUND");
                            }
                            break;
                    }// end switch-case (item)
                }// end onClick method
            }).show();
        } else
        {
            Logger.e("Can't start upload without dialog");
        }
    }
    
    /**
     * Builds dialogs by id: 4, the small-screen note with a link to the UI preferences; 46, the
     * OTR description alert; 39, the SMP answer dialog built from the stored type and question;
     * 10, the topic editor. Unknown ids, or no activity, give null.
     */
    protected Dialog onCreateDialog(int id)
    {
        Logger.d("Show dialog " + id + " in " + this.getClass().getSimpleName());
        
        final Activity parent = getActivity();
        if (parent == null) return null;
        
        Dialog dialog;
        
        switch(id)
        {
            case 4:
                
                AlertDialog.Builder builder = new AlertDialog.Builder(parent);
                builder.setMessage(R.string.small_screens_more_space_note)
                .setCancelable(false)
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int id)
                    {
                        UIUtils.safeDialogCancel(dialog);
                    }
                })
                .setNegativeButton(R.string.suggest_enable_compact_mode_alert_btn,
                new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int id)
                    {

                        Intent in = new Intent(parent, Preferences.class);
                        in.putExtra("SHOW_PREFERENCES_SCREEN", "ui_screen");
                        startActivity(in);
                    }
                });
                
                dialog = builder.create();
                // requestWindowFeature must be called before the dialog is shown, which it is
                // here.
                dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                
                break;
            case 46:
                dialog = UIUtils.createOTREnableDescAlert(parent);
                break;
            case 39:
                dialog = new SMPAnswerDialog(parent, this.dialog, smpDialogType, smpDialogQuestion);
                break;
            // The topic editor needs a current dialog to read and change its topic.
            case 10:
                if (this.dialog == null)
                    return null;
                
                final EditText newTopic = new EditText(parent);
                newTopic.setMaxLines(2);
                newTopic.setMinLines(1);
                newTopic.setInputType(InputType.TYPE_CLASS_TEXT |
                        InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
                newTopic.setText(this.dialog.getTopic());
                // The cursor starts at the end of the current topic.
                newTopic.setSelection(newTopic.length());
                Button setButton = new Button(parent);
                setButton.setText(R.string.set_topic_button);
                setButton.setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                        // Sends the topic through the transport for the contact's login, stores it
                        // on the dialog and refreshes the title. Removing dialog 10 drops the
                        // cached instance, so the next showDialog(10) builds it again with the
                        // current topic.
                        if (ChatFragment.this.cle != null && ChatFragment.this.dialog != null) {
                            String chatTopic = newTopic.getText().toString();
                            IMplusApp.getTransport().setCurrentTopicForSkype(ChatFragment.this.cle.getTransport(), ChatFragment.this.cle.getLgn(),
                                    ChatFragment.this.dialog.getDialogID(), chatTopic);
                            ChatFragment.this.dialog.setTopic(chatTopic);

                            updateTopPanel();
                            parent.removeDialog(10);
                        }
                    }
                });
                Button closeButton = new Button(parent);
                closeButton.setText(R.string.cancel);
                closeButton.setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                        // Cancel also removes the cached dialog instead of only hiding it.
                        parent.removeDialog(10);
                    }
                });
                
                LinearLayout topicLayout = new LinearLayout(parent);
                topicLayout.setOrientation(LinearLayout.VERTICAL);
                
                LinearLayout.LayoutParams topiclp =
                    new LinearLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                
                topicLayout.addView(newTopic, topiclp);
                LinearLayout topicButtonsLayout = new LinearLayout(parent);
                
                LinearLayout.LayoutParams topicButtonsLp =
                    new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                            ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER);
                // Both buttons share one params object with weight 0.5, so they split the row
                // width equally.
                topicButtonsLp.weight = (float)0.5;
                
                topicButtonsLayout.setOrientation(LinearLayout.HORIZONTAL);
                topicButtonsLayout.addView(setButton, topicButtonsLp);
                topicButtonsLayout.addView(closeButton, topicButtonsLp);
                
                topicLayout.addView(topicButtonsLayout, topiclp);
                
                AlertDialog topicDialog = new AlertDialog.Builder(parent)
                .setMessage(R.string.set_topic_for_skype)
                .setView(topicLayout).create();
                
                dialog = topicDialog;
                final Window window = dialog.getWindow();
                // Asks for the soft keyboard as soon as the topic dialog opens.
                window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
                break;
            default:
                
                dialog = null;
        }
        return dialog;
    }
    
    /**
     * Drops the OTR listener and the draft for the current dialog and closes it through
     * MessageManager. The dialog field itself is left set.
     */
    public void onCloseChatFragment()
    {
        if(dialog != null)
        {
            OTRManager.getInstance().removeOnOTRStateChangedListener(dialog, "CHAT_SOURCE");
            
            msgMessage.remove(dialog.getDialogKey());
            MessageManager.getInstance().closeDialog(dialog);
        }
    }
    
    public void updateSendField(String text)
    {
        templateText = text; //set desired template text
        // reinitChatView appends templateText after the restored draft and then clears it.
        reinitChatView(); //it will automatically append template text to the message_box
    }
    
    // set and update all elements on the screen, like an input field size etc.
    public void reinitChatView()
    {
        // Rebuilds the chat area for the current dialog. With no dialog, or a non-conference
        // without an owner contact, MainActivity switches to the chats list. Otherwise the draft,
        // template and shared text are put into the box with the watcher removed, and the watcher,
        // bottom panel, unread counter and tablet invite button are refreshed.
        try {
            if (dialog == null) {
                MainActivity main = MainActivity.getInstance();
                if (main != null) {
                    main.setTab("chats_list", null);
                }
            } else {
                // Must run first, because the conference-or-contact check below depends on cle.
                setCLEToChat();
                if (cle != null || dialog.isConference()) {
                    updateTopPanel();
                    
                    // remove the listener, reinit and add again new one
                    if (textWatcher != null)
                    {
                        // Removed before setText so restoring text does not count as typing.
                        message_box.removeTextChangedListener(textWatcher);
                        textWatcher = null;
                    }
                    
                    String msg = "";
                    // A stored draft, even an empty one, replaces the box content. A missing entry
                    // clears the box.
                    if (msgMessage.get(dialog.getDialogKey()) != null) {
                        msg = msgMessage.get(dialog.getDialogKey());
                        if (StringUtils.isNotEmpty(msg)) {
                            message_box.setText(msg);
                        } else {
                            message_box.setText("");
                        }
                    } else {
                        message_box.setText("");
                    }
                    
                    // The template goes after the restored draft, so a template chosen from
                    // TemplatesActivity adds to what was typed.
                    message_box.append(templateText);
                    
                    MainActivity main = MainActivity.getInstance();
                    // MainActivity's shared text is appended unless the trimmed box already equals
                    // it. It is then cleared in MainActivity and saved as the draft, so it is
                    // inserted once.
                    if (main != null && !StringUtils.equals(message_box.getText().toString().trim(), main.getSharedData())) {
                        String text = main.getSharedData();
                        if (StringUtils.isNotEmpty(text)) {
                            message_box.append(main.getSharedData());
                            main.clearSharedData();
                            saveMessage();
                        }
                    }
                    // The cursor goes to the end of the combined text.
                    message_box.setSelection(message_box.length());
                    
                    templateText = "";
                    quoteText = "";
                    
                    // re-adding handler
                    initMessageBoxHandler();
                    
                    // Refreshes the position indicator and typing line for the restored dialog.
                    updateBottomPanel();
                    
                    // check if chat became unread, update counter
                    updateCounterView();
                    
                    if (IMplusApp.isTabletUI()) {
                        Activity parent = getActivity();
                        if (parent != null) {
                            View v = parent.findViewById(de.evrizo.implusfull.R.id.chatButtonInvite);
                            if (v != null) {
                                // On tablets the invite button is hidden when the service cannot
                                // add contacts to this dialog, or while OTR is on.
                                if (!TransportDescriptor.isServiceSupportAddContactsToConference(dialog, dialog.getTransport()) || dialog.isOTREnabled()) {
                                    v.setVisibility(View.GONE);
                                } else {
                                    v.setVisibility(View.VISIBLE);
                                }
                            }
                        }
                    }
                    
                } else {
                    MainActivity main = MainActivity.getInstance();
                    if (main != null) {
                        main.setTab("chats_list", null);
                    }
                }
            }
        }
        catch(NullPointerException t)
        {
            // A NullPointerException anywhere above is logged, and the chat keeps whatever state
            // it reached.
            Logger.w("npe in reinit list", t);
        }
    }
    
    /**
     * Sets cle to the contact that owns the dialog, or null when there is no owner key or the
     * contact list does not contain it. It needs a non-null dialog.
     */
    private void setCLEToChat()
    {
        if ((dialog.getCleOwnerDialog() != null) && IMplusApp.getContactList().containsKey(dialog.getCleOwnerDialog()))
        {
            cle = IMplusApp.getContactList().get(dialog.getCleOwnerDialog());
        } 
        else
        {
            cle = null;
        }
    }
    
    // save non-blank text typed into the message_box into msgMessage
    public void saveMessage()
    {
        // Blank text such as "   " is not stored, so an earlier draft for the dialog is kept.
        if(dialog == null || message_box == null) return;
        String textToSave = message_box.getText().toString();
        
        if(StringUtils.isNotBlank(textToSave))
            msgMessage.put(dialog.getDialogKey(), textToSave);
    }
    
    // saves message from the message_box into msgMessage, including blank
    public void saveMessageIncludeBlank()
    {
        // Stores even blank text, so an emptied box replaces an older draft.
        if (dialog == null || message_box == null) return;
        final String textToSave = message_box.getText().toString();
        msgMessage.put(dialog.getDialogKey(), textToSave);
    }
    
    // Updates top panel
    public void updateTopPanel()
    {
        // set height for topPanelLayout to save same height with ContactTopPanel
        int scaledHeight = (int)( getTopPanelHeight()*IMplusApp.RESDENSITY + 0.5f );
        
        // for the phone chat screen, need to push down body layout
        if(!IMplusApp.isTabletUI())
        {
            // On phones the shadow below the panel is pushed down by the panel height, plus 14
            // density units while the gate-connection animation runs. For example, with
            // getTopPanelHeight 48 and density 1.5, scaledHeight is (int)(72 + 0.5) = 72, and the
            // animation adds 21, for a margin of 93.
            int animationTopPanelHeight = 0;
            if(IMplusApp.getConnectionToGateManager().isAnimation())
                animationTopPanelHeight = (int)( 14*IMplusApp.RESDENSITY );
            
            int result = scaledHeight + animationTopPanelHeight;
            UIUtils.setTopMarginToView(shadowTop, result);
            
            Activity act = getActivity();
            if (act != null)
            {
                // The phone top panel gets the same scaled height, in pixels.
                act.findViewById(de.evrizo.implusfull.R.id.topPanelLayout).setLayoutParams(
                        new LinearLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, scaledHeight));
            }
        }

        
        // Listeners are created again on every call. Each call replaces the previous listener.
        if (backToChats != null)
        {
            backToChats.setVisibility(RelativeLayout.VISIBLE);
            if(!IMplusApp.isTabletUI())
            {
                backToChats.setBackgroundResource(ThemeUtils.getThirdTabSelector());
            }
            backToChats.setOnClickListener(new View.OnClickListener()
            {
                
                @Override
                public void onClick(View v)
                {
                    backToChatsButtonClick();
                }
            });
        }
        
        // The theme's tab selector is applied as the top panel background on phones.
        if(!IMplusApp.isTabletUI())
            topPanel.setBackgroundResource(ThemeUtils.getTabSelector());
        if(topPanel != null)
        {
            topPanel.setPadding(5, 0, 5, 0);
            topPanel.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    showChatInfo();
                }
            });
        }
        
        // needShowContacts decides whether the back-to-contacts button appears at all.
        if(backToContacts != null && needShowContacts())
        {
            backToContacts.setVisibility(RelativeLayout.VISIBLE);
            if(!IMplusApp.isTabletUI()) backToContacts.setBackgroundResource(ThemeUtils.getFirstTabSelector());
            backToContacts.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    // Before switching to contacts, an empty one-to-one dialog with an empty box
                    // is closed, so no blank chat is left open. The back-to-chats path does the
                    // same.
                    ChatMessageAdapter messageAdapter = getMessageAdapter();
                    if(dialog != null && !dialog.isConference() && 
                            messageAdapter != null && messageAdapter.isEmpty() && 
                            StringUtils.equals(message_box.getText().toString().trim(), ""))
                    {
                        MessageManager.getInstance().closeDialog(dialog);
                    }
                    setMainActivityTab("contacts");
                }
            });
        }
        
        // for displaying status
        if(transportIcon != null && dialog != null)
        {
            // A contact reported as connected to beep shows the online text, which takes
            // precedence over lastSeen. Otherwise an empty lastSeen hides the line.
            if (cle != null && cle.isConnectedToBeep())
            {
                textLastSeen.setText(getString(R.string.beep_user_online));
                textLastSeen.setVisibility(View.VISIBLE);
            }
            else if (textLastSeen != null)
            {
                if (StringUtils.isNotEmpty(lastSeen))
                {
                    textLastSeen.setText(lastSeen);
                    textLastSeen.setVisibility(View.VISIBLE);
                }
                else
                {
                    textLastSeen.setVisibility(View.GONE);
                }
            }
            // if conference
            if(dialog.isConference())
            {
                // Conferences show the transport's conference icon and conference avatar, with the
                // dialog topic as title. On phones the avatar is 40x40 pixels with 10-pixel side
                // margins.
                statusIcon.destroyDrawingCache();
                transportIcon.setBackgroundResource(
                        ResourceManager.getConferenceIconByTransport(dialog.getTransport()));
                textTitle.setText(dialog.getTopic());
                statusIcon.setBackgroundResource(
                        AvatarManager.getConferenceAvatarByTransport(dialog.getTransport()));
                
                // Tablet UI and Phone differs only in this.
                if(!IMplusApp.isTabletUI())
                {
                    RelativeLayout.LayoutParams lp =
                        new RelativeLayout.LayoutParams(40, 40);
                    lp.addRule(RelativeLayout.CENTER_VERTICAL);
                    lp.rightMargin = 10;
                    lp.leftMargin = 10;
                    statusIcon.setLayoutParams(lp);
                }
            }
            // or cle exists
            else if(cle != null)
            {
                // One-to-one chats show a transport icon that depends on the contact's status, and
                // a global status image.
                transportIcon.destroyDrawingCache();
                transportIcon.setBackgroundResource(
                        ResourceManager.getTransportIconByStatus(cle.getTransport(), cle.getStatus()));
                textTitle.setText(dialog.getTopic());
                
                // Contacts on transport 'B' get no status image.
                if(cle.getTransport() != 'B')
                {
                    statusIcon.setBackgroundDrawable(ResourceManager.getImageByGlobalStatus(cle.getStatus()));
                    statusIcon.setVisibility(View.VISIBLE);
                } 
                else
                {
                    statusIcon.setVisibility(View.GONE);
                }
				if(!IMplusApp.isTabletUI())
				{
					// On phones the status image is 12x12 pixels, vertically centred, with
					// 10-pixel side margins.
					RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(12, 12);
					lp.addRule(RelativeLayout.CENTER_VERTICAL);
					lp.rightMargin = 10;
					lp.leftMargin = 10;
					statusIcon.setLayoutParams(lp);
				}
            }
        }
    }
    
    /**
     * Leaves the chat. With exactly one open dialog that has unread messages, MainActivity is told
     * to open that chat. Otherwise an empty one-to-one dialog with an empty box is closed and the
     * chats list is chosen. The intent is never started: it only carries the extras handed to
     * MainActivity.setForcedTab.
     */
    private void backToChatsButtonClick()
    {
        // Falls back to the application context when the fragment is detached.
        Context context = getActivity();
        if (context == null)
        {
            context = IMplusApp.getInstance();
        }
        Intent main = new Intent(context, IMplusApp.getLaunchActivity());
        main.setFlags(android.content.Intent.FLAG_ACTIVITY_NEW_TASK);
        
        // if only one unread dialog - open MainActivity on this tab
        // else MainActivity.CHAT_LIST
        ArrayList<String> dialogsIds = DialogManager.getOpenedDialogsIdsWithUnread();
        if(dialogsIds.size() == 1)
        {
            // open_tab "chat" and the single unread dialog key go to MainActivity as forced-tab
            // extras.
            main.putExtra("open_tab", "chat");
            main.putExtra("DIALOG_ID", dialogsIds.get(0));
            setMainActivityTab("chat", main);
        }
        else
        {
            // close an empty non-conference dialog when the message_box is empty too
            ChatMessageAdapter messageAdapter = getMessageAdapter();
            if (dialog != null && !dialog.isConference() &&
                    messageAdapter != null && messageAdapter.isEmpty() &&
                    StringUtils.equals(message_box.getText().toString().trim(), ""))
            {
                MessageManager.getInstance().closeDialog(dialog);
            }
            
            setMainActivityTab("chats_list");
        }
    }
    
    private void setMainActivityTab(String mainTab)
    {
        setMainActivityTab(mainTab, null);
    }
    
    /**
     * Finishes the host activity and records the tab, with the intent's extras, through
     * MainActivity.setForcedTab. A missing activity is only logged, and the forced tab is still
     * recorded.
     */
    private void setMainActivityTab(String mainTab, Intent intent)
    {
        Activity current = getActivity();
        if (current != null)
        {
            current.finish();
        } else
        {
            Logger.w("ChatFragment setMainActivityTab MainActivity null");
        }
        MainActivity.setForcedTab(mainTab, intent == null ? null : intent.getExtras());
    }
    
    // update list position and typing notifications, required after messages update 
    public void updateBottomPanel()
    {
        // Shows the position indicator as position of count, 1-based. For example, the current
        // dialog at index 2 of 4 pages shows 3 of 4. The indicator is hidden with only one page,
        // while the peer is typing, or when the dialog has no page. The typing line is then shown
        // or hidden to match isPeerTyping.
        if(dialog != null)
        {
            boolean peerIsTyping = dialog.isPeerTyping();
            
            // calculate number of active dialogs
            int countTodayDialogs = chatPagerAdapter.getCount();
            
            // If in the "Active chats" there is only one dialog (and this dialog is demonstrated on the screen),
            // then the list position indicator should not show
            
            if(chatPagerAdapter.getPositionForDialogKey(dialog.getDialogKey()) >= 0)
            {
                // getPositionForDialogKey is 0-based and the indicator is 1-based.
                int activePosition = chatPagerAdapter.getPositionForDialogKey(dialog.getDialogKey()) + 1;
                if(countTodayDialogs == 1 || peerIsTyping)
                {
                    // visibility = View.GONE means that position becomes empty
                    dialogListPosition.setVisibility(View.GONE);
                } 
                else
                {
                    dialogListPosition.setNumberOfDialogs(countTodayDialogs, activePosition);
                    dialogListPosition.setVisibility(View.VISIBLE);
                }
            } 
            else
            {
                // A dialog that is not in the pager gets no indicator.
                dialogListPosition.setVisibility(View.GONE);
            }
            
            // The typing line and the indicator share space, so hideTypingNotification gets the
            // page count and shows the indicator again when there is more than one page.
            if(peerIsTyping)
            {
                showTypingNotification();
            } 
            else
            {
                hideTypingNotification(countTodayDialogs);
            }
        }
    }
    
    // initialize message history (i.e. message's list) for this dialog
    private void initChatView()
    {
        // Creates a new adapter each time and attaches chatPageListener. It does nothing while the
        // fragment is detached, so later pager access would fail.
        Activity parent = getActivity();
        if(parent != null)
        {
            chatPagerAdapter = new ChatViewPagerAdapter(parent);
            
            chatPager = (ViewPager)parent.findViewById(de.evrizo.implusfull.R.id.chatpager);
            chatPager.setAdapter(chatPagerAdapter);
            chatPager.setOnPageChangeListener(chatPageListener);
            chatPagerAdapter.notifyDataSetChanged();
        }
    }
    
    private void sendMessageFromTextField(boolean clickFromUIBtn)
    {
        sendMessageText(message_box.getText().toString(), clickFromUIBtn, false);
    }
    
    /**
     * Checks, in this order, that there is a dialog with a contact or a conference, that a
     * conference has users, that the text is not blank, that the conference can still be written
     * to, the byte length, that the transport is enabled, offline support, and that the contact is
     * still in the contact list. It then sends or asks to connect. Each failed check returns, and
     * several first save the draft so the text is not lost.
     */
    private void sendMessageText(String text, boolean clickFromUIBtn, boolean isAutoGeneratedMsg)
    {
        // A one-to-one dialog without a contact cannot be sent to and is only logged.
        if(dialog == null || (cle == null && !dialog.isConference()))
        {
            Logger.d("Strange situation dialog or cle is null");
            return;
        }
        
        if((dialog != null && dialog.isConference() && dialog.getUsers().size() == 0))
        {
            shownToast = Informer.showNormalToast(getActivity(), shownToast,
                    getString(R.string.cannot_send_message_conference_has_no_users), Toast.LENGTH_SHORT, 0, 0, 0);
            return;
        }
        
        Logger.d("Start send message in dialog " + dialog.getDialogKey());
        
        // Text made only of whitespace returns without any notice.
        if(!StringUtils.isNotEmpty(text.trim())) return;
        
        // A running typing session is ended before sending, so the peer sees a stop.
        stopSendTypeNotificationAndSendStop();
        
        if(dialog.isConference() && !dialog.isContinueable())
        {
            shownToast = Informer.showNormalToast(getActivity(), shownToast,
                    getString(R.string.cannot_send_msg_you_leave_conf), Toast.LENGTH_SHORT, 0, 0, 0);
            return;
        }
        
        // The limit is in bytes. For example, "ü" takes 2 bytes in Android's default UTF-8
        // encoding, so 600 such characters count as 1200 bytes.
        if(text.getBytes().length >
                TransportManager.getMaximumLengthForMessage(cle.getTransport()))
        {
            saveMessage();
            shownToast = Informer.showNormalToast(getActivity(), shownToast,
                    getString(R.string.long_message_for_sending), Toast.LENGTH_SHORT, 0, 0, 0);
            return;
        }
        if(IMplusApp.getTransport().getDescriptor(cle.getTransport(), cle.getLgn()).isDisable())
        {
            saveMessage();
            shownToast = Informer.showNormalToast(getActivity(), shownToast,
                    getString(R.string.transport_is_disabled, cle.getLgn()), Toast.LENGTH_SHORT, 0, 0, 0);
            return;
        }
        // Offline messaging is blocked only when the transport cannot store offline messages and
        // the contact status is 6.
        if(!IMplusApp.getTransport().getDescriptor(cle.getTransport(), cle.getLgn())
                .isSupportOfflineMessages() && cle.getStatus() == 6)
        {
            saveMessage();
            shownToast = Informer.showNormalToast(getActivity(), shownToast,
                    getString(R.string.cannot_send_message,
                        getString(TransportManager.getDisplayableTransportNameRes(cle.getTransport()))),
                    Toast.LENGTH_SHORT, 0, 0, 0);
            return;
        }
        // The contact must still be in the contact list. This check returns without saving a
        // draft.
        if(IMplusApp.getContactList().getElement(cle.getKey()) == null)
        { // no such cle in ContactList
            Logger.e("Somehow ContactList class doesn't contain this cle, anymore");
            shownToast = Informer.showNormalToast(getActivity(), shownToast,
                    getString(R.string.contactlist_not_contain_cle), Toast.LENGTH_SHORT, 0, 0, 0);
            return;
        }
        // Text typed under OTR while OTR is now off needs confirmation. "Yes" clears the flag and
        // calls this method again with the same arguments, so every check runs a second time.
        if(isTypingOTRMessage && !dialog.isOTREnabled())
        {
            new SafeAlertDialog.Builder(getActivity(), "Confirm OTR message sending")
            .setMessage(R.string.confirm_otr_message_sending)
            .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener()
            {
                public void onClick(DialogInterface dialog, int whichButton)
                {
                    isTypingOTRMessage = false;
                    sendMessageText(text, clickFromUIBtn, isAutoGeneratedMsg);
                }
            })
            .setNegativeButton(R.string.no, null)
            .show();
            return;
        }
        isTypingOTRMessage = false;
        
        // Only user messages are logged, with message and contact-list lengths in graduated
        // buckets. The action name depends on whether the transport is 'B'.
        if (!isAutoGeneratedMsg)
        {
            // Flurry logic
            Map<String,String> params = new HashMap<String,String>();
            params.put("msg-len", Utils.getGraduatedLength(text.length()));
            params.put("cl-len", Utils.getGraduatedLength(IMplusApp.getContactList().getCount(cle.getTransport())));
            
            FlurryManager.logAction(cle.getTransport() != 'B' ?
                    "send-msg" : "beep-send-msg", clickFromUIBtn?"ui-btn-send":"keyboard-btn-send", params);
        }
        
        // The message is built from the contact's key, login, transport and name with the current
        // time. Conference messages use the same contact fields.
        Message msg = new Message("", (byte) 1, cle.getKey(),
            cle.getLgn(), cle.getTransport(), cle.getName(), text, System.currentTimeMillis(),
            false, true);
        
        // With no connection and none in progress, the user is asked first. The message is sent
        // and shown only if the user agrees.
        if(!IMplusApp.getTransport().isConnected(cle.getTransport(), cle.getLgn()) &&
                !IMplusApp.getTransport().isConnecting(cle.getTransport(), cle.getLgn()))
        { // no connection here
            askForStartConnection(cle.getTransport(), cle.getLgn(), msg, isAutoGeneratedMsg);
        } else
        { // transport is connected for this message
            // The message goes to MessageManager and is added to the visible list at once.
            MessageManager.getInstance().sendMessage(cle, msg, dialog);
            
            addMessage(msg, isAutoGeneratedMsg);
        }
        
        // Show avatar note if number of messages more then some N
        showAvatarNote();
    
        // In landscape, the keyboard is hidden after sending when that setting is on.
        if (SettingsManager.isHideKeyboardEnabled() && 
                getScreenOrientation() == Configuration.ORIENTATION_LANDSCAPE)
        {
            hideKeyboard();
        }
    
        // The draft entry is removed even when sending waits for the connection prompt.
        if (dialog.getDialogKey() != null)
        {
            msgMessage.remove(dialog.getDialogKey());
        }
    }

    /**
     * Adding synchronizes on the adapter object, the same lock the listener paths use when they
     * add messages. The box is cleared only for user messages, so automatic messages leave typed
     * text alone.
     */
    private void addMessage(Message msg, boolean isAutoGeneratedMsg)
    {
        if (getMessageAdapter() != null)
        {
            synchronized (getMessageAdapter())
            {
                getMessageAdapter().addMessageSafe(msg);
            }
            getMessageAdapter().notifyDataSetChanged();
        }

        if (!isAutoGeneratedMsg)
        {
            message_box.setText("");
        }
    }
    
    /**
     * Uses the app's active activity for the dialog and its strings, so that activity must exist.
     * "Yes" starts connecting and sends the message right away, with the send going through while
     * the connection is still being made.
     */
    public void askForStartConnection(final char trID, final String login, final Message msg, final boolean isAutoGeneratedMsg)
    {
        SafeAlertDialog.Builder builder = new SafeAlertDialog.Builder(IMplusApp.getActiveActivity(), "Connect to disconnected transport");
        builder.setMessage(IMplusApp.getActiveActivity().getString(R.string.ask_connect_to_disconnected_transport))
        .setPositiveButton(IMplusApp.getActiveActivity().getString(R.string.yes),new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                UIUtils.safeDialogCancel(dialog);
                // The message is passed to MessageManager immediately after starting the
                // connection, without waiting for it to finish.
                IMplusApp.getTransport().startConnecting(trID, login);
                Logger.i("The user has confirmed connection to the transport");
                
                MessageManager.getInstance().sendMessage(cle, msg, ChatFragment.this.dialog);
                
                addMessage(msg, isAutoGeneratedMsg);
            }
        })
        .setNegativeButton(IMplusApp.getActiveActivity().getString(R.string.no),new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int which)
            {
                UIUtils.safeDialogCancel(dialog);
            }
        })
        .show();
    }
    
    /**
     * Attachment variant: after the user agrees to connect, a running upload that has not been
     * cancelled opens its details screen. Otherwise the media chooser opens.
     */
    public void askForStartConnection(final char trID, final String login)
    {
        SafeAlertDialog.Builder builder = new SafeAlertDialog.Builder(IMplusApp.getActiveActivity(), "Connect to disconnected transport");
        builder.setMessage(IMplusApp.getActiveActivity().getString(R.string.ask_connect_to_disconnected_transport))
        .setPositiveButton(IMplusApp.getActiveActivity().getString(R.string.yes),new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                UIUtils.safeDialogCancel(dialog);
                IMplusApp.getTransport().startConnecting(trID, login);
                Logger.i("The user has confirmed connection to the transport");
                // The same upload-in-progress check appears in the attach menu handler.
                if(HttpFileUploader.isUploading() && !HttpFileUploader.isCancelled())
                {
                    Intent uploadDetails = new Intent(getActivity(), UploadDetailsActivity.class);
                    uploadDetails.putExtra("DIALOG_ID", ChatFragment.this.dialog.getDialogKey());
                    
                    startActivity(uploadDetails);
                } 
                else
                {
                    sendMediaFile();
                }
            }
        })
        .setNegativeButton(IMplusApp.getActiveActivity().getString(R.string.no),new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int which)
            {
                UIUtils.safeDialogCancel(dialog);
            }
        })
        .show();
    }
    
    /**
     * Sends a stop only when a typing session is pending. Cancelling the task first keeps the
     * timer from sending a second stop.
     */
    private void stopSendTypeNotificationAndSendStop()
    { // if typing notifications was present
        if(taskTyping != null)
        {
            taskTyping.cancel();
            taskTyping = null;
            stopSendTyping();
        }
    }
    
    public void showKeyboard()
    {
        // The focus request and showSoftInput run 100 ms later. They are skipped if the fragment
        // has been detached by then.
        IMplusApp.mHandler.postDelayed(new Runnable()
        {
            @Override
            public void run()
            {
                final Activity activity = getActivity();
                if(activity == null) return;
                message_box.requestFocus();
                InputMethodManager mgr = (InputMethodManager)activity.getSystemService(Activity.INPUT_METHOD_SERVICE);
                if(mgr != null)
                {
                    mgr.showSoftInput(message_box, InputMethodManager.SHOW_IMPLICIT);
                }
            }
        }, 100);
    }
    
    public void hideKeyboard()
    {
        Activity activity = getActivity();
        if(message_box != null && activity != null)
        {
            try
            {
                InputMethodManager imm = (InputMethodManager)activity.getSystemService(Activity.INPUT_METHOD_SERVICE);
                // HIDE_NOT_ALWAYS leaves the keyboard open when the user opened it explicitly.
                // Failures are logged and ignored.
                imm.hideSoftInputFromWindow(message_box.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
            } catch(Throwable t)
            {
                Logger.w("Can't hide keyboard, ignoring");
            }
        } else
        {
            Logger.w("Trying to hideKeyboard while message_box is null");
        }
    }
    
    /**
     * Makes the current page's list rebuild its rows, for example after a contact is blocked or
     * unblocked.
     */
    public void notifyInvalidateDataForMessageAdapter()
    {
        if(getMessageAdapter() != null)
            getMessageAdapter().notifyDataSetInvalidated();
    }
    
    /**
     * Context-menu items are numbered 0 to 4: copy message, copy block, copy all, quote, contact
     * info. A missing menu info returns false. Unknown ids also return false.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        boolean result = false;
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo)item.getMenuInfo();
        if(info == null) return false;
        
        switch(item.getItemId())
        {
            case 0: // copy message
                FlurryManager.logAction("copy-msg", "ChatFragment");
                UIUtils.copyMessageFromChatToClipboard(info.position, getMessageAdapter(), getActivity());
                result = true;
                break;
            
            case 1: // copy block
                UIUtils.copyBlockFromChatToClipboard(info.position, getMessageAdapter(), getActivity());
                result = true;
                break;
            
            case 2: // copy all
                FlurryManager.logAction("copy-chat", "ChatFragment");
                UIUtils.copyAllChatToClipboard(getMessageAdapter(), getActivity());
                result = true;
                break;
            
            // The quote goes to the end of the box with the cursor after it. quoteText is cleared
            // again by reinitChatView.
            case 3: // quote
                quoteText = UIUtils.quoteMessageFromChat(info.position, getMessageAdapter());
                message_box.append(quoteText);
                message_box.setSelection(message_box.length());
                result = true;
                break;

            case 4: // contact info
                {
                  ChatMessageAdapter adapter = getMessageAdapter();

                  // The position is checked against the adapter size before the message is read,
                  // so a list that changed meanwhile cannot index past its end.
                  if (adapter != null && info.position >= 0 && info.position < adapter.getCount())
                  {
                      Message message = adapter.getItem(info.position);
                      // The contact is found by the message's key, so in a conference this opens
                      // the sender's info, not the dialog owner's.
                      ContactListElement cle = IMplusApp.getContactList().get(message.getKey());
                      FlurryManager.logAction("contact-info", "ChatFragment");
                      IMplusActivity.showContactInfo(getActivity(), cle);
                  }
                }
                result = true;
                break;
        }//end switch-case (item.getItemId())
        
        return result;
    }
    
    /**
     * Keeps cle and the dialog's owner contact in step. A null contact clears both.
     */
    private void actualizeCle(ContactListElement newCle)
    {
        cle = newCle;
        if (dialog != null)
        {
            dialog.setCleOwnerDialog(newCle);
        }
    }
    
    // on small screens suggest more space once the chat has enough messages
    private void showAvatarNote()
    {
        // On small screens the space note (dialog 4) appears once, when the list has more than 5
        // messages, for example on the 6th. The SHOWAVATARINFO property marks it as shown.
        if (IMplusApp.isSmallScreen())
        {
            ChatMessageAdapter messageAdapter = getMessageAdapter();
            if (!SettingsManager.getBooleanProperty("SHOWAVATARINFO", false) && messageAdapter != null
                    && messageAdapter.getCount() > 5)
            {
                Activity parent = getActivity();
                if (parent != null && !parent.isFinishing())
                {
                    parent.showDialog(4);
                    SettingsManager.setBooleanProperty("SHOWAVATARINFO", true);
                }
            }
        }
    }
    
    @Override
    public void onSoftKeyboardShown(boolean isShowing)
    {
        Logger.v("ChatFragment: isShowing: " + isShowing);
        // Keyboard changes while no dialog is set are ignored, so the static state is not updated
        // then.
        if (dialog != null)
        {
            isKeyboardShown = isShowing;
            super.onSoftKeyboardShown(isShowing);
            updateTopPanel();
        }
    }
    
    /**
     * Runs when the user swipes to another chat. It stores the old dialog's draft, ends its typing
     * session and moves the OTR listener from the old dialog to the new one. It reloads the page
     * if it has unread messages and tells MessageManager the new dialog is open.
     */
    private final ChatPageListener chatPageListener = new ChatPageListener(){
        @Override
        public void onPageSelected(int position) {
            super.onPageSelected(position);
            if (chatPagerAdapter != null) {
                // Must come before dialog is reassigned, so the draft is stored under the old
                // dialog's key.
                saveMessage();
                // A position without a key leaves the current dialog as it is.
                final String dialogKey = chatPagerAdapter.getDialogKeyForPosition(position);
                if (dialogKey != null) {
                    stopSendTypeNotificationAndSendStop();
                    FlurryManager.logAction("swipe-dialog", "chat-to-right");
                    Logger.d("Swipe to dialog: " + dialogKey);

                    // The listener is removed from the old dialog so it stops receiving OTR events
                    // for a chat that is off screen.
                    if (dialog != null)
                        OTRManager.getInstance().removeOnOTRStateChangedListener(dialog, "CHAT_SOURCE");

                    dialog = DialogManager.getDialogByKey(dialogKey);

                    if (dialog != null) {
                        OTRManager.getInstance().addOnOTRStateChangedListener(dialog, otrListener, "CHAT_SOURCE");
                        // Only pages with unread messages are reloaded.
                        if (dialog.getNewMessageCount() != 0) {
                            ChatViewPage page = chatPagerAdapter.getItem(position);
                            page.reinitList();
                            chatPagerAdapter.notifyDataSetChanged();
                        }
                    }

                    // Called even when the key could not be resolved and dialog is null.
                    MessageManager.getInstance().notifyDialogOpened(dialog);

                    // OTR is started here, so onResume must not start it again
                    ChatFragment.isCallFromOnPageSelected = true;
                    
                    // Runs startOTRIfEnable for the new dialog. The flag set just before makes the
                    // next onResume skip its own attempt.
                    startOTRIfEnable();
                }
            }
        }
    };
    
    /**
     * Reacts to dialog open and close events from MessageManager. The other two callbacks are
     * empty.
     */
    private final ChatsStateListener chatsStateListener = new ChatsStateListener()
    {
        
        @Override
        public void noUnreadMessages()
        {
        }
        
        @Override
        public void noOpenedDialogs()
        {
        }
        
        @Override
        public void dialogOpened(final DialogContent dialog)
        {
            IMplusApp.mHandler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    // Runs on the main thread. lastSeen is reset so text from the previous chat is
                    // not shown.
                    lastSeen = "";
                    // For transport 'B', the user-info request is delayed 400 ms on a fresh timer.
                    // Any previous timer is cancelled first.
                    if (dialog.getTransport() == 'B')
                    {
                        cancelUserInfoUpdateTimer();
                        synchronized (ChatFragment.this)
                        {
                            userInfoTimer = new Timer("user-info-update-timer");
                        }
                        userInfoTimer.schedule(new RequestUserInfoTask(), 400);
                    }
                    
                    // Rebuilds the chat for the fragment's current dialog, not necessarily the
                    // opened one passed in.
                    reinitChatView();
                }
            });
        }
        
        @Override
        public void dialogClosed(final String dialogKey)
        {

            // The dialog field is cleared right away on the caller's thread when it holds the
            // closed dialog. Listener callbacks arriving before the posted cleanup already see no dialog.
            final boolean wasCurrent = isCurrentDialog(dialogKey);
            // Compares directly with this fragment's dialog instead of the static instance used by
            // isCurrentDialog.
            if (ChatFragment.this.dialog != null &&
                    StringUtils.equals(ChatFragment.this.dialog.getDialogKey(), dialogKey))
                ChatFragment.this.dialog = null;

            IMplusApp.mHandler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    // The closed dialog's draft is dropped even if it was not the current one.
                    msgMessage.remove(dialogKey);
                    updateBottomPanel();

                    // Only a close of the dialog that was current switches MainActivity to the
                    // chats list.
                    if(MainActivity.getInstance() != null && wasCurrent)
                    {
                        MainActivity.getInstance().setTab("chats_list", null);
                    }

                    // The page goes away last, after the panel has been refreshed.
                    removeDialogFromPager(dialogKey);

                    cancelUserInfoUpdateTimer();
                }
            });
        }

    };
    
    private MediaListener mediaListener = new MediaListener()
    {
        
        @Override
        public void mediaDownloaded(String dialogKey, final String url)
        {
            // Only media for the current dialog matters. The page redraws the items that use the
            // downloaded URL.
            if (dialog == null || !StringUtils.equals(dialog.getDialogKey(), dialogKey)) return;
            IMplusApp.mHandler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    ChatViewPage page = getMessageList();
                    if(page != null)
                        page.invalidate(url);
                }
            });
        }
    };
    
    /**
     * Transport callbacks arrive off the main thread. Each one checks whether the event concerns
     * the current dialog or contact, and posts its view changes to IMplusApp.mHandler.
     */
    private NetListener   netListener   = new NetListener()
    {
        
        // A message for the current dialog is added to the visible list, and a typing line from
        // the same sender is cleared. Any other message refreshes the top panel and unread counter
        // and makes sure the pager has a page for its dialog.
        @Override
        public void messageReceived(Message message, char tr, String login, String dialogID,
                                    boolean isPushMessage)
        {
            // A null message is ignored.
            if(message == null)
                return;

            final ContactListElement msgCle;
            // For an echo of the user's own message, no contact-list lookup is done. A temporary
            // element is built from the message login on the message's transport.
            if (message.isItMyEchoMessage())
            {
                // The temporary element exists only for the hasUser check below.
                msgCle = new ContactListElement(tr, message.getLogin(),
                        message.getLogin(), false );
            }
            else
            { // if not my message!!!
                // May be null when the sender is not in the contact list. Such messages take the
                // else branch.
                msgCle = IMplusApp.getContactList().get(message.getKey());
            }
            
            // Get DialogKey for dialog with presented login.
            final String dialogKey = DialogContent.generateDialogKey(tr, login, dialogID);
            
            // The key is built from transport, login and dialog ID. It must equal the current
            // dialog's key, and the message must be of type 1 or come from a user of the dialog.
            if(msgCle != null && dialog != null &&
                    (message.getType() == 1 || dialog.hasUser(msgCle)) &&
                    StringUtils.equals(dialog.getDialogKey(), dialogKey))
            {
                IMplusApp.mHandler.post(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        // The adapter may be gone by the time the posted work runs.
                        if (chatPagerAdapter == null)
                        {
                            return;
                        }
                        
                        boolean filterProcessing = false;

                        // process filter adding message
                        if (!filterProcessing && getMessageAdapter() != null)
                            getMessageAdapter().addMessageSafe(message);

                        try
                        {
                            // Re-checked because dialog can be cleared between posting and
                            // running.
                            if (dialog != null)
                            {
                                TransportManager.TransportTypingMode typingMode =
                                    IMplusApp.getTransport().getTrTypingSupport(dialog.getTransport());
                                // hide typing if the message came from the last typing user
                                String cleKey = ChatFragment.this.dialog.getCleKeyOfLastTypingUser();
                                // The typing line is cleared when the dialog's last typing user is
                                // empty or is the sender, and the transport supports typing. A
                                // null last typing user keeps the line.
                                if (cleKey!= null && (StringUtils.isEmpty(cleKey) || StringUtils.equals(msgCle.getKey(), cleKey)) && typingMode != TransportManager.TransportTypingMode.None)
                                {
                                    hideTypingNotification();
                                    stopSendTypeNotificationAndSendStop();
                                }
                            }
                        }
                        finally
                        {
                            // Runs in finally, so the list is refreshed and the avatar note
                            // checked even if the typing handling throws.
                            if(getMessageAdapter() != null)
                                getMessageAdapter().notifyDataSetChanged();
                            showAvatarNote();
                        }
                    }
                });
            }
            else
            {
                IMplusApp.mHandler.post(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        updateTopPanel();
                        updateCounterView();
                    }
                });
                
                // Posts its own runnable to add the dialog's page if it is missing.
                updateDialogInChatPager(dialogKey);
                
            }
        }
        
        // Applies to the current contact only. For 'B' dialogs a disconnect triggers a last-seen
        // request. The contact object is replaced with the contact list's copy, which may be null.
        // A pending automatic OTR start is retried here.
        @Override
        public void statusChanged(TransportDescriptor td, String cleKey, byte status,
                String psm, String displayName, boolean connected)
        {
            if ((cle != null) && StringUtils.equals(cle.getKey(), cleKey))
            {
                // This check only for requesting lastSeen
                if (dialog != null && dialog.getTransport() == 'B' && !connected)
                {
                    requestUserInfo();
                }
                
                ContactListElement _cle = IMplusApp.getContactList().get(cleKey);
                actualizeCle(_cle);
                
                IMplusApp.mHandler.post(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        updateTopPanel();
                    }
                });
                
                // if pending otr enablement
                if (needStartOTRAfterConnection)
                {
                    // The flag is cleared before the retry, so startOTRIfEnable can set it again
                    // if the account is still connecting.
                    needStartOTRAfterConnection = false;
                    startOTRIfEnable();
                }
            }
        }
        
        @Override
        public void connectionFailed(char trID, String login,
                String reason, boolean allowUserToReconnect, int networkID,
                String error)
        {
            // Any connection failure refreshes the top panel while a contact is shown, without
            // checking which account failed.
            if(cle != null) IMplusApp.mHandler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    updateTopPanel();
                }
            });
        }
        
        // Handle avatar loading from another cle
        @Override
        public void avatarUpdated(ContactListElement cle2, String path)
        {
            // Matched by key, so an avatar for another contact leaves the panel alone.
            if(cle != null && cle2 != null &&
                    StringUtils.equals(cle.getKey(), cle2.getKey()))
            {
                actualizeCle(cle2);
                
                IMplusApp.mHandler.post(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        updateTopPanel();
                    }
                });
            }
        }
        
        
        // Adds a "joined" system message for the current conference, but only on a first join
        // (wasBefore false) and only when a message list exists. The join time serves as both
        // message id and timestamp.
        @Override
        public void elementJoined(final ContactListElement joinedCle,
                                final String dialogKey,
                                final boolean wasBefore, final long joinTime)
        {
            // With no dialog the event is ignored.
            if(dialog == null) return;
            
            if(StringUtils.equals(dialogKey, dialog.getDialogKey()))
            {
                IMplusApp.mHandler.post(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        // user join first time
                        if(getMessageAdapter() != null && !wasBefore)
                        {
                            updateTopPanel();
                            
                            String message = getString(R.string.user_join_conference, 
                                    joinedCle.getName());
                            
                            Message msg = new Message(String.valueOf(joinTime),
                                    (byte) 2, joinedCle.getKey(), joinedCle.getLgn(), 
                                    joinedCle.getTransport(), joinedCle.getName(),
                                    message, joinTime, true, true);
                            
                            // Added under the adapter lock like other message additions.
                            synchronized(getMessageAdapter())
                            {
                                getMessageAdapter().addSystemMsgSafe(msg);
                            }
                            getMessageAdapter().notifyDataSetChanged();
                            // The owner contact is looked up again after the join.
                            ChatFragment.this.setCLEToChat();
                        } 
                    }
                });
            }
        }
        
        @Override
        public void elementLeft(final ContactListElement leftCle,
                                final String dialogKey, 
                                final boolean kikedFromConf, final long leftTime)
        {
            // A null dialog or an empty key is ignored.
            if(dialog == null || !StringUtils.isNotEmpty(dialogKey)) return;
            
            if(StringUtils.equals(dialogKey, dialog.getDialogKey()))
            {
                IMplusApp.mHandler.post(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        // user left or was kicked
                        if(getMessageAdapter() != null)
                        {
                            updateTopPanel();
                            
                            if (leftCle != null)
                            {
                                // The text depends on whether the user was kicked or left. A null
                                // leftCle adds no message, but the list is still refreshed.
                                String message = getString(kikedFromConf ? 
                                        R.string.user_kick_from_conference : 
                                        R.string.user_left_conference, leftCle.getName());
                                
                                Message msg = new Message(String.valueOf(leftTime),
                                        (byte) 2, leftCle.getKey(), leftCle.getLgn(), 
                                        leftCle.getTransport(), leftCle.getName(),
                                        message, leftTime, true, true);
                                
                                synchronized(getMessageAdapter())
                                {
                                    getMessageAdapter().addSystemMsgSafe(msg);
                                }
                            }
                            getMessageAdapter().notifyDataSetChanged();
                        } 
                    }
                });
            }
        }
        
        @Override
        public void transportAvatarUpdated(char transport, String login)
        {
            // Any transport avatar change redraws the current list, whichever transport it was.
            IMplusApp.mHandler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    ChatMessageAdapter adap = getMessageAdapter();
                    if (adap != null) adap.notifyDataSetChanged();
                }
            });
        }
        
        @Override
        public void chatTopicChanged(final String topic, String dlgKey)
        {
            // Only the current dialog of a resumed fragment reacts.
            if(ChatFragment.isCurrentDialog(dlgKey))
            {
                //set topic here
                IMplusApp.mHandler.post(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        if (IMplusApp.isTabletUI())
                        {
                            updateTopPanel();
                        }
                        else
                        {
                            // On phones the title is refreshed through ChatFragmentActivity's own
                            // updateTopPanel.
                            ChatFragmentActivity.getInstance().updateTopPanel();
                        }

                        String trimed = IMplusApp.getInstance().getString(R.string.conference_topic_change, topic);
                        // The system message id is the topic's hashCode, so the same topic text
                        // gives the same id each time.
                        Message msg = new Message(""+topic.hashCode(),
                                (byte) 2, dialog.getCleOwnerDialog(),
                                dialog.getLogin(),
                                dialog.getTransport(), "", trimed, System.currentTimeMillis(),
                                true, true);
                        synchronized(getMessageAdapter())
                        {
                            getMessageAdapter().addSystemMsgSafe(msg);
                        }

                        getMessageAdapter().notifyDataSetChanged();
                    }
                });
                
            }
        }
        
        @Override
        public void connectionSuccessful(char trID, String login, byte status)
        {
            // The rate dialog check runs on every successful connection, whatever the account.
            RateDialogManager.processRateDialog(getActivity());
            
            if (cle != null && dialog != null)
            {
                // Only a connection of the account that owns the current contact reloads the page.
                if ((cle.getTransport() == trID) && (StringUtils.equals(login, cle.getLgn())))
                {
                    // Calls removeSystemMessage with an empty string before the page is reloaded.
                    dialog.removeSystemMessage("");
                    
                    IMplusApp.mHandler.post(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            // The current page is reloaded and the pager and top panel refreshed
                            // on the main thread.
                            ChatViewPage page = chatPagerAdapter.getItem( chatPager.getCurrentItem() );
                            if (page != null)
                            {
                                page.reinitList();
                            }
                            chatPagerAdapter.notifyDataSetChanged();
                            updateTopPanel();
                            
                        }
                    });
                    
                }
            }
        }

        // Matches the current chat when transport, login and contact ID all equal the current
        // contact's, or when dlgKey equals the dialog's ID (getDialogID, not getDialogKey). It
        // needs both a dialog and a contact.
        private boolean isTypingForCurrentChat(char trID, String login, String cleKey, String dlgKey)
        {
            return (dialog != null && cle != null &&
                    ((trID == ChatFragment.this.cle.getTransport()) &&
                            (StringUtils.equals(login, ChatFragment.this.cle.getLgn())) &&
                            (StringUtils.equals(cleKey, ChatFragment.this.cle.getID())) 
                    ||
                            StringUtils.equals(dlgKey, dialog.getDialogID())));
        }

        @Override
        public void typingStarted(char trID, String login, final String cleKey, final String dlgKey)
        {
            // Events whose login equals cleKey are ignored.
            if(!StringUtils.equals(login, cleKey) && isTypingForCurrentChat(trID, login, cleKey, dlgKey))
            {
                IMplusApp.mHandler.post(new Runnable()
                {
                    
                    @Override
                    public void run()
                    {
                        showTypingNotification();
                    }
                });
            }
        }

        @Override
        public void typingFinished(char trID, String login, String cleKey, String dlgKey)
        {
            // Any matching stop hides the line at once, without waiting for the timed hide.
            if(isTypingForCurrentChat(trID, login, cleKey, dlgKey))
            {
                IMplusApp.mHandler.post(new Runnable()
                {
                    
                    @Override
                    public void run()
                    {
                        hideTypingNotification();
                    }
                });
            }
        }

        @Override
        public void messageStatusReceived(String id, String dlgKey, int status)
        {
            // Delivery status changes redraw the list only for the current dialog.
            if (isCurrentDialog(dlgKey))
            {
                IMplusApp.mHandler.post(new Runnable()
                {
                    
                    @Override
                    public void run()
                    {
                        ChatMessageAdapter adap = getMessageAdapter();
                        if(adap != null) adap.notifyDataSetChanged();
                    }
                });
            }
        }
        
        @Override
        public void userInfoReceived(UserInfo userInfo)
        {
            // Only replies that carry a "lastSeen" entry are used.
            if (dialog != null && userInfo != null && userInfo.getHashtable().containsKey("lastSeen"))
            {
                setLastSeen(userInfo);
            }
        }
    };
    
    /**
     * Reacts to the three preferences in keys, ignoring all others. Each one refreshes the box
     * style and the message adapter's styles.
     */
    private final PreferencesListener prefListener = new PreferencesListener()
    {
        private final String[] keys = {"chat_text_size",
                "showsmiles", "enable_rage_faces"};

        /**
         * Fired when any of shared preferences changed
         * 
         * @param key
         *            name of changed preference
         */
        @Override
        public void settingsChanged(String key)
        {
            if(ArrayUtils.contains(keys, key))
            {
                // Only the text-size key re-applies the smiles-button visibility.
                if(StringUtils.equals(key, "chat_text_size")) hideSmilesButton();
                
                // Only the rage-faces key redraws the smile button image.
                if (StringUtils.equals(key, "enable_rage_faces")) updateSmileButtonImage();
                
                updateMessageBoxStyle();
                
                ChatMessageAdapter messageAdapter = getMessageAdapter();
                if (messageAdapter != null)
                {
                    messageAdapter.updateStyles();
                    messageAdapter.notifyDataSetChanged();
                }
            }
        }
    };
    
    /**
     * OTR events add a system message to the chat. Start, finish, own SMP success and
     * deauthentication also refresh the lock icon in the box. An SMP request opens the answer
     * dialog.
     */
    private OTRManager.OnOTRStateChangedListener otrListener = new OTRManager.OnOTRStateChangedListener()
    {
        
        @Override
        public void onOTRStarting(DialogContent dlg)
        {
            addOTRSystemMessage(DialogManager.OTRSystemMessageType.OTRStarting);
        }
        
        @Override
        public void onOTRStarted(DialogContent dlg)
        {
            addOTRSystemMessage(DialogManager.OTRSystemMessageType.OTRStarted);
            updateOTRIndicator();
        }
        
        @Override
        public void onOTRFinished(DialogContent dlg)
        {
            addOTRSystemMessage(DialogManager.OTRSystemMessageType.OTRFinished);
            updateOTRIndicator();
        }
        
        @Override
        public void onSMPRequesting(DialogContent dlg)
        {
            addOTRSystemMessage(DialogManager.OTRSystemMessageType.SMPStarting);
        }
        
        @Override
        public void onSMPRequested(DialogContent dlg, int type, String question)
        {
            // Stored before showDialog(39), because onCreateDialog builds the SMP answer dialog
            // from these fields.
            smpDialogType = type;
            smpDialogQuestion = question;
            Activity parent = getActivity();
            if (parent != null)
            {
                parent.showDialog(39);
            }
        }
        
        @Override
        public void onSMPSucceeded(DialogContent dlg, boolean isReverse)
        {
            // Own SMP success refreshes the lock icon. A reverse success adds a message only while
            // the fingerprint is not yet authenticated, so it is not reported twice.
            if(!isReverse)
            {
                addOTRSystemMessage(DialogManager.OTRSystemMessageType.SMPSucceded);
                updateOTRIndicator();
            } 
            else
            {
                if(!OTRManager.getInstance().isFingerprintAuthenticated(dlg))
                    addOTRSystemMessage(DialogManager.OTRSystemMessageType.ContactSMPSucceded);
            }
        }
        
        @Override
        public void onSMPFailed(DialogContent dlg)
        {
            addOTRSystemMessage(DialogManager.OTRSystemMessageType.SMPFailed);
        }
        
        @Override
        public void onFingerprintAuthenticated(DialogContent dlg)
        {
            addOTRSystemMessage(DialogManager.OTRSystemMessageType.FingerprintAuthenticated);
        }
        
        @Override
        public void onFingerprintDeauthenticated(DialogContent dlg)
        {
            addOTRSystemMessage(DialogManager.OTRSystemMessageType.FingerprintDeauthenticated);
            
        }
        
    };
    
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    private void showMoreCommands()
    {
        // Tablet popup of chat commands. Items are shown or hidden by conference or one-to-one
        // chat, connection state, contact-list membership, blocking and OTR state. The listener is
        // set and the popup shown only when the transport manager and dialog exist.
        final Activity parent = getActivity();
        if (parent == null) return;
        View anchorView = parent.findViewById(de.evrizo.implusfull.R.id.chatButtonMore);
        PopupMenu popupMenu = new PopupMenu(parent, anchorView);
        Menu menu = popupMenu.getMenu();
        if (menu == null) return;
        
        MenuInflater inflater = popupMenu.getMenuInflater();
        // Visibility is changed after inflating the chat_tablet menu resource.
        inflater.inflate(de.evrizo.implusfull.R.menu.chat_tablet, menu);
        
        if(dialog != null && dialog.isConference())
        {
            if(menu.findItem(de.evrizo.implusfull.R.id.menuSetTopic) != null)
            {
                // Setting a topic is offered only for conferences on transport 'K'.
                if(dialog.getTransport() == 'K')
                    menu.findItem(de.evrizo.implusfull.R.id.menuSetTopic).setVisible(true);
            }
            
            if(menu.findItem(de.evrizo.implusfull.R.id.menuParticipants) != null)
            {
                menu.findItem(de.evrizo.implusfull.R.id.menuParticipants).setVisible(true);
            }
            
            // Leaving is offered only while the conference can still be continued.
            if(menu.findItem(de.evrizo.implusfull.R.id.menuLeaveConference) != null && dialog.isContinueable())
            {
                menu.findItem(de.evrizo.implusfull.R.id.menuLeaveConference).setVisible(true);
            } 
            else
            {
                menu.findItem(de.evrizo.implusfull.R.id.menuLeaveConference).setVisible(false);
            }
            
            if(menu.findItem(de.evrizo.implusfull.R.id.menuDestroyRoom) != null)
            {
                // Destroying the room needs a persistent room, a connected account with XMPP
                // conference support and a dialog login equal to the account login, ignoring case.
                TransportDescriptor trDesc = IMplusApp.getTransport().getDescriptor(dialog.getTransport(), dialog.getLogin());
                if (dialog.isPersistent() && trDesc != null && trDesc.isConnected() &&
                        TransportDescriptor.isServiceSupportXMPPConference(trDesc.getTrID()) &&
                        StringUtils.equalsIgnoreCase(dialog.getLogin(), trDesc.getLogin()))
                {
                    menu.findItem(de.evrizo.implusfull.R.id.menuDestroyRoom).setVisible(true);
                } 
                else
                {
                    menu.findItem(de.evrizo.implusfull.R.id.menuDestroyRoom).setVisible(false);
                }
            }
            
            // Hiding is offered for conferences on services with continuous conferences, and for
            // persistent rooms.
            if((TransportDescriptor.isServiceSupportContinousConference(dialog.getTransport())
                        || dialog.isPersistent()) &&
                    menu.findItem(de.evrizo.implusfull.R.id.menuContextHide) != null)
            {
                menu.findItem(de.evrizo.implusfull.R.id.menuContextHide).setVisible(true);
            }
            
            // Manage skype call for conferences
            if(menu.findItem(de.evrizo.implusfull.R.id.menuSkypeCall) != null)
            {
                menu.findItem(de.evrizo.implusfull.R.id.menuSkypeCall).setVisible(false);
            }
            
            if(menu.findItem(de.evrizo.implusfull.R.id.chatMenuCreateShortcut) != null)
            {
                menu.findItem(de.evrizo.implusfull.R.id.chatMenuCreateShortcut).setVisible(false);
            }
        } 
        else
        {
            if(menu.findItem(de.evrizo.implusfull.R.id.menuContextHide) != null)
            {
                menu.findItem(de.evrizo.implusfull.R.id.menuContextHide).setVisible(false);
            }
            
            // Manage skype call menu
            if(cle != null && cle.getTransport() == 'K')
            {
                // Calling is offered only in one-to-one chats with a contact on transport 'K'.
                if(menu.findItem(de.evrizo.implusfull.R.id.menuSkypeCall) != null)
                {
                    menu.findItem(de.evrizo.implusfull.R.id.menuSkypeCall).setVisible(true);
                }
            } 
            else
            {
                menu.findItem(de.evrizo.implusfull.R.id.menuSkypeCall).setVisible(false);
            }
            
            // One-to-one chats can be pinned as a launcher shortcut. Conferences cannot.
            if(menu.findItem(de.evrizo.implusfull.R.id.chatMenuCreateShortcut) != null)
            {
                menu.findItem(de.evrizo.implusfull.R.id.chatMenuCreateShortcut).setVisible(true);
            }
        }
        
        // The flags start true and are lowered only by the descriptor checks below.
        boolean isAddContactSupported = true;
        boolean isAccountConnected = true;
        boolean isContactBlockingSupported = true;
        
        // All four OTR items start hidden, and only the matching ones are shown again below.
        menu.findItem(de.evrizo.implusfull.R.id.chatMenuStartOTR).setVisible(false);
        menu.findItem(de.evrizo.implusfull.R.id.chatMenuFinishOTR).setVisible(false);
        menu.findItem(de.evrizo.implusfull.R.id.chatMenuAuthenticateContact).setVisible(false);
        menu.findItem(de.evrizo.implusfull.R.id.chatMenuDeauthenticateContact).setVisible(false);
        if((IMplusApp.getTransport() != null) && (dialog != null))
        {
            TransportDescriptor trDesc = IMplusApp.getTransport().getDescriptor(dialog.getTransport(), dialog.getLogin());
            // A disconnected account hides attaching and also blocks the add-to-contacts item.
            if (trDesc != null && !trDesc.isConnected() &&
                    menu.findItem(de.evrizo.implusfull.R.id.menuAttach) != null)
            {
                isAccountConnected = false;
                menu.findItem(de.evrizo.implusfull.R.id.menuAttach).setVisible(false); 
            }
            // Transport 'B' counts as supporting contact adds even when its descriptor does not.
            if (trDesc != null && trDesc.getTrID() != 'B' && !trDesc.isSupportContactAdd())
            {
                isAddContactSupported = false;
            }
            // Add-to-contacts appears for a one-to-one contact that is not from the contact list,
            // while the account is connected and adding is supported.
            if (isAccountConnected && isAddContactSupported && cle != null && !cle.isFromCL() &&
                    !dialog.isConference() && menu.findItem(de.evrizo.implusfull.R.id.menuAddToContacts) != null)
            {
                menu.findItem(de.evrizo.implusfull.R.id.menuAddToContacts).setVisible(true);
            }
            else
            {
                menu.findItem(de.evrizo.implusfull.R.id.menuAddToContacts).setVisible(false);
            }
            
            if (trDesc != null && !trDesc.isSupportContactBlocking()) { }
            
            // Manage the OTR menu and Fingerprint
            if (trDesc != null && trDesc.isConnected()
                    && dialog != null
                    && !dialog.isConference()
                    && OTRManager.getInstance().isOTRPurchased())
            {
                // With OTR on, Finish plus either Deauthenticate or Authenticate is shown,
                // depending on the fingerprint. With OTR off, only Start is shown.
                if (getDialogContent().isOTREnabled())
                {
                    menu.findItem(de.evrizo.implusfull.R.id.chatMenuFinishOTR).setVisible(true);
                    if (OTRManager.getInstance().isFingerprintAuthenticated(dialog))
                    {
                        menu.findItem(de.evrizo.implusfull.R.id.chatMenuDeauthenticateContact).setVisible(true);
                    }
                    else
                    {
                        menu.findItem(de.evrizo.implusfull.R.id.chatMenuAuthenticateContact).setVisible(true);
                    }
                }
                else
                {
                    menu.findItem(de.evrizo.implusfull.R.id.chatMenuStartOTR).setVisible(true);
                }
            }            
        }

        // Visibility of the buy-OTR item is decided by BaseFragmentActivity.
        BaseFragmentActivity.setBuyOTRMenuItemVisibility(menu);
        if ((IMplusApp.getTransport() != null) && (dialog != null))
        {

            TransportDescriptor trDesc = IMplusApp.getTransport().getDescriptor(dialog.getTransport(), dialog.getLogin());
            if (trDesc != null && !trDesc.isConnected())
            {
                menu.findItem(de.evrizo.implusfull.R.id.menuAttach).setVisible(false); 
            }
            // Block and unblock appear as a pair for one-to-one contacts outside the contact list,
            // with exactly one of them visible, depending on isBlocked.
            if (cle != null && !cle.isFromCL() && !dialog.isConference() && isContactBlockingSupported && 
                    menu.findItem(de.evrizo.implusfull.R.id.chatMenuBlockContact) != null &&
                    menu.findItem(de.evrizo.implusfull.R.id.chatMenuUnblockContact) != null)
            {
                if (cle.isBlocked())
                {
                    menu.findItem(de.evrizo.implusfull.R.id.chatMenuBlockContact).setVisible(false);
                    menu.findItem(de.evrizo.implusfull.R.id.chatMenuUnblockContact).setVisible(true);
                }
                else
                {
                    menu.findItem(de.evrizo.implusfull.R.id.chatMenuBlockContact).setVisible(true);
                    menu.findItem(de.evrizo.implusfull.R.id.chatMenuUnblockContact).setVisible(false);
                }
            }
        
            popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener()
            {
                @Override
                public boolean onMenuItemClick(MenuItem item)
                {
                    handleOptionsItemSelected(item);
                    return true;
                }
            });
        
            // This runs after the connection check and sets attaching from the
            // IMplusApp.isGoogleTV flag alone, so it decides the final visibility of the attach
            // item.
            if (menu.findItem(de.evrizo.implusfull.R.id.menuAttach) != null)
            {
                menu.findItem(de.evrizo.implusfull.R.id.menuAttach).setVisible(!IMplusApp.isGoogleTV);
            }
        
            popupMenu.show();
        }
    }

    /**
     * Runs the chat command chosen in showMoreCommands, or passed in from the hosting activity,
     * switching on the menu item id.
     */
    public void handleOptionsItemSelected(MenuItem itemSelected)
    {
        if (itemSelected == null || Integer.valueOf(itemSelected.getItemId()) == null)
            return;

        switch(itemSelected.getItemId())
        {
            // Attaching requires a conference that can still be continued, OTR to be off and the
            // transport to be enabled. A disconnected account is offered a connection first. A
            // running upload opens its details, and otherwise the media chooser opens.
            case de.evrizo.implusfull.R.id.menuAttach:
                if(dialog != null)
                {
                    FlurryManager.logAction("attach", "ChatFragment");
                    if(dialog.isConference() && !dialog.isContinueable())
                    {
                        shownToast = Informer.showNormalToast(getActivity(), shownToast,
                                getString(R.string.cannot_send_msg_you_leave_conf), Toast.LENGTH_SHORT, 0, 0, 0);
                        return;
                    }
                    
                    if(dialog.isOTREnabled())
                    {
                        shownToast = Informer.showNormalToast(getActivity(), shownToast,
                                getString(R.string.otr_file_transfer_error), Toast.LENGTH_SHORT, 0, 0, 0);
                        return;
                    }
                    
                    if(cle != null)
                    {
                        if(IMplusApp.getTransport().isDisabled(cle.getTransport(), cle.getLgn()))
                        {
                            saveMessage();
                            shownToast = Informer.showNormalToast(getActivity(), shownToast,
                                    getString(R.string.transport_is_disabled, cle.getLgn()), Toast.LENGTH_SHORT, 0, 0, 0);
                            return;
                        }
                        if(!IMplusApp.getTransport().isConnected(cle.getTransport(), cle.getLgn()) &&
                                !IMplusApp.getTransport().isConnecting(cle.getTransport(), cle.getLgn()))
                        {
                            askForStartConnection(cle.getTransport(), cle.getLgn());
                        } else
                        { // transport connected
                            if(HttpFileUploader.isUploading() && !HttpFileUploader.isCancelled())
                            {
                                // another upload in progress - open upload details
                                Intent uploadDetails = new Intent(getActivity(), UploadDetailsActivity.class);
                                uploadDetails.putExtra("DIALOG_ID", dialog.getDialogKey());
                                
                                startActivity(uploadDetails);
                            } 
                            else
                            {
                                sendMediaFile();
                            }
                        }// end else-if (transport connected)
                    } 
                }
                break;
            
            case de.evrizo.implusfull.R.id.menuTemplates:
                if(dialog != null)
                {
                    FlurryManager.logAction("templates", "ChatFragment");
                    TemplatesActivity.show(getActivity(), dialog.getDialogKey());
                }
                break;
            
            // Setting the topic checks the transport the same way as leaving: a disabled transport
            // shows a toast, and a disconnected account is asked to connect through MainActivity.
            // Otherwise dialog 10 is shown.
            case de.evrizo.implusfull.R.id.menuSetTopic:
                if(dialog == null) break;
                
                // Now lets check if the transport is disabled or disconnected
                if(IMplusApp.getTransport().isDisabled(dialog.getTransport(), dialog.getLogin()))
                {
                    saveMessage();
                    shownToast = Informer.showNormalToast(getActivity(), shownToast,
                            getString(R.string.cant_perfom_action_ransport_is_disabled,
                                getString(R.string.set_topic_for_skype), dialog.getLogin()),
                            Toast.LENGTH_SHORT, 0, 0, 0);
                    return;
                }
                
                // No connection to the transport
                if(!IMplusApp.getTransport().isConnected(dialog.getTransport(), dialog.getLogin()) &&
                        !IMplusApp.getTransport().isConnecting(dialog.getTransport(), dialog.getLogin()))
                {
                    MainActivity.askForStartConnection(dialog.getTransport(),
                            dialog.getLogin());
                    break;
                }
                
                Activity parent = getActivity();
                if (parent != null)
                {
                    FlurryManager.logAction("set-topic", "ChatFragment");
                    if (!parent.isFinishing())
                        parent.showDialog(10);
                }
                break;
            
            case de.evrizo.implusfull.R.id.menuAddToContacts:
                if (cle != null)
                {
                    FlurryManager.logAction("add-to-contacts", "ChatFragment");
                    // Contacts on transport 'B' go to the device's contact editor with the contact
                    // ID as the phone number. Any other contact opens AddContactActivity with the
                    // login, service name and contact ID. Request 100 matches no branch in
                    // onActivityResult.
                    if (cle.getTransport() == 'B')
                    {
                        try
                        {
                            Intent intent = new Intent(ContactsContract.Intents.Insert.ACTION);
                            intent.setType(ContactsContract.Contacts.CONTENT_TYPE);
                            intent.putExtra(ContactsContract.Intents.Insert.PHONE, cle.getID());
                            int PICK_CONTACT = 100;
                            startActivityForResult(intent, PICK_CONTACT);
                        }
                        catch (ActivityNotFoundException e)
                        {
                            Logger.i("can't add contact to device CL. ignore");
                        }
                    }
                    else
                    {
                        Intent addContactIntent = new Intent(getActivity(), AddContactActivity.class);
                        addContactIntent.putExtra("login", cle.getLgn());
                        addContactIntent.putExtra("service",
                                TransportManager.getTransportName(cle.getTransport()));
                        addContactIntent.putExtra("contactid", cle.getID());
                        addContactIntent.putExtra("nickname", cle.getID());
                        
                        startActivity(addContactIntent);
                    }
                }
                break;
            
            case de.evrizo.implusfull.R.id.menuHistory:
                if(dialog != null)
                {
                    FlurryManager.logAction("history", "ChatFragment");
                    // The messages are saved before HistoryActivity opens, so the history includes
                    // the current chat.
                    dialog.saveMessages();
                    
                    Intent history = new Intent(getActivity(), HistoryActivity.class);
                    history.putExtra("DIALOG_ID", dialog.getDialogKey());
                    history.putExtra("startfromvcl", false);
                    startActivity(history);
                }
                break;
            
            case de.evrizo.implusfull.R.id.menuBuyOTR:
                {
                    IAPShopActivity.showBuyItemScreen(getActivity(), ProductsCode.OTR, "iap-shown-otr-screen", "ChatFragment");
                }
                break;
            
            case de.evrizo.implusfull.R.id.menuParticipants:
                FlurryManager.logAction("participants", "ChatFragment");
                showChatInfo();
                break;
            
            // Leaving checks that the transport is enabled and connected, or connecting, before
            // closeConference runs.
            case de.evrizo.implusfull.R.id.menuLeaveConference:
                if (dialog == null) break;
                
                // Now lets check if the transport is disabled or disconnected
                if(IMplusApp.getTransport().isDisabled(dialog.getTransport(), dialog.getLogin()))
                {
                    saveMessage();
                    shownToast = Informer.showNormalToast(getActivity(), shownToast,
                            getString(
                                    R.string.cant_perfom_action_ransport_is_disabled,
                                    getString(R.string.leave_conference),
                                    dialog.getLogin()),
                            Toast.LENGTH_SHORT, 0, 0, 0);
                    return;
                }
                
                // No connection to the transport
                if(!IMplusApp.getTransport().isConnected(dialog.getTransport(), dialog.getLogin()) &&
                        !IMplusApp.getTransport().isConnecting(dialog.getTransport(), dialog.getLogin()))
                {
                    MainActivity.askForStartConnection(dialog.getTransport(),
                            dialog.getLogin());
                    break;
                }
                
                // close conference
                closeConference();
                break;

            case de.evrizo.implusfull.R.id.menuDestroyRoom:
                destroyRoom();
                break;
            
            // Hides the chat without leaving a conference. It tells MainActivity and
            // MessageManager the dialog closed and refreshes the chats list, even when no dialog
            // was set.
            case de.evrizo.implusfull.R.id.menuContextHide:
                if(dialog != null)
                {
                    final String key = dialog.getDialogKey();
                    
                    //close chat
                    if(dialog.isConference())
                    {
                        ChatsFragment.doHideConference(dialog);
                    }
                    if(MainActivity.getInstance() != null)
                        MainActivity.getInstance().onChatClosed(key);
                    MessageManager.getInstance().callDialogClosed(key);
                }
                ChatsFragment.refreshIfActive();
                break;

            // Blocking asks for confirmation through ContactsFragment's dialog. On tablets the
            // contact and chat lists are invalidated as well.
            case de.evrizo.implusfull.R.id.chatMenuBlockContact:
                if(cle != null)
                {
                    DialogInterface.OnClickListener positiveListener = new DialogInterface.OnClickListener()
                    {
                        public void onClick(DialogInterface dialog, int whichButton)
                        {
                            MessageManager.getInstance().blockContact(ChatFragment.this.cle);
                            
                            notifyInvalidateDataForMessageAdapter();

                            if (IMplusApp.isTabletUI())
                            {
                                ContactsFragment.notifyInvalidateDataForContactsAdapter();
                                ChatsFragment.notifyInvalidateDataForChatsAdapter();
                            }
                        }
                    };
                    ContactsFragment.showBlockContactDialog(cle, getActivity(), positiveListener);
                }
                break;
            
            // Unblocking happens at once, without confirmation.
            case de.evrizo.implusfull.R.id.chatMenuUnblockContact:
                if(cle != null)
                {
                    ContactsFragment.unBlockContact(cle);

                    notifyInvalidateDataForMessageAdapter();

                    if (IMplusApp.isTabletUI())
                    {
                        ContactsFragment.notifyInvalidateDataForContactsAdapter();
                        ChatsFragment.notifyInvalidateDataForChatsAdapter();
                    }
                }
                break;
            
            case de.evrizo.implusfull.R.id.chatMenuStartOTR:
                OTRManager.getInstance().start(getDialogContent());
                break;
            
            case de.evrizo.implusfull.R.id.chatMenuAuthenticateContact:
                OTRAuthenticationActivity.show(getActivity(), dialog);
                
                break;
            
            case de.evrizo.implusfull.R.id.chatMenuDeauthenticateContact:
                OTRManager.getInstance().deauthenticateFingerprint(dialog);
                
                updateOTRIndicator();
                
                break;
            
            // The OTR typing flag is cleared, so text typed under OTR is not questioned after the
            // user ends OTR.
            case de.evrizo.implusfull.R.id.chatMenuFinishOTR:
                isTypingOTRMessage = false;
                OTRManager.getInstance().finish(getDialogContent());
                break;
            // Only offered for one-to-one chats, which have an owner contact for the shortcut.
            case de.evrizo.implusfull.R.id.chatMenuCreateShortcut:
                addShortcutForDialog();
                break;
            
        }//end switch()
    }
    
    public static ChatFragment getInstance()
    {
        return instance;
    }
    
    /**
     * Shows the leave-conference confirmation unless "leaveconferencedialogshow" is false, in
     * which case it leaves at once. The dialog must not be null.
     */
    public void closeConference()
    {
        FlurryManager.logAction("leave-conf", "ChatFragment");
        if(SettingsManager.getBooleanProperty("leaveconferencedialogshow", true))
        {
            Activity activity = getActivity();
            if(activity != null)
            {
                final Dialog d = IMplusActivity.
                        createLeaveConferenceDialog(activity, dialog);
                if (!activity.isFinishing())
                    d.show();
            }
        } 
        else
            dialog.leaveConference();
    }
    /**
     * Uses the same "leaveconferencedialogshow" setting as closeConference to decide whether to
     * confirm first.
     */
    public void destroyRoom()
    {
        if (SettingsManager.getBooleanProperty("leaveconferencedialogshow", true))
        {
            Activity activity = getActivity();
            if (activity != null)
            {

                Dialog d = IMplusActivity.
                        createDestroyRoomDialog(activity, dialog);
                if (!activity.isFinishing())
                    d.show();
            }
        }
        else
            dialog.destroyRoom();
    }
    
    public boolean isCalledFromContacts()
    {
        return isCalledFromContacts;
    }
    
    /**
     * Runs on userInfoTimer's thread. requestUserInfo posts any view work itself.
     */
    private class RequestUserInfoTask extends TimerTask {

        @Override
        public void run() {
            requestUserInfo();
        }
    }
    
    // hides the peer typing indicator
    private void hideTypingNotification()
    {
        // Passes the current page count so the position indicator can reappear.
        hideTypingNotification(chatPagerAdapter.getCount());
    }
    
    /**
     * Clears every typing state in the dialog, cancels the timed hide and stops the animation.
     * Setting typingAnimation to null lets the next show start it again. With more than one page,
     * for example 2, the position indicator is shown again in place of the typing line.
     */
    private void hideTypingNotification(int todayDialogsCount)
    {
        if (dialog != null) dialog.stopAllTyping();
        
        stopTimerForHideTypingNotification();
        
        if(typingIcon != null)
            typingIcon.setVisibility(View.GONE);
        if(typingAnimation != null)
        {
            typingAnimation.stop();
            typingAnimation = null;
        }
        typingText.setVisibility(View.GONE);
        typingText.setText("");
        
        if(todayDialogsCount > 1)
            dialogListPosition.setVisibility(View.VISIBLE);
        
        panelBottom.invalidate();
        
    }
    
    private void stopTimerForHideTypingNotification()
    {
        if(taskStopTyping != null)
        {
            taskStopTyping.cancel();
            taskStopTyping = null;
        }
    }
    
    // shows the peer typing indicator
    private void showTypingNotification()
    {
        // Shows the typing icon and line for the current dialog and hides the position indicator.
        // On WithoutStop transports it also schedules the timed hide.
        if(dialog != null)
        {
            if(typingIcon != null)
            {
                typingIcon.setVisibility(View.VISIBLE);
                // The animation starts only once while it is visible. The drawable comes from the
                // background set in onActivityCreated.
                if (typingAnimation == null)
                {
                    typingAnimation = (AnimationDrawable)typingIcon.
                        getBackground();
                    typingAnimation.start();
                }
            }
            
            typingText.setVisibility(View.VISIBLE);

            // Get the current cle is typing
            Vector<String> users = dialog.getUsers();
            String typingUser = "";
            // The name is filled in only when the last typing user is one of the dialog's users
            // and is in the contact list. Otherwise the string gets an empty name.
            String typintUserCle = dialog.getCleKeyOfLastTypingUser();
            if (users.contains(typintUserCle)) {
                ContactListElement typingUserCle = IMplusApp.getContactList().get(typintUserCle);
                if (typingUserCle != null) {
                    typingUser = typingUserCle.getName();
                }
            }
            
            typingText.setText(" " +
                    IMplusApp.getInstance().getResources().getString(
                            R.string.peer_is_typing, typingUser));
            dialogListPosition.setVisibility(View.GONE);

            panelBottom.invalidate();

            // Transports without a stop event get the 5000 ms automatic hide.
            if (IMplusApp.getTransport().getTrTypingSupport(dialog.getTransport()) ==
                    TransportManager.TransportTypingMode.WithoutStop) {
                scheduleStopSendTypingTimer();
            }
        }
    }
    
    /**
     * Sends a stop (the last argument true) only when typing notifications are enabled and the
     * contact's account is connected. The dialog's last-send time is reset, so the next
     * WithoutStop check sends a start again.
     */
    private void stopSendTyping()
    {
        if(cle != null && dialog != null && SettingsManager.isTypingNotificationsEnabled() &&
                IMplusApp.getTransport().isConnected(cle.getTransport(), cle.getLgn()))
        {
            // Local copies keep the same dialog and contact for both calls, even if the fields
            // change on another thread meanwhile.
            final DialogContent dlgCopy = dialog;
            final ContactListElement cleCopy = cle;
            IMplusApp.getTransport().sendTyping(cleCopy.getTransport(),
                    cleCopy.getLgn(), cleCopy.getID(), dlgCopy.getDialogID(), true);
            dlgCopy.resetLastSendTyping();
        }
    }
    
    /**
     * Sends a start (the last argument false) under the same conditions as stopSendTyping. It
     * records the send time that the 5000 ms check in the text watcher uses.
     */
    private void startSendTyping()
    {
        if(cle != null && dialog != null && SettingsManager.isTypingNotificationsEnabled() &&
                IMplusApp.getTransport().isConnected(cle.getTransport(), cle.getLgn()))
        {
            final DialogContent dlgCopy = dialog;
            final ContactListElement cleCopy = cle;
            IMplusApp.getTransport().sendTyping(cleCopy.getTransport(),
                    cleCopy.getLgn(), cleCopy.getID(), dlgCopy.getDialogID(), false);
            dlgCopy.updateLastSendTyping();
        }
    }

    private void requestUserInfo() {
        
        // Looks only at the first user of a 'B' dialog. An unknown contact, or one connected to
        // beep, only refreshes the panel. Otherwise the info request goes out, and the reply
        // arrives through netListener.userInfoReceived.
        if (dialog != null && dialog.getTransport() == 'B') {
            final Vector<String> users = dialog.getUsers();
            if (users != null && users.size() > 0) {
                ContactListElement cle = IMplusApp.getContactList().getElement(users.get(0));
                if (cle == null || cle.isConnectedToBeep()) {
                    IMplusApp.mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            updateTopPanel();
                        }
                    });
                } else {
                    TransportManager.getUserInfo(dialog.getTransport(), cle.getID(), cle.getLgn(), true);
                }
            }
        }
    }
    
    /**
     * Can run on a network thread, so only the field is set here and the panel refresh is posted.
     */
    private void setLastSeen(UserInfo userInfo)
    {
        if (userInfo != null && userInfo.getHashtable() != null)
        {
            if (userInfo.getHashtable().containsKey("lastSeen"))
            {
                String lastSeen = (String)userInfo.getHashtable().get("lastSeen");
                this.lastSeen = parseLastSeen(lastSeen);

                IMplusApp.mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            updateTopPanel();
                        }
                    });
            }
        }
    }
    
    /**
     * Treats the value as milliseconds and subtracts Utils.getGateDiff before formatting it as
     * long date plus time. For example, 90000 with a difference of 2000 becomes 88000. Text that
     * is not a number is logged and returned unchanged.
     */
    private String parseLastSeen(String lastSeenString)
    {
        try
        {
            long lastSeen = Long.parseLong(lastSeenString) - Utils.getGateDiff();

            DateFormat dateFormat = android.text.format.DateFormat.getLongDateFormat(IMplusApp.getInstance().getApplicationContext());
            DateFormat timeFormat = android.text.format.DateFormat.getTimeFormat(IMplusApp.getInstance().getApplicationContext());
            
            lastSeenString = getString(R.string.beep_user_last_seen) +
                    " " + dateFormat.format(lastSeen) + ", " + timeFormat.format(lastSeen);
        }
        catch(NumberFormatException e)
        {
            Logger.d("lastSeen parse error", e);
        }
        return lastSeenString;
    }
    
    /**
     * Replaces the current selection with the text, or inserts it at the cursor. A selection made
     * backwards, such as 5 to 2, still replaces 2 to 5. Without a selection (-1) the text is
     * appended and the cursor moved to the end. The result is saved as the draft.
     */
    public void insertTextIntoMessageBox(String textToInsert)
    {
        if (message_box != null)
        {
            int selectionStart = message_box.getSelectionStart();
            int selectionEnd = message_box.getSelectionEnd();
            if (selectionStart == -1 || selectionEnd == -1)
            {
                message_box.append(textToInsert);
                message_box.setSelection(message_box.length());
            }
            else
            {
                Editable messageEditable = message_box.getText();
                messageEditable.replace(
                        Math.min(selectionStart, selectionEnd),
                        Math.max(selectionStart, selectionEnd),
                        textToInsert, 0, textToInsert.length());
            }
            
            saveMessage();
            message_box.requestFocus();
        }
    }
    
    public void addOTRSystemMessage(DialogManager.OTRSystemMessageType type)
    {
        addOTRSystemMessage(type, null);
    }
    
    /**
     * Posted to the main thread. Nothing is added without a dialog or a message list, or when
     * DialogManager returns no message for the type.
     */
    public void addOTRSystemMessage(final DialogManager.OTRSystemMessageType type, final String value)
    {
        if(dialog != null)
        {
            IMplusApp.mHandler.post(new Runnable() 
            {
                public void run()
                {
                    if(getMessageAdapter() != null)
                    {
                        Message msg = DialogManager.getOTRSystemMessage(type, value, dialog);
                        if (msg != null)
                        {

                            // Added under the adapter lock, like other message additions.
                            synchronized(getMessageAdapter())
                            {
                                getMessageAdapter().add(msg);
                            }
                            getMessageAdapter().notifyDataSetChanged();
                        }
                    }
                }
            });
        }
    }
    
    public void updateOTRIndicator()
    {
        if(dialog != null && dialog.isOTREnabled())
        {
            // The OTR icon sits at the right end of the box, and other positions stay empty.
            // message_box must already exist.
            this.message_box.setCompoundDrawablesWithIntrinsicBounds(0, 0, ThemeUtils.getOTRTextfieldIndicatorIcon(), 0);
        } 
        else
        {
            this.message_box.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
        }
    }
    
    // used for SMP answer dialog
    public int getSMPDialogType()
    {
        return smpDialogType;
    }
    
    // used for SMP answer dialog
    public String getSMPDialogQuestion()
    {
        return smpDialogQuestion;
    }
    
    public enum OTRSystemMessageType
    {
        OTRStarting, OTRStarted, OTRFinished,
        SMPStarting, SMPSucceded, SMPFailed, ContactSMPSucceded,
        FingerprintAuthenticated, FingerprintDeauthenticated,
        UnreadableMessage, UnencryptedMessage
    }
    
    /**
     * Returns the live dialog field, which is null when no chat is shown.
     */
    public DialogContent getDialogContent()
    {
        return dialog;
    }
    
    public EditText getMessageBox()
    {
        return message_box;
    }
    
    /**
     * Returns null before initChatView, with no pages, or when the current page is null. Otherwise
     * it returns the current page's adapter.
     */
    public ChatMessageAdapter getMessageAdapter()
    {
        return chatPagerAdapter == null || chatPager == null || chatPagerAdapter.getCount() == 0 ? null :
                chatPagerAdapter.getItem(chatPager.getCurrentItem()) == null ? null : 
                    chatPagerAdapter.getItem(chatPager.getCurrentItem()).getAdapter();
    }
    
    /**
     * Same lookup as getMessageAdapter, returning the page's ListView.
     */
    private ListView getListView()
    {
        return chatPagerAdapter == null || chatPager == null || chatPagerAdapter.getCount() == 0 ? null :
                chatPagerAdapter.getItem(chatPager.getCurrentItem()) == null ? null :
                    chatPagerAdapter.getItem(chatPager.getCurrentItem()).getListView();
    }
    
    /**
     * Returns the static draft table itself, so changes made by callers affect the drafts of every
     * instance.
     */
    public Hashtable<String, String> getMessageBuffer()
    {
        return msgMessage;
    }
    
    public ContactListElement getContactOfChat()
    {
        return cle;
    }
    
    private void showChatInfo()
    {
        // Conferences show their participants: a dialog on tablets, an activity on phones. Other
        // chats open the contact's info.
        if (dialog != null && dialog.isConference())
        {
            if (IMplusApp.isTabletUI())
            {
                ConferenceUsersActivity.showDialog(getActivity(), dialog);
            }
            else
            {
                Intent participants = new Intent(getActivity(), ConferenceUsersActivity.class);
                participants.putExtra("DIALOG_ID", dialog.getDialogKey());
                participants.putExtra("startfromvcl", false);
                startActivity(participants);
            }
        }
        else
        {
            FlurryManager.logAction("contact-info", "chat-top-panel");
            IMplusActivity.showContactInfo(getActivity(), cle);
        }
    }
    
    private void closeChat()
    {
        FlurryManager.logAction("close-dialog", "ChatFragment");
        Activity parent = getActivity();
        // A dialog with unread messages asks for confirmation first. "No" only dismisses the
        // question.
        if (dialog != null && parent != null && dialog.getNewMessageCount() > 0)
        {
            new SafeAlertDialog.Builder(parent, "Dialog not read")
            .setMessage(R.string.warning_close_dialog_not_read)
            .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener()
            {
                public void onClick(DialogInterface dialog, int whichButton)
                {
                    doCloseChat();
                }
            })
            .setNegativeButton(R.string.no, new DialogInterface.OnClickListener()
            {
                public void onClick(DialogInterface dialog, int whichButton)
                {
                    UIUtils.safeDialogCancel(dialog);
                }
            })
            .show();
        }
        else
        {
            doCloseChat();
        }
    }
    
    private void doCloseChat()
    {
        if (dialog != null)
        {
            String dialogKey = dialog.getDialogKey();
            // A conference that needs leaving shows dialog 13 while the
            // "closeconferencedialogshow" setting is on, and returns with the dialog still open.
            // With the setting off, it leaves at once and closing continues.
            if (dialog.needToLeaveConference())
            {
                // ask the user before leaving the conference
                if (SettingsManager.getBooleanProperty("closeconferencedialogshow", true))
                {
                    SettingsManager.showDialogExtras = new Bundle();
                    SettingsManager.showDialogExtras.putString("DIALOG_ID", dialogKey);
                    Activity parent = getActivity();
                    if (parent != null && !parent.isFinishing())
                    {
                        parent.showDialog(13);
                    }
                    return;
                }
                if (dialog != null)
                    dialog.leaveConference();
            }
            
            // The OTR listener is removed before the dialog reference is dropped below.
            OTRManager.getInstance().removeOnOTRStateChangedListener(dialog, "CHAT_SOURCE");
            
            if (dialog != null)
            {
                Logger.d("Close Chat, id: " + dialog.getDialogID() + " lgn: " + dialog.getLogin() + ", tr: "
                        + dialog.getTransport() + "- topic: " + dialog.getTopic());
                if (dialog != null && dialog.getMessages() != null)
                {
                    Logger.d(" - chat msg's: " + dialog.getMessages().size() + ", chat new msg's: "
                            + dialog.getNewMessageCount());
                }
            }
            
            // The draft is dropped with the chat.
            if (StringUtils.isNotEmpty(dialogKey) && msgMessage != null)
            {
                msgMessage.remove(dialogKey);
            }
            
            // A conference that can be continued is hidden and reported closed rather than ended.
            // Other dialogs are closed through MessageManager.
            if (dialog != null && dialog.isConference() && dialog.isContinueable())
            {
                ChatsFragment.doHideConference(dialog);
                if (MainActivity.getInstance() != null)
                    MainActivity.getInstance().onChatClosed(dialogKey);
                MessageManager.getInstance().callDialogClosed(dialogKey);
                ChatsFragment.refreshIfActive();
            }
            else
            {
                MessageManager.getInstance().closeDialog(dialog);
            }
            // Cleared last, after every step that needs the dialog.
            dialog = null;
        }
        else
        {
            Logger.e("NULL Dialog at ChatFragment -> doCloseChat");
        }
    }
    
    public void setCurrentTabTag(String currentTabTag)
    {
        this.currentTabTag = currentTabTag;
    }
    
    public void updateSmileButtonImage()
    {
        if (smileButton != null)
        {
            // The rage-faces image is used only when that tab is selected and rage faces are
            // enabled. Otherwise the smile image is used.
            if (currentTabTag.equals(SmilesTabsFragmentActivity.RAGE_FACES_TAB_TAG) && 
                    SettingsManager.isRageFacesEnabled())
            {
                smileButton.setBackgroundResource(ThemeUtils.getRageButton());
            }
            else
            {
                smileButton.setBackgroundResource(ThemeUtils.getSmileButton());
            }
        }
    }
    
    public void hideSmilesButton()
    {
        // smileButton must exist here, because it is dereferenced without a null check.
        if(!SettingsManager.needShowSmiles())
            smileButton.setVisibility(View.GONE);
        else smileButton.setVisibility(View.VISIBLE);
        Activity parent = getActivity();
        if (parent != null)
        {
            parent.findViewById(de.evrizo.implusfull.R.id.panelMsg).invalidate();
        }
    }
    
    public static boolean isActive()
    {
        return isActive;
    }
    
    // Method for creating shortcut for current Chat window
    private void addShortcutForDialog()
    {
        // The shortcut starts the launch activity with DIALOG_ID, CLE_ID and open_tab "chat"
        // extras, the same extras MainActivity reads to open a chat. It needs a current dialog and
        // an attached activity.
        Intent shortcutIntent = new Intent(getActivity().getApplicationContext(),
                IMplusApp.getLaunchActivity());
        shortcutIntent.setAction(Intent.ACTION_MAIN);
        shortcutIntent.addCategory(Intent.CATEGORY_LAUNCHER);
        shortcutIntent.putExtra("DIALOG_ID", dialog.getDialogKey());
        shortcutIntent.putExtra("CLE_ID", dialog.getCleOwnerDialog());
        shortcutIntent.putExtra("open_tab", "chat");

        Intent addIntent = new Intent();
        addIntent.putExtra(Intent.EXTRA_SHORTCUT_INTENT, shortcutIntent);
        addIntent.putExtra(Intent.EXTRA_SHORTCUT_NAME, dialog.getTopic());
        // "duplicate" false asks the launcher not to add a second shortcut with the same name.
        addIntent.putExtra("duplicate", false);
        addIntent.putExtra(Intent.EXTRA_SHORTCUT_ICON,
                AvatarManager.getAvatarWithTransportIconForShortcut(dialog));
      
        // Sent as the launcher's INSTALL_SHORTCUT broadcast through the application context.
        addIntent.setAction("com.android.launcher.action.INSTALL_SHORTCUT");
        getActivity().getApplicationContext().sendBroadcast(addIntent);
    }
}
