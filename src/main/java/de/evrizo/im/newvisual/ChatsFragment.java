/*
 * Shows the user's open chats in a ListView backed by a ChatsAdapter and keeps that list current.
 * Three listeners (network events, two preference keys, chat open/close events) either rebuild the
 * adapter through reinit or only redraw rows through notifyDataSetChanged. The lifecycle sets the
 * order: onStart builds a fresh adapter over the long-lived adapterData, onResume rebuilds it,
 * registers the listeners and restores the saved scroll position, onPause saves that position into
 * static fields and unregisters, and onStop detaches and drops the adapter. Context and options
 * menus offer per-chat and list-wide actions, several behind confirmation dialogs whose boolean
 * settings a "don't ask again" button turns off.
 */
package de.evrizo.im.newvisual;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.ContextMenu;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import de.evrizo.im.base.ExitApplicationProcessor;
import de.evrizo.im.base.IMplusApp;
import de.evrizo.im.model.ChatsListAdapterData;
import de.evrizo.im.model.ContactListElement;
import de.evrizo.im.model.Message;
import de.evrizo.im.model.listeners.ChatsStateListener;
import de.evrizo.im.model.listeners.PreferencesListener;
import de.evrizo.im.net.NetListener;
import de.evrizo.im.net.TransportDescriptor;
import de.evrizo.im.newvisual.components.SafeAlertDialog;
import de.evrizo.im.newvisual.components.SafeDialog;
import de.evrizo.im.newvisual.model.DialogContent;
import de.evrizo.im.util.Informer;
import de.evrizo.im.util.Logger;
import de.evrizo.im.util.ThemeUtils;
import de.evrizo.im.util.UIUtils;
import de.evrizo.im.util.managers.ConferenceStore;
import de.evrizo.im.util.managers.DialogManager;
import de.evrizo.im.util.managers.FlurryManager;
import de.evrizo.im.util.managers.MessageManager;
import de.evrizo.im.util.managers.ResourceManager;
import de.evrizo.im.util.managers.SettingsManager;
import de.evrizo.im.visual.adapters.ChatsAdapter;
import de.evrizo.implusfull.R;

import org.apache.commons.lang.ArrayUtils;

/**
 * All GestureDetector callbacks are empty or return false, so the fragment consumes no gesture
 * itself. It is only handed to the detector that onActivityCreated registers with MainActivity.
 * Row taps come through onItemClick instead.
 */
public class ChatsFragment
extends BaseListFragment
implements GestureDetector.OnGestureListener, AdapterView.OnItemClickListener {
    /**
     * Static, so the saved scroll position is shared by every instance and outlives the fragment
     * object. It is written in onPause and read by initChatList.
     */
    private static int listFirstVisiblePosition = 0;
    /**
     * Holds the value of ListView.getTop() captured at the last pause. initChatList passes it as
     * the pixel offset to setSelectionFromTop.
     */
    private static int listGetTop = 0;
    /**
     * Set to the most recently constructed fragment and never cleared here.
     * notifyInvalidateDataForChatsAdapter reaches the adapter through it.
     */
    private static ChatsFragment instance = null;
    /**
     * Non-null only between onStart and onStop. Methods that may run outside that window (reinit,
     * notifyDataSetChanged, the static invalidate helper) check it for null first.
     */
    private ChatsAdapter adapter;
    private ListView expListView;
    /**
     * The same object is handed to every ChatsAdapter created in onStart, so it persists while
     * adapters come and go across stop/start cycles.
     */
    private ChatsListAdapterData adapterData = new ChatsListAdapterData();
    /**
     * Events that can add, remove or reorder chats call reinit directly on whatever thread
     * delivers them. connectionSuccessful and statusChanged instead post a plain
     * notifyDataSetChanged to IMplusApp.mHandler, redrawing existing rows without rebuilding them.
     */
    private NetListener netListener = new NetListener(){

        @Override
        public void messageReceived(Message msg, char trID, String login, String dialogID, boolean pushMessage) {
            ChatsFragment.this.reinit();
        }

        @Override
        public void contactDeleted(char trID, String key, String name) {
            ChatsFragment.this.reinit();
        }

        @Override
        public void transportDisconnected(char trID, String pengingLogin) {
            Logger.d("ChatsFragment Disconnected");
            ChatsFragment.this.reinit();
        }

        @Override
        public void connectionFailed(char trID, String login, String reason, boolean allowUserToReconnect, int code, String url) {
            ChatsFragment.this.reinit();
        }

        @Override
        public void connectionSuccessful(char trID, String login, byte secured) {
            IMplusApp.mHandler.post(new Runnable(){

                public void run() {
                    ChatsFragment.this.notifyDataSetChanged();
                }
            });
        }

        @Override
        public void statusChanged(TransportDescriptor td, String key, byte statusID, String statusText, String displayName, boolean connected) {
            IMplusApp.mHandler.post(new Runnable(){

                public void run() {
                    ChatsFragment.this.notifyDataSetChanged();
                }
            });
        }

        @Override
        public void chatTopicChanged(String newTopic, String dialogKey) {
            ChatsFragment.this.reinit();
        }

        @Override
        public void roomCreated(String dialogKey, long timeToLeave) {
            ChatsFragment.this.reinit();
        }

        @Override
        public void elementJoined(ContactListElement cle, String dialogKey, boolean shouldNotify, long enterTime) {
            ChatsFragment.this.reinit();
        }

        @Override
        public void elementLeft(ContactListElement cle, String dialogKey, boolean destroyed, long exitTime) {
            ChatsFragment.this.reinit();
        }
    };
    /**
     * Reacts to only the two keys in the array below, matched with equals; a null key matches
     * nothing because the array holds no null. For example, a change to "compactmode" posts a
     * rebuild followed by a scroll back to the saved position, while any other key is ignored.
     */
    private final PreferencesListener prefListener = new PreferencesListener(){
        private String[] keys = new String[]{"compactmode", "chats_sorting_types_list"};

        @Override
        public void settingsChanged(String key) {
            if (ArrayUtils.contains(this.keys, key)) {
                IMplusApp.mHandler.post(new Runnable(){

                    // reinit runs before initChatList, so the restored scroll position applies to
                    // the rebuilt rows.
                    public void run() {
                        ChatsFragment.this.reinit();
                        ChatsFragment.this.initChatList(true);
                    }
                });
            }
        }

    };
    /**
     * Opening or closing a dialog, and the event for no remaining open dialogs, rebuild the list.
     * noUnreadMessages does nothing.
     */
    private ChatsStateListener chatsStateListener = new ChatsStateListener(){

        @Override
        public void noUnreadMessages() {
        }

        @Override
        public void noOpenedDialogs() {
            ChatsFragment.this.reinit();
        }

        @Override
        public void dialogOpened(DialogContent dlg) {
            ChatsFragment.this.reinit();
        }

        @Override
        public void dialogClosed(String dialogID) {
            ChatsFragment.this.reinit();
        }
    };

    /**
     * Requesting an options menu makes the host call onCreateOptionsMenu and onPrepareOptionsMenu
     * for this fragment.
     */
    public ChatsFragment() {
        instance = this;
        this.setHasOptionsMenu(true);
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

    @Override
    public boolean onDown(MotionEvent e) {
        return false;
    }

    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
        return false;
    }

    /**
     * Rebuilds the adapter's rows through reinitAdapter. It does nothing while no adapter exists,
     * before onStart or after onStop. Any exception is logged and swallowed, so the network and
     * chat-state callbacks that call this never see a failure.
     */
    public void reinit() {
        try {
            if (this.adapter != null) {
                this.adapter.reinitAdapter();
            }
        }
        catch (Exception e) {
            Logger.e("Reinit chat list exception", e);
        }
    }

    /**
     * Reapplies the divider styling and, when asked, scrolls to the position saved by the last
     * onPause. Before any pause both static values are 0, so the first call scrolls to the top row
     * with no offset. A failure in setSelectionFromTop is only logged.
     */
    public void initChatList(boolean setSelectionFromTop) {
        UIUtils.tuneListViewDividers(this.expListView);
        if (setSelectionFromTop) {
            try {
                this.expListView.setSelectionFromTop(listFirstVisiblePosition, listGetTop);
            }
            catch (Exception e) {
                Logger.e("ChatsFragment->reinit->setSelectionFromTop", e);
            }
        }
    }

    /**
     * Posts the redraw to the main handler, so callers on any thread can use it. It only notifies
     * the adapter and does not rebuild rows the way reinit does.
     */
    public void refresh() {
        IMplusApp.mHandler.post(new Runnable(){

            public void run() {
                ChatsFragment.this.notifyDataSetChanged();
            }
        });
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The inflated layout must supply the list and its empty view, because onActivityCreated
        // dereferences getListView() and getEmptyView() without null checks.
        View v = inflater.inflate(R.layout.ver4_chats_activity, container, false);
        return v;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Rows and the empty view are inflated with the themed inflater from ThemeUtils rather
        // than the inflater given to onCreateView.
        LayoutInflater inflater = ThemeUtils.getInflater(this.getActivity());
        this.expListView = this.getListView();
        this.expListView.setOnItemClickListener(this);
        // Each row moved to the scrap heap has its drawing cache destroyed, which frees the cached
        // bitmap before the view is reused.
        this.expListView.setRecyclerListener(new AbsListView.RecyclerListener(){

            @Override
            public void onMovedToScrapHeap(View view) {
                if (view != null) {
                    view.destroyDrawingCache();
                }
            }

        });
        UIUtils.tuneListViewDividers(this.expListView);
        this.registerForContextMenu(this.expListView);
        // The empty view must contain a LinearLayout with id customempty. The chats-empty layout
        // is appended into it each time this method runs.
        LinearLayout l = (LinearLayout)this.getListView().getEmptyView().findViewById(R.id.customempty);
        ViewGroup emptyLayout = (ViewGroup)inflater.inflate(R.layout.ver4_chats_empty, null);
        l.addView(emptyLayout);
        // Only on the phone UI, and only when MainActivity exists. One GestureDetector is attached
        // to both the root view and the list, so touches on either feed the same detector. Any
        // Throwable is logged, so a failure here never aborts fragment setup.
        if (!IMplusApp.isTabletUI() && MainActivity.getInstance() != null) {
            GestureDetector gestureDetector = new GestureDetector(this);
            try {
                MainActivity.getInstance().addTabGestureListener(this, this.getView(), gestureDetector);
                MainActivity.getInstance().addTabGestureListener(this, this.expListView, gestureDetector);
            }
            catch (Throwable e) {
                Logger.e("Exception while add listeners at Chats tab");
            }
        }
    }

    @Override
    public void onStart() {
        // A new adapter is built on every start over the shared adapterData. onStop tears it down
        // again.
        super.onStart();
        LayoutInflater inflater = ThemeUtils.getInflater(this.getActivity());
        this.adapter = new ChatsAdapter(this.adapterData, inflater);
        this.setListAdapter(this.adapter);
    }

    @Override
    public void onStop() {
        // The order matters: invalidating first makes the list drop its rows, detaching removes
        // the adapter from the list, removeAdata then releases the adapter's data, and nulling the
        // field turns later listener calls into no-ops.
        super.onStop();
        if (this.adapter != null) {
            this.adapter.notifyDataSetInvalidated();
            this.setListAdapter(null);
            this.adapter.removeAdata();
            this.adapter = null;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // While the application is exiting, the fragment neither rebuilds nor registers listeners.
        // Otherwise the rows are rebuilt before the saved scroll position is applied, so that
        // position indexes the fresh rows.
        if (!ExitApplicationProcessor.getInstance().isExitState()) {
            this.reinit();
            this.registerListeners();
            this.initChatList(true);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // If the list was never created, the saved position resets to the top.
        if (this.expListView != null) {
            listFirstVisiblePosition = this.expListView.getFirstVisiblePosition();
            listGetTop = this.expListView.getTop();
        } else {
            listFirstVisiblePosition = 0;
            listGetTop = 0;
        }
        // On the phone UI, pausing sets the static AccountsFragment.reInvalide flag.
        if (!IMplusApp.isTabletUI()) {
            AccountsFragment.reInvalide = true;
        }
        // Listeners are registered in onResume and removed here, so list updates arrive only while
        // the fragment is resumed.
        this.unregisterListeners();
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        if (menuInfo != null && this.getActivity() != null) {
            AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo)menuInfo;
            MenuInflater menuInflater = this.getActivity().getMenuInflater();
            // A list position maps either to a chat (getChild returns a DialogContent) or to a
            // group delimiter row (null). Delimiter rows get the separate group menu inflated in
            // the else branch.
            DialogContent dialog = this.adapter.getChild(info.position);
            ContactListElement cle = null;
            if (dialog != null) {
                menuInflater.inflate(R.menu.chats_context, menu);
                // Conference chats hide user info, close, block, unblock and the call item, and
                // show participants. History is hidden when the conference has no users. Leave
                // appears only if the dialog is continueable. Hide appears if the transport
                // supports continuous conferences or the dialog is persistent; otherwise it keeps
                // its visibility from the menu resource.
                if (dialog.isConference()) {
                    if (dialog.getUsers().size() == 0) {
                        menu.findItem(R.id.chatsMenuContextHistoryInChats).setVisible(false);
                    }
                    menu.findItem(R.id.chatsMenuContextUserInfo).setVisible(false);
                    menu.findItem(R.id.chatsMenuContextCloseDialog).setVisible(false);
                    menu.findItem(R.id.chatsMenuContextParticipants).setVisible(true);
                    if (dialog.isContinueable()) {
                        menu.findItem(R.id.chatsMenuContextLeaveGroupChat).setVisible(true);
                    } else {
                        menu.findItem(R.id.chatsMenuContextLeaveGroupChat).setVisible(false);
                    }
                    if (TransportDescriptor.isServiceSupportContinousConference(dialog.getTransport()) || dialog.isPersistent()) {
                        menu.findItem(R.id.chatsMenuContextHide).setVisible(true);
                    }
                    menu.findItem(R.id.chatsMenuContextBlockContact).setVisible(false);
                    menu.findItem(R.id.chatsMenuContextUnblockContact).setVisible(false);
                    menu.findItem(R.id.chatsMenuContextCallSkype).setVisible(false);
                } else {
                    menu.findItem(R.id.chatsMenuContextUserInfo).setVisible(true);
                    menu.findItem(R.id.chatsMenuContextCloseDialog).setVisible(true);
                    menu.findItem(R.id.chatsMenuContextParticipants).setVisible(false);
                    menu.findItem(R.id.chatsMenuContextLeaveGroupChat).setVisible(false);
                    menu.findItem(R.id.chatsMenuContextHide).setVisible(false);
                    // For a one-to-one chat, the contact is looked up by the dialog user key. If
                    // the key or the contact is null, the block, unblock and call items keep their
                    // visibility from the menu resource.
                    String cleKey = dialog.getDialogUser();
                    if (cleKey != null) {
                        cle = IMplusApp.getContactList().getElement(cleKey);
                    }
                    if (cle != null) {
                        // A contact that isFromCL gets neither block nor unblock. Any other
                        // contact gets exactly one of the two, chosen by its blocked state: a
                        // blocked contact shows only unblock.
                        if (cle.isFromCL()) {
                            menu.findItem(R.id.chatsMenuContextBlockContact).setVisible(false);
                            menu.findItem(R.id.chatsMenuContextUnblockContact).setVisible(false);
                        } else {
                            menu.findItem(R.id.chatsMenuContextBlockContact).setVisible(!cle.isBlocked());
                            menu.findItem(R.id.chatsMenuContextUnblockContact).setVisible(cle.isBlocked());
                        }
                        // The call item is hidden for every transport other than 'K'. For 'K' it
                        // is hidden only when the contact's status equals 6.
                        if (cle.getTransport() != 'K') {
                            menu.findItem(R.id.chatsMenuContextCallSkype).setVisible(false);
                        } else if (cle.getStatus() == 6) {
                            menu.findItem(R.id.chatsMenuContextCallSkype).setVisible(false);
                        }
                    }
                }
                // Mark-all-read is shown only when this chat has unread messages. Marking still
                // applies to all dialogs, not just this one.
                if (dialog.getNewMessageCount() > 0) {
                    menu.findItem(R.id.chatsMenuMarkAllChatsAsRead).setVisible(true);
                }
                menu.setHeaderIcon(ResourceManager.getTransportIconByStatus(dialog.getTransport(), 1));
                menu.setHeaderTitle(dialog.getTopic());
            } else {
                menuInflater.inflate(R.menu.chats_group_context, menu);
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Returns false when the adapter is gone (after onStop) or the item carries no menu info.
        // The position is resolved again through getChild, so a chat row is handled by the first
        // switch and a delimiter row by the second.
        if (this.adapter != null && item != null && item.getMenuInfo() != null) {
            AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo)item.getMenuInfo();
            if (info != null) {
                ContactListElement cle;
                String cleKey;
                final DialogContent dialogCnt = this.adapter.getChild(info.position);
                if (dialogCnt != null) {
                    cleKey = dialogCnt.getDialogUser();
                    cle = null;
                    if (cleKey != null) {
                        cle = IMplusApp.getContactList().getElement(cleKey);
                    }
                    switch (item.getItemId()) {
                        case R.id.chatsMenuContextHistoryInChats: {
                            FlurryManager.logAction("history", "ChatsFragment");
                            Intent intent = new Intent(this.getActivity(), HistoryActivity.class);
                            intent.putExtra("DIALOG_ID", dialogCnt.getDialogKey());
                            intent.putExtra("startfromvcl", true);
                            this.startActivity(intent);
                            return true;
                        }
                        case R.id.chatsMenuContextUserInfo: {
                            FlurryManager.logAction("contact-info", "ChatsFragment");
                            // User info opens only when the contact list holds the dialog user's
                            // key. Otherwise the item is still reported as handled.
                            if (IMplusApp.getContactList().containsKey(cleKey)) {
                                IMplusActivity.showContactInfo(this.getActivity(), IMplusApp.getContactList().get(cleKey));
                            }
                            return true;
                        }
                        case R.id.chatsMenuContextParticipants: {
                            FlurryManager.logAction("participants", "ChatsFragment");
                            if (IMplusApp.isTabletUI()) {
                                ConferenceUsersActivity.showDialog(this.getActivity(), dialogCnt);
                            } else {
                                Intent intent = new Intent(this.getActivity(), ConferenceUsersActivity.class);
                                intent.putExtra("DIALOG_ID", dialogCnt.getDialogKey());
                                intent.putExtra("startfromvcl", true);
                                this.startActivity(intent);
                            }
                            return true;
                        }
                        case R.id.chatsMenuContextHide: {
                            FlurryManager.logAction("hide-chat", "ChatsFragment");
                            // The "closeconferencealert" setting, read by needShowAlert with a
                            // default of true, decides between confirming first and hiding at
                            // once. The dialog's "don't ask again" button sets it to false.
                            if (this.needShowAlert()) {
                                Dialog d = this.createHideConferenceDialog(dialogCnt);
                                // Dialogs are shown only while the host activity is not finishing.
                                if (!this.getActivity().isFinishing()) {
                                    d.show();
                                }
                            } else {
                                this.hideConference(dialogCnt);
                            }
                            return true;
                        }
                        case R.id.chatsMenuContextCloseDialog: {
                            FlurryManager.logAction("close-dialog", "ChatsFragment");
                            // A chat with unread messages asks for confirmation: yes closes it, no
                            // cancels the alert. A chat with no unread messages closes at once.
                            if (dialogCnt.getNewMessageCount() > 0) {
                                new SafeAlertDialog.Builder(this.getActivity(), "Close dialog not read").setMessage(de.evrizo.R.string.warning_close_dialog_not_read).setPositiveButton(de.evrizo.R.string.yes, new DialogInterface.OnClickListener(){

                                    public void onClick(DialogInterface dialog, int whichButton) {
                                        ChatsFragment.this.closeDialog(dialogCnt);
                                    }
                                }).setNegativeButton(de.evrizo.R.string.no, new DialogInterface.OnClickListener(){

                                    public void onClick(DialogInterface dialog, int whichButton) {
                                        UIUtils.safeDialogCancel(dialog);
                                    }
                                }).show();
                            } else {
                                this.closeDialog(dialogCnt);
                            }
                            return true;
                        }
                        case R.id.chatsMenuContextLeaveGroupChat: {
                            FlurryManager.logAction("leave-conf", "ChatsFragment");
                            // Leaving a conference is confirmed when "leaveconferencedialogshow"
                            // is true, which is the default. Otherwise the fragment leaves
                            // immediately and rebuilds the list.
                            if (SettingsManager.getBooleanProperty("leaveconferencedialogshow", true)) {
                                Dialog d = IMplusActivity.createLeaveConferenceDialog(this.getActivity(), dialogCnt);
                                if (!this.getActivity().isFinishing()) {
                                    d.show();
                                }
                            } else {
                                dialogCnt.leaveConference();
                                this.reinit();
                            }
                            return true;
                        }
                        case R.id.chatsMenuContextBlockContact: {
                            // The contact is copied into a final local so the click listener can
                            // capture it. The actual block happens only on the positive click: it
                            // invalidates this list and, on the tablet UI, the open chat's message
                            // list. The return value of showBlockContactDialog becomes this
                            // method's result.
                            if (cle != null) {
                                final ContactListElement element = cle;
                                DialogInterface.OnClickListener positiveListener = new DialogInterface.OnClickListener(){

                                    public void onClick(DialogInterface dialog, int whichButton) {
                                        MessageManager.getInstance().blockContact(element);
                                        ChatsFragment.notifyInvalidateDataForChatsAdapter();
                                        if (IMplusApp.isTabletUI()) {
                                            ChatFragment cf = ChatFragment.getInstance();
                                            if (cf != null) {
                                                cf.notifyInvalidateDataForMessageAdapter();
                                            }
                                        }
                                    }
                                };
                                return ContactsFragment.showBlockContactDialog(cle, this.getActivity(), positiveListener);
                            }
                            return true;
                        }
                        case R.id.chatsMenuContextUnblockContact: {
                            // Unblocking needs no confirmation. It refreshes the same two lists as
                            // blocking does.
                            if (cle != null) {
                                ContactsFragment.unBlockContact(cle);
                                ChatsFragment.notifyInvalidateDataForChatsAdapter();
                                if (IMplusApp.isTabletUI()) {
                                    ChatFragment cf = ChatFragment.getInstance();
                                    if (cf != null) {
                                        cf.notifyInvalidateDataForMessageAdapter();
                                    }
                                }
                            }
                            return true;
                        }
                        case R.id.chatsMenuMarkAllChatsAsRead: {
                            // Unlike the options-menu version, this case breaks out of the switch
                            // and returns the value of super.onContextItemSelected instead of
                            // true.
                            MessageManager.getInstance().markAsReadForAllDialogs();
                            this.refresh();
                            Informer.getInformer().clearMessageNotifications();
                            break;
                        }
                    }
                    return super.onContextItemSelected(item);
                }
                // Reached only for delimiter rows. Open-all and close-all expand or collapse every
                // group through the adapter.
                switch (item.getItemId()) {
                    case R.id.menuChatsGroupOpenAll: {
                        this.adapter.setAllGroupsOpened(true);
                        return true;
                    }
                    case R.id.menuChatsGroupCloseAll: {
                        this.adapter.setAllGroupsOpened(false);
                        return true;
                    }
                    case R.id.menuExportHistory: {
                        ExportChatsHistoryActivity.show(this.getActivity());
                        return true;
                    }
                }
                return super.onContextItemSelected(item);
            }
        }
        return false;
    }

    /**
     * Acts on the adapter of the most recently constructed fragment. It does nothing if none
     * exists or that fragment is stopped.
     */
    public static void notifyInvalidateDataForChatsAdapter() {
        if (instance != null && instance.adapter != null) {
            instance.adapter.notifyDataSetInvalidated();
        }
    }

    /**
     * Callers in listener callbacks post this to IMplusApp.mHandler rather than calling it
     * directly.
     */
    private void notifyDataSetChanged() {
        if (this.adapter != null) {
            this.adapter.notifyDataSetChanged();
        }
    }

    private boolean needShowAlert() {
        return SettingsManager.getBooleanProperty("closeconferencealert", true);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Tapping a chat row opens that chat through DialogManager. Tapping a delimiter toggles
        // its group. When a collapsed group is expanded and its chats would reach past the last
        // visible row, the header scrolls to the top. For example, a header at position 5 with 10
        // chats and a last visible position of 12 gives 15 > 12, so the list scrolls to row 5.
        DialogContent dialog = this.adapter.getChild(position);
        if (dialog != null) {
            FlurryManager.logAction("open-chat", "ChatsFragment");
            this.openChatDialog(dialog);
        } else {
            int groupPosition = this.adapter.getDelimiterIndexByPosition(position);
            // -1 means no group owns this position. The click is only logged.
            if (groupPosition == -1) {
                Logger.d("onItemClick - Can't found group in position" + position);
            } else {
                boolean opened = this.adapter.delimiter_isOpened(groupPosition);
                this.adapter.delimiter_setOpened(groupPosition, !opened);
                if (!opened && this.adapter.getChatAmount(groupPosition) + position > this.expListView.getLastVisiblePosition()) {
                    this.expListView.setSelectionFromTop(position, 0);
                }
            }
        }
    }

    /**
     * Paired with unregisterListeners. The three registrations and removals happen together, in
     * onResume and onPause.
     */
    private void registerListeners() {
        IMplusApp.getTransport().addNetListener(this.netListener);
        Preferences.addPreferencesListener(this.prefListener);
        MessageManager.getInstance().addMsListener(this.chatsStateListener);
    }

    private void unregisterListeners() {
        IMplusApp.getTransport().removeNetListener(this.netListener);
        Preferences.removePreferencesListener(this.prefListener);
        MessageManager.getInstance().removeMsListener(this.chatsStateListener);
    }

    public void closeAllDialogs() {
        // Does nothing when the adapter has no rows. Assumes the adapter exists, that is, a
        // started fragment. When "closealldialogsdialogshow" is true, the default, the user
        // confirms through a three-button dialog; otherwise every chat closes at once and the list
        // is rebuilt.
        if (this.adapter.getCount() > 0) {
            if (SettingsManager.getBooleanProperty("closealldialogsdialogshow", true)) {
                Dialog d = this.createCloseAllDialog();
                if (!this.getActivity().isFinishing()) {
                    d.show();
                }
            } else {
                MessageManager.getInstance().closeAllDialogsInChats();
                this.reinit();
            }
        }
    }

    private void closeDialog(DialogContent dialog) {
        // A conference that must be left shows the activity's managed dialog, but only when
        // "closeconferencedialogshow" is true. The dialog key is stored in the static
        // SettingsManager.showDialogExtras before showDialog is called. With that setting off, the
        // conference is left first and then closed.
        if (dialog.needToLeaveConference()) {
            if (SettingsManager.getBooleanProperty("closeconferencedialogshow", true)) {
                SettingsManager.showDialogExtras = new Bundle();
                SettingsManager.showDialogExtras.putString("DIALOG_ID", dialog.getDialogKey());
                if (!this.getActivity().isFinishing()) {
                    this.getActivity().showDialog(13);
                }
            } else {
                dialog.leaveConference();
                MessageManager.getInstance().closeDialog(dialog);
            }
        } else {
            MessageManager.getInstance().closeDialog(dialog);
        }
        // Runs in every branch, including when only the confirmation was shown, so the list may be
        // rebuilt before the user answers.
        this.reinit();
    }

    /**
     * Builds but does not show a three-button dialog, leaving the caller to check isFinishing and
     * show it. The buttons hide the conference, cancel, or turn off "closeconferencealert" and
     * then hide. Each button cancels the dialog through UIUtils.safeDialogCancel.
     */
    public Dialog createHideConferenceDialog(final DialogContent adialog) {
        LayoutInflater inflater = ThemeUtils.getInflater(this.getActivity());
        ViewGroup dialogLayout = (ViewGroup)inflater.inflate(R.layout.ver4_dialog_with_3buttons_alert, null);
        String dialogText = this.getString(de.evrizo.R.string.hide_conference_text_alert);
        final SafeDialog dialog = new SafeDialog(this.getActivity(), ThemeUtils.getDialogStyle(), dialogText);
        dialog.requestWindowFeature(1);
        ((TextView)dialogLayout.findViewById(R.id.alerttext)).setText(dialogText);
        Button buttonOK = (Button)dialogLayout.findViewById(R.id.button1);
        buttonOK.setText(this.getString(de.evrizo.R.string.hide_it));
        buttonOK.setOnClickListener(new View.OnClickListener(){

            public void onClick(View v) {
                Logger.i("Hide conference");
                ChatsFragment.this.hideConference(adialog);
                UIUtils.safeDialogCancel(dialog);
            }
        });
        Button buttonCancel = (Button)dialogLayout.findViewById(R.id.button2);
        buttonCancel.setText(this.getString(de.evrizo.R.string.cancel));
        buttonCancel.setOnClickListener(new View.OnClickListener(){

            public void onClick(View v) {
                Logger.i("Cancel hide");
                UIUtils.safeDialogCancel(dialog);
            }
        });
        Button buttonDontAsk = (Button)dialogLayout.findViewById(R.id.button3);
        buttonDontAsk.setText(this.getString(de.evrizo.R.string.dont_ask_again));
        buttonDontAsk.setOnClickListener(new View.OnClickListener(){

            public void onClick(View v) {
                Logger.i("Don't ask again");
                SettingsManager.setBooleanProperty("closeconferencealert", false);
                ChatsFragment.this.hideConference(adialog);
                UIUtils.safeDialogCancel(dialog);
            }
        });
        dialog.setContentView(dialogLayout);
        return dialog;
    }

    /**
     * Same three-button layout as the hide dialog, with a title. Confirming closes every chat and
     * only redraws the rows with notifyDataSetChanged, not reinit. "Don't ask again" also closes
     * every chat and sets "closealldialogsdialogshow" to false, so the next closeAllDialogs skips
     * the dialog.
     */
    public Dialog createCloseAllDialog() {
        LayoutInflater inflater = ThemeUtils.getInflater(this.getActivity());
        ViewGroup dialogLayout = (ViewGroup)inflater.inflate(R.layout.ver4_dialog_with_3buttons_alert, null);
        String dialogText = this.getString(de.evrizo.R.string.close_dialogs_text_alert);
        final SafeDialog dialog = new SafeDialog(this.getActivity(), ThemeUtils.getDialogStyle(), dialogText);
        dialog.setTitle(IMplusApp.getInstance().getResources().getString(de.evrizo.R.string.close_all_dialog));
        ((TextView)dialogLayout.findViewById(R.id.alerttext)).setText(dialogText);
        Button buttonOK = (Button)dialogLayout.findViewById(R.id.button1);
        buttonOK.setText(this.getString(de.evrizo.R.string.close_all_chats_confirm));
        buttonOK.setOnClickListener(new View.OnClickListener(){

            public void onClick(View v) {
                Logger.i("Close all dialogs");
                MessageManager.getInstance().closeAllDialogsInChats();
                ChatsFragment.this.notifyDataSetChanged();
                UIUtils.safeDialogCancel(dialog);
            }
        });
        Button buttonCancel = (Button)dialogLayout.findViewById(R.id.button2);
        buttonCancel.setText(this.getString(de.evrizo.R.string.cancel));
        buttonCancel.setOnClickListener(new View.OnClickListener(){

            public void onClick(View v) {
                Logger.i("Cancel close");
                UIUtils.safeDialogCancel(dialog);
            }
        });
        Button buttonDontAsk = (Button)dialogLayout.findViewById(R.id.button3);
        buttonDontAsk.setText(this.getString(de.evrizo.R.string.dont_ask_again));
        buttonDontAsk.setOnClickListener(new View.OnClickListener(){

            public void onClick(View v) {
                Logger.i("Don't ask again to close");
                MessageManager.getInstance().closeAllDialogsInChats();
                ChatsFragment.this.notifyDataSetChanged();
                SettingsManager.setBooleanProperty("closealldialogsdialogshow", false);
                UIUtils.safeDialogCancel(dialog);
            }
        });
        dialog.setContentView(dialogLayout);
        return dialog;
    }

    /**
     * Performs the static hide with saving enabled, then rebuilds this fragment's list.
     */
    private void hideConference(DialogContent adialog) {
        ChatsFragment.doHideConference(adialog);
        this.reinit();
    }

    public static void doHideConference(DialogContent adialog) {
        ChatsFragment.doHideConference(adialog, true);
    }

    /**
     * A null dialog is ignored. The hidden flag is set in memory synchronously. The stored flag is
     * written on a separate "hide-conf" thread that nobody waits for, while removal from
     * DialogManager happens immediately, so that removal may finish before the write does. doSave
     * is passed through to DialogManager.removeDialog.
     */
    public static void doHideConference(final DialogContent adialog, boolean doSave) {
        if (adialog != null) {
            adialog.setHidden(true);
            new Thread(new Runnable(){

                @Override
                public void run() {
                    Logger.d("Hiding conference " + String.valueOf(adialog));
                    ConferenceStore.getInstance().updateHiddenField(adialog.getDialogID(), adialog.getTransport(), adialog.getLogin(), adialog.isHidden());
                }
            }, "hide-conf").start();
            DialogManager.removeDialog(adialog, doSave);
        }
    }

    private void openChatDialog(DialogContent dialog) {
        DialogManager.showDialog(dialog);
    }

    /**
     * Rebuilds the list only when MainActivity is the active activity and its active fragment is a
     * ChatsFragment. The reinit is not posted to a handler; it runs on the calling thread.
     */
    public static void refreshIfActive() {
        Activity activeActivity = IMplusApp.getActiveActivity();
        if (activeActivity != null && activeActivity instanceof MainActivity && MainActivity.getInstance() != null) {
            Fragment fragment = MainActivity.getInstance().getActiveFragment();
            if (fragment != null && fragment instanceof ChatsFragment) {
                ((ChatsFragment)fragment).reinit();
            }
        }
    }

    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.chats_menu, menu);
    }

    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        // Each item's visibility is recomputed whenever the menu is prepared. For example, with no
        // open dialogs, close-all and export are hidden. Create-room and find-room need at least
        // one account whose transport reports XMPP conference support.
        this.safeSetMenuItemVisible(menu, R.id.menuMarkAllChatsAsRead, DialogManager.hasDialogWithUnreadMessages());
        this.safeSetMenuItemVisible(menu, R.id.menuCloseAllDialog, DialogManager.getOpenedDialogsCount() > 0);
        this.safeSetMenuItemVisible(menu, R.id.menuExportHistory, DialogManager.getOpenedDialogsCount() > 0);
        this.safeSetMenuItemVisible(menu, R.id.menuCreateRoom, IMplusApp.getTransport().hasAccountsWithSupportXMPPconference());
        this.safeSetMenuItemVisible(menu, R.id.menuFindRoom, IMplusApp.getTransport().hasAccountsWithSupportXMPPconference());
    }

    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // Marks every dialog read, redraws the rows on the main handler, then clears message
            // notifications, and reports the item as handled.
            case R.id.menuMarkAllChatsAsRead: {
                FlurryManager.logAction("mark-all-read", "ChatsFragment");
                MessageManager.getInstance().markAsReadForAllDialogs();
                this.refresh();
                Informer.getInformer().clearMessageNotifications();
                return true;
            }
            case R.id.menuCloseAllDialog: {
                FlurryManager.logAction("close-all-dialogs", "ChatsFragment");
                this.closeAllDialogs();
                return true;
            }
            case R.id.menuCreateRoom: {
                Intent intent = new Intent(this.getActivity(), CreateRoomActivivty.class);
                this.startActivity(intent);
                return true;
            }
            case R.id.menuFindRoom: {
                Intent intent = new Intent(this.getActivity(), FindRoomActivity.class);
                this.startActivity(intent);
                return true;
            }
            case R.id.menuExportHistory: {
                ExportChatsHistoryActivity.show(this.getActivity());
                return true;
            }
        }
        // Items this switch does not handle go to the superclass.
        return super.onOptionsItemSelected(item);
    }

}
