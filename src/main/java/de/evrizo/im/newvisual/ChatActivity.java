/*
 * Shows one conversation and handles reading, typing and sending messages, switching between open
 * dialogs by swiping, media uploads, and the option and context menus. onCreate builds the views
 * and registers the message-state and preferences listeners. onResume resolves the dialog from the
 * bundle kept by MainActivity and calls reinitList, which loads the message adapter, restores the
 * draft and attaches the network listener. onPause stores the draft and detaches that listener,
 * and onDestroy unregisters the rest. Unsent text is kept per dialog ID in a static table, so it
 * outlives the activity object. Callbacks from other threads reach the views by posting to
 * mHandler.
 */
package de.evrizo.im.newvisual;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.provider.MediaStore;
import android.text.InputType;
import android.text.Spannable;
import android.text.format.Time;
import android.view.ContextMenu;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewSwitcher;

import de.evrizo.im.base.IMplusApp;
import de.evrizo.im.model.ContactListElement;
import de.evrizo.im.model.Message;
import de.evrizo.im.model.SmileyItem;
import de.evrizo.im.model.listeners.ChatsStateListener;
import de.evrizo.im.model.listeners.PreferencesListener;
import de.evrizo.im.net.HttpFileDescriptor;
import de.evrizo.im.net.HttpFileUploader;
import de.evrizo.im.net.NetListener;
import de.evrizo.im.net.TransportDescriptor;
import de.evrizo.im.net.TransportManager;
import de.evrizo.im.newvisual.model.ChatMessageAdapter;
import de.evrizo.im.newvisual.model.DialogContent;
import de.evrizo.im.util.Informer;
import de.evrizo.im.util.Logger;
import de.evrizo.im.util.UIUtils;
import de.evrizo.im.util.managers.AvatarManager;
import de.evrizo.im.util.managers.DialogManager;
import de.evrizo.im.util.managers.FlurryManager;
import de.evrizo.im.util.managers.MessageManager;
import de.evrizo.im.util.managers.ResourceManager;
import de.evrizo.im.util.managers.SettingsManager;
import de.evrizo.im.util.managers.SmileysManager;
import de.evrizo.implusfull.R;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;
import java.util.Vector;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.lang.StringUtils;

/**
 * Implements GestureDetector.OnGestureListener to receive flings from the message lists, and
 * LinearLayoutFixed.Listener to be told when the soft keyboard appears. Of the gesture callbacks,
 * only onFling does any work.
 */
public class ChatActivity extends IMplusActivity implements GestureDetector.OnGestureListener, LinearLayoutFixed.Listener {

    /**
     * Swipe thresholds are given for a 160 dpi baseline, scaled by IMplusApp.DENSITY/160 and
     * truncated to int. At density 240 the factor is 1.5, so the minimum swipe is 180 px, the
     * allowed vertical drift 375 px and the minimum velocity 300 px per second.
     */
    private static final int SWIPE_MIN_DISTANCE = (int) (120 * (IMplusApp.DENSITY / 160f));
    private static final int SWIPE_MAX_OFF_PATH = (int) (250 * (IMplusApp.DENSITY / 160f));
    private static final int SWIPE_THRESHOLD_VELOCITY = (int) (200 * (IMplusApp.DENSITY / 160f));
    /**
     * True only from the point in onResume where a valid dialog is known until onPause.
     * isCurrentDialog relies on it so that a paused screen is never treated as showing any dialog.
     */
    private static boolean isActive = false;
    /**
     * Created while the activity is constructed on the main thread, so runnables posted from
     * listener callbacks run on the UI thread.
     */
    public final Handler mHandler = new Handler();
    /**
     * Read from the intent extras in onCreate and written back in onSaveInstanceState. When true,
     * back and close return to the contacts tab instead of the chats list.
     */
    public static final String START_FROM_CONTACTS = "START_FROM_CONTACTS";
    /**
     * Bundle key whose text reinitList appends once to the restored draft; the field holding it is
     * reset to empty afterwards.
     */
    public static final String TEMPLATE_TEXT = "TEMPLATE_TEXT";
    /**
     * Bundle key whose text is sent directly through sendMessageText, bypassing the message box.
     */
    public static final String SEND_MESSAGE_TEXT = "SEND_MESSAGE_TEXT";
    /**
     * Key for the dialog ID, used in the MainActivity bundle and in the intents to history,
     * templates, invite, participants and upload screens.
     */
    public static final String DIALOG_ID = "DIALOG_ID";
    /**
     * Ids for showDialog, built in onCreateDialog. They belong to a separate namespace from the
     * startActivityForResult request codes further down.
     */
    private static final int INFO_AVATARS_DIALOG = 4;
    private static final int TOPIC_DIALOG_ID = 3;

    // context menu item ids for the message list
    private static final int COPY_FROM_MESSAGE_LIST_ID = 0;
    /**
     * Item ids added in onCreateContextMenu and dispatched in onContextItemSelected.
     */
    private static final int COPYBLOCK_FROM_MESSAGE_LIST_ID = 1;
    private static final int COPYCHAT_FROM_MESSAGE_LIST_ID = 2;

    // number of messages after which the avatar note may be shown
    private static final int COUNT = 5;

    /**
     * Assigned in onCreate. The static helpers and chatTopicChanged reach the screen through it;
     * isCurrentDialog reads it only after isActive is true.
     */
    private static ChatActivity instance;
    /**
     * Smileys for the current contact's transport. reinitList replaces the list, and both
     * SmileyAdapter and the picker's click handler index into it by position, so they must see the
     * same list.
     */
    private static ArrayList<SmileyItem> smileys = new ArrayList<SmileyItem>();
    /**
     * One adapter shared by both list views of the switcher. onDestroy sets it to null, which is
     * why listener paths check it. Additions and clears synchronize on it.
     */
    private ChatMessageAdapter messageAdapter;
    /**
     * Holds the template text taken from the bundle until reinitList appends it, so it is added to
     * the message box only once.
     */
    private String templateText = StringUtils.EMPTY;

    // remember for users to what dialog they wrote and to not lose text when
    // they switch between them
    private static Hashtable<String, String> msgMessage = new Hashtable<String, String>();

    /**
     * Used only to inflate the smiley picker layout.
     */
    private LayoutInflater inflater;

    // top panel views
    private RelativeLayout button1;
    /**
     * Opens the contacts tab. Made visible and wired only when needShowContacts returns true.
     */
    private RelativeLayout button2;
    private TextView textTitle;
    private ImageView statusIcon;
    private ImageView transportIcon;

    // smilies' resources
    private SmileyAdapter smileAdapter;

    // contact owning the current dialog
    private ContactListElement cle;
    // currently used dialog
    private DialogContent dialog;

    /**
     * A single-thread executor, so queued uploads run one after another off the UI thread. The
     * same queue is handed to HttpFileUploader and the upload listener.
     */
    private ExecutorService queue = Executors.newSingleThreadExecutor();
    // flag to indicate what activity (CL and Main tab) to open by click (on
    // close), false by default
    private boolean isCalledFromContacts = false;
    // message views
    private EditText message_box;
    // message box text appearance style
    private int message_style = 0;
    /**
     * Fed from the touch listeners of both list views; its callbacks come back to this activity.
     */
    private GestureDetector gestureDetector;
    private LinearLayout panelBottom;
    /**
     * Shows the number of open dialogs and the 1-based position of the current one; updated in
     * updateBottomPanel.
     */
    private DialogListPosition dialogListPosition;
    /**
     * Holds the two message lists. onFling sets its animations, reloads the shared adapter and
     * then flips to the other list.
     */
    private ViewSwitcher switcher;
    private Animation slideLeftIn;
    private Animation slideLeftOut;
    private Animation slideRightIn;
    private Animation slideRightOut;
    private GridView smileGrid;
    private View topPanel;
    private LinearLayout shadowTop;

    // filemanager selected file path
    private String filemanagerstring;
    /**
     * Path found through MediaStore in onActivityResult. It is preferred over filemanagerstring,
     * the raw URI path.
     */
    private String selectedImagePath;

    // set of constants for uploading images and other
    private static final int SELECT_PICTURE = 1;
    /**
     * Request codes for startActivityForResult. TAKE_PHOTO takes its path from
     * uploadPictureFileUri; the others take it from the returned intent data. Only TAKE_PHOTO and
     * SELECT_PICTURE get image conversion.
     */
    private static final int TAKE_PHOTO = 2;
    private static final int SELECT_AUDIO = 3;
    private static final int RECORD_AUDIO = 4;

    /**
     * Output file for the camera, set just before the capture starts and read, then cleared, in
     * onActivityResult. Being static, it survives recreation of the activity while the camera is
     * open, as long as the process lives.
     */
    private static Uri uploadPictureFileUri;

    /**
     * Dialog ID chosen when the media chooser opens. httpUploadFile attaches it to the upload and
     * refuses to start while it is null.
     */
    private static String uploadFromDialog;

    /**
     * Checks whether the given dialog is the one shown in the active chat screen.
     */
    public static boolean isCurrentDialog(String dilaogID) {
        // The order of the checks matters. instance is dereferenced only once isActive is true,
        // which happens after onCreate set it, and dialog is null-checked before getDialogID.
        // Returns false while paused or when another dialog is shown.
        return ChatActivity.isActive && instance.dialog != null && instance.dialog.getDialogID().equals(dilaogID);
    }

    public static ChatActivity getInstance() {
        return instance;
    }

    /**
     * Does nothing when no ChatActivity has been created yet.
     */
    public static final void finishInstance() {
        if (getInstance() != null)
            getInstance().finish();
    }

    @Override
    protected void onNewIntent(final Intent intent) {
        Logger.d("+++ " + getClass().getSimpleName() + ".onNewIntent();");

        super.onNewIntent(intent);

        // Makes later getIntent calls return the new intent. The dialog itself is taken in
        // onResume from MainActivity's bundle, not from this intent.
        setIntent(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.ver4_chat_activity);

        // accept bundle
        Bundle bundle = null;
        // START_FROM_CONTACTS is read from the intent only here. Afterwards it travels in the
        // MainActivity bundle written by onSaveInstanceState.
        if (getIntent() != null)
            bundle = getIntent().getExtras();

        if (bundle != null) {
            if (bundle.containsKey(START_FROM_CONTACTS))
                isCalledFromContacts = bundle.getBoolean(START_FROM_CONTACTS);
        }

        // Set before any listener is registered, so callbacks arriving early can already reach
        // this instance through getInstance.
        instance = this;
        inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // register the Messages listener for processing things as soon as we
        // receive them
        MessageManager.getInstance().addMsListener(chatsStateListener);

        // subscribe to preferences changes
        Preferences.addPreferencesListener(prefListener);

        // The adapter must exist before initChatView attaches it to both list views below.
        if (messageAdapter == null)
            messageAdapter = new ChatMessageAdapter(this, 0, new ArrayList<Message>());

        // set the keyboard listener to differentiate on/off states of the
        // software keyboard
        final LinearLayoutFixed mainLinLay = (LinearLayoutFixed) findViewById(R.id.chatLinearLayout);
        // Lets this activity receive onSoftKeyboardShown callbacks from the root layout.
        mainLinLay.setListener(this);

        // buttons ininitialization
        this.statusIcon = (ImageView) this.findViewById(R.id.statusIcon);
        this.textTitle = (TextView) this.findViewById(R.id.txtTitle);
        this.transportIcon = (ImageView) findViewById(R.id.transportIcon);

        this.button1 = (RelativeLayout) findViewById(R.id.panelButton1);
        this.button2 = (RelativeLayout) findViewById(R.id.panelButton2);

        this.topPanel = findViewById(R.id.panelTop);
        this.shadowTop = (LinearLayout) findViewById(R.id.shadowTop);

        // view initialization
        initChatView(R.id.listView1);
        // Both lists of the switcher get the same adapter, a context menu and gesture forwarding.
        initChatView(R.id.listView2);

        // initialization of message text box
        this.message_box = (EditText) findViewById(R.id.message_box);
        // The listener sees both the down and the up event of Enter. When send-on-Enter is
        // enabled, the first event sends the text and clears the box, so the second finds it blank
        // and sendMessage does nothing. When the setting is off, it returns false and the EditText
        // handles Enter itself.
        this.message_box.setOnKeyListener(new View.OnKeyListener() {

            @Override
            public boolean onKey(final View v, final int keyCode, final KeyEvent event) {
                boolean handled = false;
                // if this is "Enter" keyDown
                if ((keyCode == KeyEvent.KEYCODE_ENTER) && (SettingsManager.shouldSendOnEnter())) {
                    sendMessage(true);
                    handled = true;
                }
                return handled;
            }
        });

        // The style is reapplied from prefListener when the chat text size or the smiley setting
        // changes.
        updateMessageBoxStyle();

        this.smileAdapter = new SmileyAdapter();

        this.dialogListPosition = (DialogListPosition) findViewById(R.id.dialogListPosition);

        this.panelBottom = (LinearLayout) findViewById(R.id.panelBottom);

        switcher = (ViewSwitcher) findViewById(R.id.chatSwitcher);
        slideLeftIn = AnimationUtils.loadAnimation(this, R.anim.slide_left_in);
        slideLeftOut = AnimationUtils.loadAnimation(this, R.anim.slide_left_out);
        slideRightIn = AnimationUtils.loadAnimation(this, R.anim.slide_right_in);
        slideRightOut = AnimationUtils.loadAnimation(this, R.anim.slide_right_out);
        // This activity is the gesture listener, so a fling on either list ends up in onFling.
        gestureDetector = new GestureDetector(this);
    }

    /**
     * message_style holds the style resource from settings, applied with setTextAppearance.
     */
    private void updateMessageBoxStyle() {
        // setting message input box style
        message_style = SettingsManager.getInputStyle();
        message_box.setTextAppearance(this, message_style);
    }

    /**
     * Only the "lite" build restricts this. There it returns false only in landscape on a screen
     * that is not large, for example a phone turned sideways. Every other build always returns
     * true.
     */
    public boolean needShowContacts() {
        if (IMplusApp.IMPLUS_BUILD_MODE.equals("lite")) {
            return (getScreenOrientation() != Configuration.ORIENTATION_LANDSCAPE) || IMplusApp.isLargeScreen();
        }

        return true;
    }

    @Override
    protected void onResume() {
        // The dialog comes from the bundle MainActivity holds, which onSaveInstanceState fills,
        // not from this activity's intent.
        super.onResume();

        Bundle bundle = null;
        if (MainActivity.getInstance() != null)
            bundle = MainActivity.getInstance().getBundle();

        // Without a bundle there is no dialog to show, so the screen finishes at once.
        if (bundle == null) {
            Logger.i("onResume() bundle is null");
            this.finish();
            this.hideSmilesButton();
            return;
        }

        // accept dialog from bundle
        this.dialog = DialogManager.getDialogByID(bundle.getString(DIALOG_ID));

        // A missing dialog, or one without an owning contact, hands control back to MainActivity
        // to pick a tab and closes this screen before any list setup.
        if ((this.dialog == null) || (this.dialog.getCleOwnerDialog() == null)) {
            MainActivity.getInstance().setBestTabActivity();
            this.finish();
            return;
        }

        // define flags, behaviour and logic based on settings
        if (bundle.containsKey(TEMPLATE_TEXT))
            this.templateText = bundle.getString(TEMPLATE_TEXT);

        // sendMessageText posts its work to mHandler, so it runs after this method returns. By
        // then reinitList below has set cle for this dialog.
        if (bundle.containsKey(SEND_MESSAGE_TEXT))
            this.sendMessageText(bundle.getString(SEND_MESSAGE_TEXT));

        // Set only after a valid dialog is known, so isCurrentDialog never matches a dialog that
        // failed to load.
        ChatActivity.isActive = true;

        // reinitList requires a non-null dialog, which the check above guarantees.
        this.reinitList();

        this.hideSmilesButton();
    }

    @Override
    protected void onPostResume() {
        super.onPostResume();

        // Clears whatever view took focus on resume. The keyboard is then shown only when the
        // conversation has no messages yet and the screen is not in landscape.
        View v = this.getCurrentFocus();
        if (v != null) {
            try {
                v.clearFocus();
            } catch (Exception e1) {
                Logger.w("Error in v.clearFocus(): " + e1);
            }
        }

        Message lastMessage = null;
        if (dialog != null) {
            lastMessage = dialog.getLastMessage();
        }

        if ((lastMessage == null) && (getScreenOrientation() != Configuration.ORIENTATION_LANDSCAPE)) {
            showKeyboard();
        }
    }

    /**
     * Posted so it can be called from listener threads. While MainActivity reports unread
     * messages, the counter badge replaces the conversations icon; at zero the icon returns. The
     * top panel is refreshed as well.
     */
    private void updateCounterView() {
        mHandler.post(new Runnable() {
            public void run() {
                if (MainActivity.getNewMessageCounter() > 0) {
                    findViewById(R.id.tab_counter).setVisibility(View.VISIBLE);
                    ((TextView) findViewById(R.id.tab_counter)).setText(Integer.toString(MainActivity.getNewMessageCounter()));
                    findViewById(R.id.conversations).setVisibility(View.INVISIBLE);
                } else {
                    findViewById(R.id.tab_counter).setVisibility(View.GONE);
                    findViewById(R.id.conversations).setVisibility(View.VISIBLE);
                }
                updateTopPanel();
            }
        });
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Cleared first, so isCurrentDialog answers false for the rest of the pause.
        ChatActivity.isActive = false;

        if (this.dialog != null) {
            // The draft is stored under the dialog ID. Because the table is static, reinitList can
            // restore it later, even in a new ChatActivity.
            msgMessage.put(dialog.getDialogID(), this.message_box.getText().toString());

            // save messages
            dialog.saveMessages();
        }

        // Errors while hiding the keyboard are only logged, so the rest of onPause still runs.
        try {
            message_box.clearFocus();
            final InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(message_box.getWindowToken(), 0);
        } catch (Exception e) {
            Logger.w("Error while opening Chat dialog: " + e);
        }

        // Pairs with addNetListener in reinitList. While paused, incoming messages no longer reach
        // this adapter.
        IMplusApp.getTransport().removeNetListener(netListener);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Detaches the contact from the adapter before dropping it. The two removals below pair
        // with the registrations in onCreate.
        if (this.messageAdapter != null)
            this.messageAdapter.updateCle(null);

        this.messageAdapter = null;

        // cancel the subscription to preferences changes
        Preferences.removePreferencesListener(prefListener);

        // remove Messages listener
        MessageManager.getInstance().removeMsListener(chatsStateListener);
    }

    /** Saves the state of this activity into the bundle of {@link MainActivity}. */
    @Override
    protected void onSaveInstanceState(final Bundle outState) {

        // State is kept in MainActivity's bundle, not in outState. With no dialog the bundle is
        // null, so a later onResume finishes this screen.
        Bundle bundle = null;

        if (dialog != null) {
            bundle = new Bundle();
            bundle.putString(DIALOG_ID, dialog.getDialogID());
            bundle.putBoolean(START_FROM_CONTACTS, this.isCalledFromContacts);
        }

        MainActivity.getInstance().setBundle(bundle);

        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    // intercept back btn to close this activits
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent msg) {

        // Back is consumed (returns true) and never passed to super. It saves the draft and, for a
        // one-to-one chat with no messages and a blank draft (spaces alone trim to empty), closes
        // the dialog. Then it starts MainActivity on the chats or contacts tab. Every other key
        // goes to the default handling.
        boolean result = true;
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (dialog != null) {
                msgMessage.put(dialog.getDialogID(), this.message_box.getText().toString());

                // close chat if list is empty and there is no active
                // message for conversation
                if ((!dialog.isConference()) && messageAdapter.isEmpty() && this.message_box.getText().toString().trim().equals(StringUtils.EMPTY))
                    MessageManager.getInstance().closeDialog(dialog);
            }

            final Intent intent = new Intent(this, MainActivity.class);
            String activityToReturn = "chats_list";

            if (this.isCalledFromContacts)
                activityToReturn = "contacts";

            intent.putExtra("open_tab", activityToReturn);
            startActivity(intent);
        } else {
            result = super.onKeyDown(keyCode, msg);
        }

        return result;
    }

    /**
     * Dispatches by view ID to the send and smiley buttons; any other ID is ignored.
     */
    public void onClick(final View view) {

        switch (view.getId()) {

            case R.id.message_send_btn:
                sendMessage(false);
                break;
            case R.id.message_smile_btn:

                // This local named dialog shadows the field, so inside the click listener below,
                // dialog means the picker, not the conversation.
                final SafeDialog dialog = new SafeDialog(this, R.style.CustomWhiteDialog);
                dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                final LinearLayout smilesLayout = (LinearLayout) inflater.inflate(R.layout.ver4_smiles_dialog, null);
                smileGrid = (GridView) smilesLayout.findViewById(R.id.smileGrid);
                smileGrid.setSelector(R.drawable.blue_round_back);
                smileGrid.setAdapter(smileAdapter);
                smileGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {

                    @Override
                    public void onItemClick(final AdapterView<?> parent, final View v, final int position, final long id) {

                        // Without a contact, a tap on a smiley only closes the picker.
                        if (cle != null) {
                            SmileyItem si = smileys.get(position);

                            final Map<String, String> params = new HashMap<String, String>();
                            params.put("smileKey", si.getName());
                            params.put("tr", String.valueOf(cle.getTransport()));
                            FlurryManager.logEvent("insert-smile", params);

                            // The smiley's text code for the contact's transport is padded with a
                            // space on each side, and the cursor moves to the end of the box.
                            message_box.append(" " + SmileysManager.getString(cle.getTransport(), si) + " ");
                            message_box.setSelection(message_box.length());
                        }

                        UIUtils.safeDialogCancel(dialog);
                    }
                });

                // The window type and FLAG_ALT_FOCUSABLE_IM change how the picker window interacts
                // with the input method. They are set before the content is attached and the
                // dialog is shown.
                final WindowManager.LayoutParams lp = dialog.getWindow().getAttributes();
                lp.type = WindowManager.LayoutParams.TYPE_APPLICATION_ATTACHED_DIALOG;
                lp.flags |= WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM;
                dialog.setContentView(smilesLayout);
                // Showing a dialog on a finishing activity is skipped.
                if (!isFinishing())
                    dialog.show();
                break;
        }
    }

    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        super.onCreateOptionsMenu(menu);
        getMenuInflater().inflate(R.menu.chat, menu);
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(final Menu menu) {

        boolean toReturn = false;

        // Without a contact or a dialog, item visibility is left as it was and only super runs.
        // With both, each item's visibility is recomputed on every menu open from the license
        // state, conference state, contact flags and connection state.
        if ((cle != null) && (dialog != null)) {

            // menuRegistration
            if ((IMplusApp.IMPLUS_BUILD_MODE.equals("licenced")) && (!SettingsManager.isLicenced()) && (!dialog.isConference()))
                menu.findItem(R.id.menuRegistration).setVisible(true);
            else
                menu.findItem(R.id.menuRegistration).setVisible(false);

            // menuAddToContacts
            if ((cle.isFromCL()) || (dialog.isConference()))
                menu.findItem(R.id.menuAddToContacts).setVisible(false);
            else
                menu.findItem(R.id.menuAddToContacts).setVisible(true);

            // menuSetTopic
            if ((cle.getTransport() == 'K') && (dialog.isConference()) && (dialog.isContinueable()))
                menu.findItem(R.id.menuSetTopic).setVisible(true);
            else
                menu.findItem(R.id.menuSetTopic).setVisible(false);

            // menuCloseChat
            // menuUserInfo
            if (dialog.isConference()) {
                // A group chat shows participants instead of close and user info; a one-to-one
                // chat shows the opposite pair.
                menu.findItem(R.id.menuCloseChat).setVisible(false);
                menu.findItem(R.id.menuUserInfo).setVisible(false);
                menu.findItem(R.id.menuParticipants).setVisible(true);
            } else {
                menu.findItem(R.id.menuCloseChat).setVisible(true);
                menu.findItem(R.id.menuUserInfo).setVisible(true);
                menu.findItem(R.id.menuParticipants).setVisible(false);
            }

            // conference invite option
            if ((!cle.isBlocked()) && (TransportManager.isServiceSupportConference(cle.getNativeTransport())) && (dialog.isContinueable()) &&
                    (IMplusApp.getTransport().isConnected(cle.getTransport(), cle.getLgn())))
                menu.findItem(R.id.menuInvite).setVisible(true);
            else
                menu.findItem(R.id.menuInvite).setVisible(false);

            // leave conference
            if ((dialog.isConference()) && (dialog.isContinueable()) && (IMplusApp.getTransport().isConnected(cle.getTransport(), cle.getLgn())))
                menu.findItem(R.id.menuLeaveConference).setVisible(true);
            else
                menu.findItem(R.id.menuLeaveConference).setVisible(false);

            // Both branches end in super.onPrepareOptionsMenu, whose result is returned.
            toReturn = super.onPrepareOptionsMenu(menu);
        } else {
            toReturn = super.onPrepareOptionsMenu(menu);
        }

        return toReturn;
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {

        // Starts as true, so while there is no dialog, every item counts as handled and nothing
        // happens.
        boolean isHandled = true;

        if (dialog == null)
            return isHandled;

        switch (item.getItemId()) {

            case R.id.menuRegistration:
                FlurryManager.logAction("register", this);
                final Intent loginForm = new Intent(this, LicenceActivity.class);
                startActivity(loginForm);
                break;
            case R.id.menuAttach:
                FlurryManager.logAction("attach", this);
                // Attaching is refused after the user has left a conference. An upload that is
                // running and not cancelled opens its details screen instead of starting another.
                if ((dialog.isConference()) && (!dialog.isContinueable()))
                    Toast.makeText(this, getString(R.string.cannot_send_msg_you_leave_conf), Toast.LENGTH_SHORT).show();
                else {
                    if (HttpFileUploader.isUploading() && !HttpFileUploader.isCancelled()) {
                        final Intent intent = new Intent(this, UploadDetailsActivity.class);
                        intent.putExtra(DIALOG_ID, dialog.getDialogID());
                        startActivity(intent);
                    } else {
                        sendMediaFile();
                    }
                }
                break;
            case R.id.menuTemplates:
                FlurryManager.logAction("templates", this);
                final Intent tempLst = new Intent(this, TemplatesActivity.class);
                tempLst.putExtra(DIALOG_ID, dialog.getDialogID());
                // The templates screen receives the dialog ID and starts with
                // FLAG_ACTIVITY_NEW_TASK.
                tempLst.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(tempLst);
                break;
            case R.id.menuSetTopic:
                FlurryManager.logAction("set-topic", this);
                // onCreateDialog builds the topic dialog on demand.
                if (!isFinishing()) {
                    showDialog(TOPIC_DIALOG_ID);
                }
                break;
            case R.id.menuAddToContacts:
                if (cle != null) {
                    FlurryManager.logAction("add-to-contacts", this);
                    final Intent addToContacts = new Intent(this, AddContactActivity.class);
                    addToContacts.putExtra("login", cle.getLgn());
                    addToContacts.putExtra("service", TransportManager.getTransportName(cle.getTransport()));
                    addToContacts.putExtra("contactid", cle.getID());
                    // The contact ID is passed both as contactid and as nickname.
                    addToContacts.putExtra("nickname", cle.getID());
                    startActivity(addToContacts);
                }
                break;
            case R.id.menuHistory:
                FlurryManager.logAction("history", this);
                // Messages are stored before the history screen opens, so it can read what this
                // dialog currently holds.
                dialog.saveMessages();
                final Intent chatTranscript = new Intent(this, HistoryActivity.class);
                chatTranscript.putExtra(DIALOG_ID, dialog.getDialogID());
                chatTranscript.putExtra("startfromvcl", false);
                startActivity(chatTranscript);
                break;
            case R.id.menuUserInfo:
                FlurryManager.logAction("contact-info", this);
                hideKeyboard();
                showContactInfo(this, cle);
                break;
            case R.id.menuInvite:
                FlurryManager.logAction("invite-conf", this);
                final Intent invite = new Intent(this, InviteUserActivity.class);
                invite.putExtra(DIALOG_ID, dialog.getDialogID());
                startActivity(invite);
                break;
            case R.id.menuParticipants:
                FlurryManager.logAction("participants", this);
                final Intent listUsers = new Intent(this, ConferenceUsersActivity.class);
                listUsers.putExtra(DIALOG_ID, dialog.getDialogID());
                listUsers.putExtra("startfromvcl", false);
                startActivity(listUsers);
                break;
            case R.id.menuLeaveConference:
                FlurryManager.logAction("leave-conf", this);
                // Unless the "leaveconferencedialogshow" setting is false, a confirmation dialog
                // is shown. Otherwise the conference is left at once and this screen finishes.
                if (SettingsManager.getBooleanProperty("leaveconferencedialogshow", true)) {
                    final SafeDialog d = createLeaveConferenceDialog(this, dialog);
                    if (!isFinishing())
                        d.show();
                } else {
                    dialog.leaveConference();
                    finishInstance();
                }
                break;
            case R.id.menuCloseChat:
                FlurryManager.logAction("close-dialog", this);
                // For a group chat this only logs a warning; the chat is still closed.
                if (dialog.isConference()) {
                    Logger.w("Trying to call closeSingleDialog() method for group-chat, dlgid:" + dialog.getDialogID());
                }
                closeChatActivity();
                break;
            default:
                isHandled = false;
                break;
        }
        return isHandled;
    }

    @Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        if (resultCode == RESULT_OK) {
            Logger.d("Selected file for upload " + requestCode);
            Uri selectedImageUri;
            String mediaFilePath = null;
            if (requestCode == TAKE_PHOTO) {
                if (uploadPictureFileUri != null) {
                    mediaFilePath = uploadPictureFileUri.getPath();
                    uploadPictureFileUri = null;
                }
            } else {
                selectedImageUri = data.getData();
                // OI FILE Manager
                filemanagerstring = selectedImageUri.getPath();
                // MEDIA GALLERY
                selectedImagePath = getPath(selectedImageUri);
                if (selectedImagePath != null)
                    mediaFilePath = selectedImagePath;
                else
                    mediaFilePath = filemanagerstring;
            }

            httpUploadFile(mediaFilePath, requestCode);
        }
    }

    /**
     * The file name is the last segment of a file URI built from the path: "/sdcard/Music/a.mp3"
     * gives "a.mp3", and "unknown" is used when there is no segment. The size comes from
     * File.length, which is 0 for a missing file. Only pictures get the resize setting. The
     * uploader runs on the single-thread queue.
     */
    private void httpUploadFile(final String mediaFilePath, final int requestCode) {
        if (uploadFromDialog == null) {
            Logger.d("Can't start upload without dialogId");
        } else {
            final HttpFileDescriptor uploadDesc = new HttpFileDescriptor();
            uploadDesc.filePath = mediaFilePath;
            final Uri mediaFileURI = new Uri.Builder().scheme("file").encodedPath(mediaFilePath).build();
            uploadDesc.fileName = mediaFileURI.getLastPathSegment();
            if (uploadDesc.fileName == null)
                uploadDesc.fileName = "unknown";
            uploadDesc.fileSize = new File(mediaFilePath).length();
            uploadDesc.dialogId = uploadFromDialog;
            // convert image form camera or gallery
            if ((requestCode == TAKE_PHOTO) || (requestCode == SELECT_PICTURE))
                uploadDesc.convertion = SettingsManager.getResizeImages();

            Logger.d("Starting upload file " + mediaFilePath);
            queue.execute(new HttpFileUploader(queue, uploadDesc, UploadDetailsActivity.getListener(queue), 0));
        }
    }

    /**
     * managedQuery ties the cursor to the activity's lifecycle. The method returns null when there
     * is no cursor, no row, or no DATA column, since getColumnIndexOrThrow throws
     * IllegalArgumentException in that case.
     */
    public String getPath(final Uri uri) {
        final String[] projection = {MediaStore.Images.Media.DATA};
        final Cursor cursor = managedQuery(uri, projection, null, null, null);
        String ret = null;
        if (cursor != null)
            // the cursor can be null, e.g. if the media was picked with a file manager
            try {
                final int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
                if (cursor.moveToFirst())
                    ret = cursor.getString(column_index);
            } catch (IllegalArgumentException e) {
                ret = null;
            }
        return ret;
    }

    // UPLOAD block
    private void sendMediaFile() {
        // The dialog ID is stored in the static field before any chooser starts, because the
        // result arrives later in onActivityResult, possibly in a recreated activity.
        hideKeyboard();
        if (dialog == null) {
            Logger.d("Can't start upload without dialog");
        } else {
            uploadFromDialog = dialog.getDialogID();
            final CharSequence[] items = {getResources().getString(R.string.upload_select_picture), getResources().getString(R.string.upload_select_photo),
                    getResources().getString(R.string.upload_select_audio), getResources().getString(R.string.upload_select_record)};

            final AlertDialog.Builder mediaDialog = new SafeAlertDialog.Builder(this, "Upload media");
            mediaDialog.setTitle(getResources().getString(R.string.upload_select_media));
            mediaDialog.setItems(items, new DialogInterface.OnClickListener() {
                public void onClick(final DialogInterface dialog, final int item) {
                    // The item index follows the order of the items array: 0 picks a picture, 1
                    // takes a photo, 2 picks audio, 3 records audio.
                    switch (item) {
                        case 0:
                            // Select Picture
                            try {
                                Intent intent = new Intent();
                                intent.setType("image/*");
                                intent.setAction(Intent.ACTION_GET_CONTENT);
                                // If no activity can handle a request, ActivityNotFoundException
                                // is caught and an info alert is shown instead.
                                startActivityForResult(Intent.createChooser(intent, "Select Picture"), SELECT_PICTURE);
                            } catch (ActivityNotFoundException e) {
                                IMplusApp.getInstance().displayInfoAlert(getString(R.string.cant_start_activity), null, null);
                                Logger.d("Activity not found: get image content");
                            }
                            break;
                        case 1:
                            // Take Photo
                            try {
                                Intent intent = new Intent("android.media.action.IMAGE_CAPTURE");
                                // Capture needs mounted external storage. The file goes under
                                // Android/data/<package>/files and is named after the current time
                                // in Time.format2445 form with a .jpg suffix. Without storage, an
                                // alert is shown instead.
                                if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
                                    Time curTime = new Time();
                                    curTime.setToNow();
                                    // the photo file is named after the current time
                                    String path = Environment.getExternalStorageDirectory().getAbsolutePath() + File.separatorChar + "Android/data/"
                                            + MainActivity.getInstance().getPackageName() + "/files/" + curTime.format2445() + ".jpg";
                                    File _photoFile = new File(path);
                                    try {
                                        // Missing parent folders and an empty file are created
                                        // first. An IOException is only logged, and the capture is
                                        // still started with that file as the target.
                                        if (!_photoFile.exists()) {
                                            _photoFile.getParentFile().mkdirs();
                                            _photoFile.createNewFile();
                                        }
                                    } catch (final IOException e) {
                                        Logger.e("Take picture file creation error", e);
                                    }

                                    // The URI is stored in the static field before the camera
                                    // starts, so onActivityResult can find the file.
                                    uploadPictureFileUri = Uri.fromFile(_photoFile);
                                    intent.putExtra(MediaStore.EXTRA_OUTPUT, uploadPictureFileUri);

                                    startActivityForResult(intent, TAKE_PHOTO);
                                } else {
                                    if (!isFinishing())
                                        new SafeAlertDialog.Builder(ChatActivity.this, "SD Card required").setNeutralButton(getString(R.string.ok), new DialogInterface.OnClickListener() {

                                            public void onClick(DialogInterface dialog, int which) {
                                                UIUtils.safeDialogCancel(dialog);
                                            }
                                        }).setMessage(R.string.sdcard_required).setCancelable(true).show();
                                }
                            } catch (ActivityNotFoundException e) {
                                IMplusApp.getInstance().displayInfoAlert(getString(R.string.cant_start_activity), null, null);
                                Logger.d("Activity not found: take photo");
                            }
                            break;
                        case 2:
                            // Select Audio
                            try {
                                Intent intent = new Intent();
                                intent.setType("audio/*");
                                intent.setAction(Intent.ACTION_GET_CONTENT);
                                startActivityForResult(Intent.createChooser(intent, "Select Audio"), SELECT_AUDIO);
                            } catch (ActivityNotFoundException e) {
                                IMplusApp.getInstance().displayInfoAlert(getString(R.string.cant_start_activity), null, null);
                                Logger.d("Activity not found: get audio content");
                            }
                            break;
                        case 3:
                            // Record Audio
                            try {
                                Intent intent = new Intent(MediaStore.Audio.Media.RECORD_SOUND_ACTION);
                                startActivityForResult(intent, RECORD_AUDIO);
                            } catch (ActivityNotFoundException e) {
                                IMplusApp.getInstance().displayInfoAlert(getString(R.string.cant_start_activity), null, null);
                                Logger.d("Activity not found: android.provider.MediaStore.RECORD_SOUND");
                            }
                            break;
                    }
                }
            });
            mediaDialog.show();
        }
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Logger.d("Show dialog " + id + " in " + getLocalClassName());
        Dialog d;
        switch (id) {
            case TOPIC_DIALOG_ID:
                // Without a dialog, the default implementation is used. Otherwise the layout is
                // built in code: an editor prefilled with the current conference topic, a set
                // button and a cancel button.
                if (this.dialog == null) {
                    d = super.onCreateDialog(id);
                } else {
                    // create layout additionally to default one
                    final EditText newTopic = new EditText(this);
                    newTopic.setMaxLines(2);
                    newTopic.setMinLines(1);
                    newTopic.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);

                    newTopic.setText(dialog.getConferenceTopic());
                    newTopic.setSelection(newTopic.length());

                    final Button setButton = new Button(this);
                    setButton.setText(R.string.set_topic_button);
                    setButton.setOnClickListener(new View.OnClickListener() {
                        public void onClick(View v) {

                            final String chatTopic = newTopic.getText().toString();

                            // Sends the new topic through the transport for the contact's
                            // transport and login, stores it in the dialog and refreshes the
                            // header. removeDialog then discards the cached instance, so the next
                            // showDialog rebuilds it with the current topic.
                            IMplusApp.getTransport().setCurrentTopicForSkype(cle.getTransport(), cle.getLgn(), dialog.getDialogID(), chatTopic);

                            dialog.setTopic(chatTopic);
                            updateTopPanel();
                            ChatActivity.this.removeDialog(TOPIC_DIALOG_ID);
                        }
                    });

                    final Button closeButton = new Button(this);
                    closeButton.setText(R.string.cancel);
                    closeButton.setOnClickListener(new View.OnClickListener() {
                        public void onClick(View v) {
                            ChatActivity.this.removeDialog(TOPIC_DIALOG_ID);
                        }
                    });

                    final LinearLayout topicButtonsLayout = new LinearLayout(this);
                    topicButtonsLayout.setOrientation(LinearLayout.VERTICAL);

                    final LinearLayout.LayoutParams topiclp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);

                    topicButtonsLayout.addView(newTopic, topiclp);
                    topicButtonsLayout.addView(setButton, topiclp);
                    topicButtonsLayout.addView(closeButton, topiclp);

                    topicButtonsLayout.setBackgroundColor(Color.GRAY);
                    final AlertDialog topicDialog = new AlertDialog.Builder(this).setMessage(R.string.set_topic_for_skype).setView(topicButtonsLayout).create();
                    // note: force soft input to appear on dialog show
                    topicDialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
                    d = topicDialog;
                }
                break;
            case INFO_AVATARS_DIALOG:
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                // The dialog cannot be cancelled; only OK closes it.
                builder.setMessage(R.string.small_screens_more_space_note).setCancelable(false).setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(final DialogInterface dialog, final int id) {
                        UIUtils.safeDialogCancel(dialog);
                    }
                });
                d = builder.create();
                d.requestWindowFeature(Window.FEATURE_NO_TITLE);
                break;
            default:
                d = super.onCreateDialog(id);
                break;
        }
        return d;
    }

    /**
     * Drops the stored draft and closes the dialog in MessageManager, then starts MainActivity on
     * the tab chosen from isCalledFromContacts. It does not call finish itself.
     */
    private void closeChatActivity() {
        if (dialog != null) {
            msgMessage.remove(dialog.getDialogID());
            MessageManager.getInstance().closeDialog(dialog);
        }

        final Intent intent = new Intent(this, MainActivity.class);
        String activityToReturn = "chats_list";

        if (this.isCalledFromContacts)
            activityToReturn = "contacts";

        intent.putExtra("open_tab", activityToReturn);
        startActivity(intent);
    }

    private void reinitList() {

        // Precondition: dialog is non-null. The owner is looked up again in the contact list, so
        // cle is the list's current entry or null.
        if (IMplusApp.getContactList().containsKey(dialog.getCleOwnerDialog()))
            cle = IMplusApp.getContactList().get(dialog.getCleOwnerDialog());
        else
            cle = null;

        // When the owner is no longer in the contact list, MainActivity is switched to the chats
        // list and nothing is loaded.
        if (cle == null)
            MainActivity.getInstance().setTab("chats_list", null);
        else {
            // add item to adapter and starts requery view
            messageAdapter.updateCle(cle);
            smileys = SmileysManager.getSmileyItemsByTransport(cle.getTransport());
            smileAdapter.notifyDataSetChanged();

            updateTopPanel();

            // Clearing and refilling lock the adapter, as the send and listener paths do, so
            // additions from those paths do not interleave with the reload.
            synchronized (messageAdapter) {
                messageAdapter.clear();
            }

            messageAdapter.notifyDataSetChanged();

            final Vector<Message> messages = dialog.getMessages();

            if (messages != null) {
                synchronized (messageAdapter) {
                    for (int i = 0; i < messages.size(); i++) {
                        final Message msg = messages.get(i);

                        messageAdapter.add(msg);
                    }
                }

                messageAdapter.notifyDataSetChanged();
            }

            // Restores the stored draft, which is empty when none is stored because TextView
            // treats null text as empty. The template is appended and the cursor moved to the end.
            this.message_box.setText(msgMessage.get(dialog.getDialogID()));
            this.message_box.append(this.templateText);
            this.message_box.setSelection(this.message_box.length());
            this.templateText = "";

            // Incoming events for this dialog start flowing here; onPause removes the listener
            // again.
            IMplusApp.getTransport().addNetListener(netListener);

            MessageManager.getInstance().notifyDialogOpened(dialog);

            // Cancels notification 4371 for this dialog only. The whole notification with that id
            // is cancelled only when no dialog has unread messages left.
            Informer.getInformer().cancelMessageNotif(4371, dialog.getDialogID());

            if (!MessageManager.getInstance().hasAnyUnreadMessages())
                Informer.cancel(4371);

            // update bottom panel in accordance with new dialog
            updateBottomPanel();

            // hide top panel green icon if needed
            updateCounterView();

        }
    }

    public void updateTopPanel() {
        // The height unit is scaled by RESDENSITY and rounded by adding 0.5 before truncation: 45
        // × 1.5 = 67.5, plus 0.5, gives 68 px.
        final int height = (int) (getTopPanelHeight() * IMplusApp.RESDENSITY + 0.5f);

        UIUtils.setMarginToView(shadowTop, height);
        ((LinearLayout) findViewById(R.id.topPanelLayout)).setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, height));

        if (this.button1 != null) {
            this.button1.setVisibility(View.VISIBLE);
            this.button1.setBackgroundResource(R.drawable.ver4_tab_third_selector);
            // The click listeners are recreated on each call, replacing the previous ones.
            this.button1.setOnClickListener(new View.OnClickListener() {

                public void onClick(View v) {
                    Intent intent = new Intent(ChatActivity.this, MainActivity.class);

                    ArrayList<String> list = DialogManager.getOpenedDialogsIdsWithUnread();

                    // Exactly one dialog with unread messages opens that chat directly. Zero or
                    // several open the chats list.
                    if (list.size() == 1) {
                        intent.putExtra("open_tab", "chat");
                        intent.putExtra(DIALOG_ID, list.get(0));
                    } else {
                        intent.putExtra("open_tab", "chats_list");
                    }

                    ChatActivity.this.startActivity(intent);
                }
            });
        }
        topPanel.setBackgroundResource(R.drawable.ver4_tab_drawable);
        // The padding values are raw pixels, not scaled by density.
        topPanel.setPadding(5, 0, 5, 0);
        topPanel.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {
                // A header tap opens the participants for a conference, otherwise the contact info
                // for cle.
                if ((dialog != null) && (dialog.isConference())) {
                    FlurryManager.logAction("participants", "chat-top-panel");
                    final Intent listUsers = new Intent(ChatActivity.this, ConferenceUsersActivity.class);
                    listUsers.putExtra(DIALOG_ID, dialog.getDialogID());
                    listUsers.putExtra("startfromvcl", false);
                    ChatActivity.this.startActivity(listUsers);
                } else {
                    FlurryManager.logAction("contact-info", "chat-top-panel");
                    showContactInfo(ChatActivity.this, cle);
                }
            }
        });
        // The contacts button is shown and wired only when needShowContacts allows it; otherwise
        // it is left as laid out.
        if ((this.button2 != null) && (needShowContacts())) {
            this.button2.setVisibility(View.VISIBLE);
            this.button2.setBackgroundResource(R.drawable.ver4_tab_first_selector);
            this.button2.setOnClickListener(new View.OnClickListener() {

                public void onClick(View v) {
                    Intent intent = new Intent(ChatActivity.this, MainActivity.class);
                    intent.putExtra("open_tab", "contacts");
                    ChatActivity.this.startActivity(intent);
                }
            });
        }

        // Conferences get a 40×40 px avatar; one-to-one chats get a 12×12 px status image. Both
        // are vertically centred with a 12 px right margin. These sizes are pixels, not scaled.
        if ((dialog != null) && (cle != null)) {
            if (dialog.isConference()) {
                transportIcon.setBackgroundResource(ResourceManager.getConferenceIconByTransport(cle.getTransport()));
                textTitle.setText(dialog.getTopic());
                statusIcon.setBackgroundResource(AvatarManager.getConferenceAvatarByTransport(cle.getTransport()));
                final RelativeLayout.LayoutParams relativeParams = new RelativeLayout.LayoutParams(40, 40);
                relativeParams.addRule(RelativeLayout.CENTER_VERTICAL);
                relativeParams.rightMargin = 12;
                statusIcon.setLayoutParams(relativeParams);
            } else {
                transportIcon.setBackgroundResource(ResourceManager.getTransportIconByStatus(cle.getTransport(), cle.getStatus()));
                textTitle.setText(dialog.getTitleText());
                statusIcon.setBackgroundDrawable(ResourceManager.getImageByGlobalStatus(cle.getStatus()));
                final RelativeLayout.LayoutParams relativeParams = new RelativeLayout.LayoutParams(12, 12);
                relativeParams.addRule(RelativeLayout.CENTER_VERTICAL);
                relativeParams.rightMargin = 12;
                statusIcon.setLayoutParams(relativeParams);
            }
        }
    }

    private int getTopPanelHeight() {
        // Landscape always gives 45. Portrait gives 45 when compact mode is disabled and 39
        // otherwise. The caller scales the value by RESDENSITY.
        return (getScreenOrientation() == Configuration.ORIENTATION_LANDSCAPE) ? 45 : SettingsManager.isCompactModeDisabled() ? 45 : 39;
    }

    public void updateBottomPanel() {
        if (dialog != null) {
            ArrayList<String> dialogs = DialogManager.getOpenedDialogIds();
            int countDialogs = DialogManager.getOpenedDialogsCount();
            // The position is 1-based: with open dialogs [a, b, c] and b current, it is 2. A
            // dialog not in the list gives -1 + 1 = 0.
            int activePosition = dialogs.indexOf(dialog.getDialogID()) + 1;

            dialogListPosition.setNumberOfDialogs(countDialogs, activePosition);

            // With only one open dialog there is nothing to swipe to, so the bottom panel is
            // hidden.
            if (countDialogs == 1)
                panelBottom.setVisibility(View.GONE);
            else
                panelBottom.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Prepares the message list view with the given id.
     */
    private void initChatView(final int id) {
        final ListView listView = (ListView) findViewById(id);
        registerForContextMenu(listView);
        listView.setAdapter(this.messageAdapter);
        // Returns the detector's result. Because onDown and onFling return false, the list still
        // receives its touches for scrolling and long presses, while a fling switches dialogs as a
        // side effect.
        listView.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return gestureDetector.onTouchEvent(event);
            }
        });

        registerForContextMenu(listView);
    }

    // Message sender
    private void sendMessage(final boolean clickFromUIBtn) {

        if ((dialog != null) && (cle != null)) {
            // Checks run in order: non-blank text, the conference not left, the transport
            // connected, then either offline-message support or a contact status other than 6, and
            // finally the contact still present in the contact list. The first failure shows a
            // toast and sends nothing.
            if ((!this.message_box.getText().toString().trim().equals(StringUtils.EMPTY))) {
                if ((dialog.isConference()) && (!dialog.isContinueable()))
                    Toast.makeText(this, getString(R.string.cannot_send_msg_you_leave_conf), Toast.LENGTH_SHORT).show();
                else if (!IMplusApp.getTransport().isConnected(cle.getTransport(), cle.getLgn())) {
                    final String warnStr = getString(R.string._transport_is_not_connected, cle.getLgn());
                    Toast.makeText(this, warnStr, Toast.LENGTH_SHORT).show();
                } else if (!IMplusApp.getTransport().getDescriptor(cle.getTransport(), cle.getLgn()).isSupportOfflineMessages() && (cle.getStatus() == 6))
                    Toast.makeText(this, getString(R.string.cannot_send_message, getString(TransportManager.getDisplayableTransportNameRes(cle.getTransport()))),
                            Toast.LENGTH_SHORT).show();
                else {

                    final ContactListElement clItem = IMplusApp.getContactList().getElement(cle.getKey());
                    if (clItem == null) {
                        Logger.e("Somehow ContactList class doesn't contain this cle, anymore");
                        Toast.makeText(this, R.string.contactlist_not_contain_cle, Toast.LENGTH_SHORT).show();
                    } else {

                        if (clickFromUIBtn)
                            FlurryManager.logAction("send-msg", "ui-btn-send");
                        else
                            FlurryManager.logAction("send-msg", "keyboard-btn-send");

                        // The outgoing message uses type 1 and the current time. It is added to
                        // the adapter before MessageManager sends it, so it shows immediately.
                        final Message msg = new Message("", (byte) 1, cle.getKey(), cle.getLgn(), cle.getName(), this.message_box.getText().toString(), System.currentTimeMillis(), false, true);

                        // add item to adapter and starts requery view
                        if (messageAdapter != null) {
                            synchronized (messageAdapter) {
                                messageAdapter.add(msg);
                            }
                            messageAdapter.notifyDataSetChanged();
                        }

                        MessageManager.getInstance().sendMessage(cle, msg, dialog);

                        // The box is cleared after sending. The draft table is not touched here,
                        // so it keeps whatever was stored until the next save overwrites it.
                        this.message_box.setText(StringUtils.EMPTY);

                        showAvatarNote();

                        // The keyboard is hidden after sending only in landscape and only when
                        // that setting is on.
                        if ((SettingsManager.isHideKeyboardEnabled()) && (getScreenOrientation() == Configuration.ORIENTATION_LANDSCAPE)) {
                            hideKeyboard();
                        }
                    }
                }
            }
        }
    }

    private int getScreenOrientation() {
        return getResources().getConfiguration().orientation;
    }

    private void showKeyboard() {
        // The focus request is delayed by 100 ms, while showSoftInput is called immediately with
        // SHOW_FORCED.
        mHandler.postDelayed(new Runnable() {

            public void run() {
                message_box.requestFocus();
            }
        }, 100);

        // request keyboard for focused EditText.
        final InputMethodManager mgr = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        mgr.showSoftInput(message_box, InputMethodManager.SHOW_FORCED);
    }

    private void hideKeyboard() {
        // Uses the message box's window token, so it hides the keyboard for this activity's
        // window.
        final InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(message_box.getWindowToken(), 0);
    }

    @Override
    public boolean onDown(MotionEvent e) {
        // Returning false here makes the detector report the down event as unhandled, so the list
        // keeps processing it.
        return false;
    }

    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
        try {
            // Without both events or a dialog, there is nothing to switch.
            if ((e1 == null) || (e2 == null) || (dialog == null))
                return false;

            // A swipe that drifts more vertically than SWIPE_MAX_OFF_PATH is ignored.
            if (Math.abs(e1.getY() - e2.getY()) > ChatActivity.SWIPE_MAX_OFF_PATH)
                return false;

            // Right to left goes to the next open dialog. At density 160, a fling from x=400 to
            // x=250 covers 150 > 120 px, and a velocity of −600 has magnitude 600 > 200, so it
            // qualifies.
            if ((e1.getX() - e2.getX() > ChatActivity.SWIPE_MIN_DISTANCE) && (Math.abs(velocityX) > ChatActivity.SWIPE_THRESHOLD_VELOCITY)) {
                // The draft of the dialog being left is stored before switching, so reinitList can
                // restore it later.
                msgMessage.put(dialog.getDialogID(), message_box.getText().toString());
                String dialogID = MessageManager.getInstance().getNextOpenedDialogKey(dialog.getDialogID(), true);
                if (dialogID != null) {
                    FlurryManager.logAction("swipe-dialog", "chat-to-left");
                    switcher.setInAnimation(slideLeftIn);
                    switcher.setOutAnimation(slideLeftOut);
                    // The dialog is swapped and the shared adapter reloaded before showNext, so
                    // the incoming list already shows the new conversation. When there is no next
                    // dialog, nothing changes.
                    dialog = DialogManager.getDialogByID(dialogID);
                    reinitList();
                    switcher.showNext();
                }
            } else if ((e2.getX() - e1.getX() > ChatActivity.SWIPE_MIN_DISTANCE) && (Math.abs(velocityX) > ChatActivity.SWIPE_THRESHOLD_VELOCITY)) {
                // Left to right stores the draft and goes to the previous open dialog, flipping
                // with showPrevious.
                msgMessage.put(dialog.getDialogID(), message_box.getText().toString());
                final String dialogID = MessageManager.getInstance().getNextOpenedDialogKey(dialog.getDialogID(), false);
                if (dialogID != null) {
                    FlurryManager.logAction("swipe-dialog", "chat-to-right");
                    dialog = DialogManager.getDialogByID(dialogID);
                    switcher.setInAnimation(slideRightIn);
                    switcher.setOutAnimation(slideRightOut);
                    reinitList();
                    switcher.showPrevious();
                }
            }
            // The counter is refreshed after any qualifying gesture, whether or not the dialog
            // changed. Errors are only logged.
            updateCounterView();
        } catch (final Exception e) {
            Logger.w("onFling() error", e);
        }

        // Always returns false, so the list's own fling scrolling still happens.
        return false;
    }

    @Override
    public void onLongPress(MotionEvent e) {
    }

    @Override
    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
        return false;
    }

    @Override
    public void onShowPress(MotionEvent e) {
    }

    @Override
    public boolean onSingleTapUp(MotionEvent e) {
        return false;
    }

    // copy text from adapter for text view holder
    @Override
    public void onCreateContextMenu(final ContextMenu menu, final View v, final ContextMenu.ContextMenuInfo menuInfo) {

        final AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;

        Message message = null;

        // A menu is built only for a valid row of the adapter; otherwise it stays empty.
        if ((this.messageAdapter != null) && (info.position >= 0) && (info.position < this.messageAdapter.getCount()))
            message = this.messageAdapter.getItem(info.position);

        if (message != null) {
            menu.add(0, COPY_FROM_MESSAGE_LIST_ID, 0, R.string.copy_message);
            menu.add(0, COPYBLOCK_FROM_MESSAGE_LIST_ID, 0, R.string.copy_block);
            menu.add(0, COPYCHAT_FROM_MESSAGE_LIST_ID, 0, R.string.copy_all_chat);

            // The header uses the sender's avatar and name for type 0 messages, and the
            // transport's avatar and descriptor name for any other type. With an unknown sender,
            // no header is set.
            final ContactListElement msgCle = IMplusApp.getContactList().get(message.getKey());

            if (msgCle != null)
                if (message.getType() == 0) {
                    menu.setHeaderIcon(AvatarManager.getAvatarForContact(msgCle));
                    menu.setHeaderTitle(message.getName());
                } else {
                    final TransportDescriptor tr_desc = IMplusApp.getTransport().getDescriptor(msgCle.getTransport(), msgCle.getLgn());
                    menu.setHeaderIcon(AvatarManager.getAvatarForTransport(tr_desc));
                    if (tr_desc != null)
                        menu.setHeaderTitle(tr_desc.getTransportDescriptorName());
                }
        }
    }

    @Override
    public boolean onContextItemSelected(final MenuItem item) {

        // Copies one message, a block or the whole chat from the adapter. Every item returns true.
        final AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();

        switch (item.getItemId()) {

            case COPY_FROM_MESSAGE_LIST_ID:
                FlurryManager.logAction("copy-msg", this);
                UIUtils.copyMessageFromChatToClipboard(info.position, messageAdapter, this);
                break;
            case COPYBLOCK_FROM_MESSAGE_LIST_ID:
                UIUtils.copyBlockFromChatToClipboard(info.position, messageAdapter, this);
                break;
            case COPYCHAT_FROM_MESSAGE_LIST_ID:
                FlurryManager.logAction("copy-chat", this);
                UIUtils.copyAllChatToClipboard(messageAdapter, this);
                break;
            default:
                break;
        }
        return true;
    }

    // Listeners and interfaces
    private ChatsStateListener chatsStateListener = new ChatsStateListener() {

        // Posted because the callback may arrive off the UI thread. It refreshes the counter and
        // the dialog position indicator.
        @Override
        public void dialogOpened(final DialogContent dialog) {
            mHandler.post(new Runnable() {

                @Override
                public void run() {
                    updateCounterView();
                    updateBottomPanel();
                }
            });
        }

        // Drops the closed dialog's draft and updates the bottom panel. If that dialog is the one
        // on screen, MainActivity switches to the chats list.
        @Override
        public void dialogClosed(final String dialogID) {
            mHandler.post(new Runnable() {

                @Override
                public void run() {

                    msgMessage.remove(dialogID);

                    updateBottomPanel();

                    if (isCurrentDialog(dialogID))
                        MainActivity.getInstance().setTab("chats_list", null);
                }

            });

        }

        @Override
        public void noUnreadMessages(String dialogID) {
        }

        @Override
        public void noOpenedDialogs() {
        }
    };

    /**
     * Added to the transport in reinitList and removed in onPause. Each callback filters for the
     * current contact or dialog before posting UI work to mHandler.
     */
    private NetListener netListener = new NetListener() {

        @Override
        public void messageReceived(final Message message, final String dialogID) {

            final ContactListElement sender = IMplusApp.getContactList().get(message.getKey());

            // Events are dropped when the sender is not in the contact list, when a message of a
            // type other than 1 comes from someone outside this dialog, or when it belongs to
            // another dialog. Only the counter is refreshed then.
            if ((sender == null) || ((message.getType() != 1) && (!dialog.hasUser(sender))) || (!dialog.getDialogID().equals(dialogID))) {
                updateCounterView();
                return;
            }

            mHandler.post(new Runnable() {

                public void run() {

                    if (messageAdapter != null) {
                        final TextView incoming = new TextView(ChatActivity.this);
                        incoming.setText(message.getText(), TextView.BufferType.SPANNABLE);

                        final Spannable s = (Spannable) incoming.getText();

                        // For Smiles
                        if (messageAdapter.isShowSmiles())
                            SmileysManager.putSmileys(s, ChatActivity.this, sender.getTransport());

                        // Added under the adapter lock, shown, and may trigger the avatar note.
                        synchronized (messageAdapter) {
                            messageAdapter.add(message);
                        }
                        messageAdapter.notifyDataSetChanged();

                        showAvatarNote();

                    }
                }
            });
        }

        // to modify avatarIcon
        @Override
        public void statusChanged(final ContactListElement sender) {

            // Only the status of the contact that owns this dialog matters. The new entry replaces
            // cle before the header is refreshed.
            if ((sender == null) || (!cle.getKey().equals(sender.getKey())))
                return;

            actualizeCle(sender);

            mHandler.post(new Runnable() {

                @Override
                public void run() {
                    updateTopPanel();
                }
            });
        }

        @Override
        public void avatarUpdated(final ContactListElement cle, final String path) {
            // The parameter cle shadows the field, so the field is reached through
            // ChatActivity.this. The update is ignored when no contact is loaded or the keys
            // differ.
            if ((ChatActivity.this.cle == null) || (!ChatActivity.this.cle.getKey().equals(cle.getKey())))
                return;

            actualizeCle(cle);
            mHandler.post(new Runnable() {

                @Override
                public void run() {
                    updateTopPanel();
                }
            });
        }

        @Override
        public void elementJoined(final ContactListElement cle, final String groupChatID, final boolean wasBefore) {

            // Only joins to the dialog on screen count. A member who was already present adds no
            // notice.
            if (!groupChatID.equals(dialog.getDialogID()))
                return;

            mHandler.post(new Runnable() {

                @Override
                public void run() {

                    if ((messageAdapter != null) && (!wasBefore)) {
                        updateTopPanel();

                        final String text = getString(R.string.user_join_conference, cle.getName());

                        // A join notice is added as a type 2 message authored by the joining
                        // contact.
                        final Message msg = new Message(StringUtils.EMPTY, (byte) 2, cle.getKey(), cle.getLgn(), cle.getName(), text, System.currentTimeMillis(), true, true);
                        synchronized (messageAdapter) {
                            messageAdapter.add(msg);
                        }
                        messageAdapter.notifyDataSetChanged();
                    }
                }
            });
        }

        @Override
        public void elementLeft(final ContactListElement cle, final String groupChatID, final boolean isKikedFromConf) {

            // Ignored for an empty ID, for another dialog, or when the contact was kicked. No
            // leave notice is added in those cases.
            if (StringUtils.isEmpty(groupChatID) || !groupChatID.equals(dialog.getDialogID()) || isKikedFromConf)
                return;

            mHandler.post(new Runnable() {

                @Override
                public void run() {
                    if (messageAdapter != null) {
                        updateTopPanel();

                        if (cle != null) {
                            final String text = getString(R.string.user_left_conference, cle.getName());
                            final Message msg = new Message(StringUtils.EMPTY, (byte) 2, cle.getKey(), cle.getLgn(), cle.getName(), text, System.currentTimeMillis(), true, true);
                            synchronized (messageAdapter) {
                                messageAdapter.add(msg);
                            }
                        }
                        messageAdapter.notifyDataSetChanged();
                    }
                }
            });
        }

        // The arguments are not examined; any transport avatar change redraws the whole list.
        @Override
        public void transportAvatarUpdated(final char transport, final String login) {

            mHandler.post(new Runnable() {

                @Override
                public void run() {

                    if (messageAdapter != null)
                        messageAdapter.notifyDataSetChanged();
                }
            });
        }

        @Override
        public void chatTopicChanged(final String topic, final String dlgID) {

            // Only a topic change for the dialog currently on screen refreshes the header.
            if (!isCurrentDialog(dlgID))
                return;

            getInstance().mHandler.post(new Runnable() {

                @Override
                public void run() {
                    getInstance().updateTopPanel();
                }
            });

        }

        @Override
        public void connectionSuccessful(char trID, String login, byte stat) {
            // if some transports are disconnected skip message
            if (IMplusApp.getTransport().hasDisconnectedTransports()) {
                return;
            }

            // The flag is set before showing, so the dialog is offered once. It is reset when the
            // activity is finishing and the dialog is not shown.
            if (needShowRateDialog()) {
                SettingsManager.setBooleanProperty("ratedialog", true);
                final SafeDialog d = createRateDialog(instance);
                if (!isFinishing())
                    d.show();
                else {
                    // if activity finishing - don't show dialog
                    // and rollback unneeded flag change
                    SettingsManager.setBooleanProperty("ratedialog", false);
                }
            }
        }

    };

    // avatars
    private void actualizeCle(final ContactListElement newCle) {
        // The dialog's owner is updated too, so later lookups through the dialog see the same
        // contact entry as cle.
        cle = newCle;
        if (dialog != null) {
            dialog.setCleOwnerDialog(newCle);
        }
    }

    private void showAvatarNote() {
        // Appears once on a small screen, when the list holds more than COUNT (5) messages, that
        // is from the sixth on. The SHOWAVATARINFO flag then blocks it for later sends and
        // arrivals.
        if ((IMplusApp.isSmallScreen()) && (!SettingsManager.getBooleanProperty("SHOWAVATARINFO", false)) && (messageAdapter.getCount() > COUNT) && (!isFinishing())) {
            showDialog(INFO_AVATARS_DIALOG);
            SettingsManager.setBooleanProperty("SHOWAVATARINFO", true);
        }
    }

    private void sendMessageText(final String msgText) {
        if (msgText != null) {
            // Posted, so the check below runs after reinitList has set cle during onResume.
            mHandler.post(new Runnable() {

                @Override
                public void run() {

                    // The same checks as sendMessage except the blank-text test. The message box
                    // is not read or cleared.
                    if ((dialog != null) && (cle != null)) {
                        if ((dialog.isConference()) && (!dialog.isContinueable()))
                            Toast.makeText(ChatActivity.this, getString(R.string.cannot_send_msg_you_leave_conf), Toast.LENGTH_SHORT).show();
                        else if (!IMplusApp.getTransport().isConnected(cle.getTransport(), cle.getLgn())) {
                            final String warnStr = getString(R.string._transport_is_not_connected, cle.getLgn());
                            Toast.makeText(ChatActivity.this, warnStr, Toast.LENGTH_SHORT).show();
                        } else if (!IMplusApp.getTransport().getDescriptor(cle.getTransport(), cle.getLgn()).isSupportOfflineMessages() && (cle.getStatus() == 6))
                            Toast.makeText(ChatActivity.this, getString(R.string.cannot_send_message, getString(TransportManager.getDisplayableTransportNameRes(cle.getTransport()))),
                                    Toast.LENGTH_SHORT).show();
                        else if (IMplusApp.getContactList().getElement(cle.getKey()) == null) {
                            Logger.e("Somehow ContactList class doesn't contain this cle, anymore");
                            Toast.makeText(ChatActivity.this, R.string.contactlist_not_contain_cle, Toast.LENGTH_SHORT).show();
                        } else {

                            final Message msg = new Message(StringUtils.EMPTY, (byte) 1, cle.getKey(), cle.getLgn(), cle.getName(), msgText, System.currentTimeMillis(), false, true);

                            // add item to adapter and starts requery
                            // view
                            if (messageAdapter != null) {
                                synchronized (messageAdapter) {
                                    messageAdapter.add(msg);
                                }
                                messageAdapter.notifyDataSetChanged();
                            }

                            MessageManager.getInstance().sendMessage(cle, msg, dialog);
                        }
                    }
                }
            });
        }
    }

    // preferences listener
    private final PreferencesListener prefListener = new PreferencesListener() {

        // Only these keys trigger a refresh.
        private final String[] keys = {"chat_text_size", "showsmiles"};

        @Override
        public void settingsChanged(final String key) {
            if (ArrayUtils.contains(keys, key)) {
                // A text size change also re-evaluates the smiley button's visibility.
                if (key.equals("chat_text_size"))
                    hideSmilesButton();

                // A new adapter reads the smiley size again. The picker grid receives it the next
                // time it opens, since onClick sets the adapter on each opening.
                smileAdapter = new SmileyAdapter();
                updateMessageBoxStyle();
                messageAdapter.updateStyles();
                messageAdapter.notifyDataSetChanged();
            }
        }
    };

    @Override
    public void onSoftKeyboardShown(final boolean isShowing) {

        if ((isShowing) && (!IMplusApp.isLargeScreen())) {
            getScreenOrientation();
        }
    }

    // helper clas for smilies
    private class SmileyAdapter extends BaseAdapter {

        /**
         * Read once, when the adapter is built.
         */
        int size = SmileysManager.getSmileSize();

        @Override
        public View getView(final int position, final View convertView, final ViewGroup parent) {
            // A new ImageView is created on every call; convertView is not reused.
            final ImageView i = new ImageView(ChatActivity.this);
            i.setImageResource(smileys.get(position).getResid());
            i.setLayoutParams(new AbsListView.LayoutParams(size, size));
            i.setScaleType(ImageView.ScaleType.CENTER);
            return i;
        }

        @Override
        public final int getCount() {
            // Reads the static list on each call, so a list replaced by reinitList shows after
            // notifyDataSetChanged.
            return smileys.size();
        }

        @Override
        public final Object getItem(final int position) {
            return smileys.get(position);
        }

        @Override
        public final long getItemId(final int position) {
            return position;
        }
    }

    // shows or hides the smiles button according to the settings
    public void hideSmilesButton() {
        // Sets the smiley button to visible or gone according to the settings.
        if (!SettingsManager.needShowSmiles())
            findViewById(R.id.message_smile_btn).setVisibility(View.GONE);
        else
            findViewById(R.id.message_smile_btn).setVisibility(View.VISIBLE);

        // Redraws the message panel after the button's visibility changes.
        findViewById(R.id.panelMsg).invalidate();
    }

}
