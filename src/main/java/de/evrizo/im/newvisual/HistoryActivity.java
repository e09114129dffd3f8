/*
 * Shows the stored message history of one contact or conversation as a chat list, loads it page by
 * page, and offers export, clearing and downloading more history from the server. onCreate
 * resolves the dialog and contact, then starts a background loader that fills the shared messages
 * list. It posts HistoryAdapterUIThreadLoader to IMplusApp.mHandler, which moves the list into the
 * adapter and scrolls to the bottom. When the adapter renders the topmost loaded message,
 * getViewCalledFor fetches the next older page on another thread, and HistoryAdapterDBLoader
 * prepends it. A server download through HistoryDownloader ends in historyListener, which resets
 * the paging cursor and reloads from the start.
 */
package de.evrizo.im.newvisual;

import android.annotation.TargetApi;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.ContextMenu;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import de.evrizo.R;
import de.evrizo.im.base.IMplusApp;
import de.evrizo.im.history.HistoryDownloadListener;
import de.evrizo.im.history.HistoryDownloader;
import de.evrizo.im.model.ContactListElement;
import de.evrizo.im.model.Message;
import de.evrizo.im.net.TransportDescriptor;
import de.evrizo.im.newvisual.components.SafeAlertDialog;
import de.evrizo.im.newvisual.components.SafeProgressDialog;
import de.evrizo.im.newvisual.model.ChatMessageAdapter;
import de.evrizo.im.newvisual.model.ChatMessageAdapterListener;
import de.evrizo.im.newvisual.model.DialogContent;
import de.evrizo.im.util.Informer;
import de.evrizo.im.util.Logger;
import de.evrizo.im.util.ThemeUtils;
import de.evrizo.im.util.ThreadWithStatusCode;
import de.evrizo.im.util.UIUtils;
import de.evrizo.im.util.avatars.AvatarManager;
import de.evrizo.im.util.managers.DialogManager;
import de.evrizo.im.util.managers.FlurryManager;
import de.evrizo.im.util.managers.HistoryManager;
import de.evrizo.im.util.managers.MessageManager;
import de.evrizo.im.util.managers.SettingsManager;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.Vector;

/**
 * The activity is its adapter's callback: ChatMessageAdapter reports each rendered message through
 * getViewCalledFor, and that drives paging. Fields written on loader threads (messages,
 * messagesFromDB, dateFrom) are read later in runnables posted to IMplusApp.mHandler.
 */
public class HistoryActivity extends IMplusActivity implements ChatMessageAdapterListener {

    /**
     * The message whose rendering triggers the next page load: the topmost real message after each
     * load, or null while a page is being fetched. It is read and written under the activity's
     * monitor.
     */
    private Message lastAddedMessage;
    private DialogContent dialog;
    /**
     * Holds the most recently shown wait dialog; showWaitDialog replaces it, and the loaders and
     * the failure callback dismiss it.
     */
    private SafeProgressDialog progressDialog;
    private Button loadHistoryButtonView;
    /**
     * The latest page returned by getMessagesFromDB for paging; HistoryAdapterDBLoader prepends it
     * to messages and the adapter.
     */
    private LinkedList<Message> messagesFromDB;
    /**
     * All messages loaded so far. Its size is compared with countRecordsInDB to decide whether the
     * loading placeholder is shown and whether paging continues.
     */
    private LinkedList<Message> messages;
    /**
     * Total message count for the contact and dialog from MessageManager. It bounds paging and
     * gates the e-mail and SD-card export menu actions (both need a count above zero).
     */
    private int countRecordsInDB;
    private ChatMessageAdapter mlAdapter;
    /**
     * The last toast returned by Informer.showNormalToast, passed back in on the next call.
     */
    private Toast shownToast;

    /**
     * Receives the outcome of HistoryDownloader.loadDialogHistory started in loadHistory. Both
     * callbacks post their work to IMplusApp.mHandler, the same handler the loaders use to touch
     * views.
     */
    private HistoryDownloadListener historyListener = new HistoryDownloadListener() {
        @Override
        public void historyLoadSuccessful(char trID, final String login, final String dialogID) {
            Logger.d("Dialog history " + dialogID + " transport" + trID + " for " + login + " was loaded");
            IMplusApp.mHandler.post(new Runnable() {

                public void run() {
                    // After a download, paging has to restart from the newest messages. Resetting
                    // the cursor, clearing the adapter and recounting rows lets startHistoryLoader
                    // rebuild the list with the new rows included.
                    dateFrom = Long.MAX_VALUE;//History should be updated!!!
                    if (mlAdapter != null) mlAdapter.clear();
                    countRecordsInDB = MessageManager.getInstance().countMessagesInDB(cle, dialog);
                    startHistoryLoader();
                }
            });
        }

        @Override
        public void historyLoadFailed(char trID, String login, String dialogID) {
            Logger.d("Dialog history " + dialogID + " transport" + trID + " for " + login + " failed to load");
            IMplusApp.mHandler.post(new Runnable() {
                public void run() {
                    try {
                        // Any failure while closing the wait dialog is swallowed, so a dialog that
                        // is already gone does not stop the toast below.
                        progressDialog.cancel();
                        progressDialog.dismiss();
                    } catch (Throwable e) {
                    }
                    shownToast = Informer.showNormalToast(HistoryActivity.this, shownToast,
                            getString(R.string.history_load_failed), Toast.LENGTH_SHORT, Gravity.BOTTOM, 0, 0);
                }
            });
        }
    };
    /**
     * Starts true, so the empty-history note shows and the first three options-menu items stay
     * hidden until a load proves otherwise.
     */
    private boolean historyIsEmpty = true;
    private ContactListElement cle = null;

    private ListView chatView = null;
    private TextView emptyView = null;
    /**
     * Paging cursor passed to getMessagesFromDB. It starts at Long.MAX_VALUE and is reset to that
     * after a server download. After each non-empty page it moves to the date of that page's last
     * message.
     */
    private long dateFrom = Long.MAX_VALUE;

    /**
     * Placeholder row ("loading message history") shown at adapter position 0 while older rows
     * remain. It is removed and re-inserted by identity.
     */
    private Message msgHistoryLoading = null;

    // ==== UI Thread responisble for the history view adapters loading ====
    private final class HistoryAdapterUIThreadLoader implements Runnable {

        /**
         * Moves messages into the empty adapter. It iterates from the last index down, so the
         * list's last element becomes row 0 (the top) and element 0 ends up at the bottom.
         */
        @Override
        public void run() {
            if (messages != null && mlAdapter != null) {
                for (int i = messages.size() - 1; i >= 0; --i) {
                    Message msg = messages.get(i);

                    // we add messages from top to bottom
                    // from newest to oldest
                    mlAdapter.add(msg);
                }

                // show "load earlier messages" button
                if (messages.size() > 0 && messages.size() < countRecordsInDB) mlAdapter.insert(msgHistoryLoading, 0);

                // A load that returned no rows keeps the empty layout. Otherwise
                // actualizeLayersVisibility switches to the chat layout.
                historyIsEmpty = messages.isEmpty();
                mlAdapter.notifyDataSetChanged();
                actualizeLayersVisibility();
            }

            try {
                progressDialog.cancel();
                progressDialog.dismiss();
            } catch (Throwable t) {
            }

            // Locks on the activity, as getViewCalledFor does, so setting lastAddedMessage here
            // cannot interleave with the reset to null there. lastAddedMessage is the topmost real
            // message, directly under the placeholder when one is present.
            synchronized (HistoryActivity.this) {
                if (messages != null && !messages.isEmpty()) {
                    // scroll to the bottom of the adapter
                    int id = mlAdapter.getCount() - 1;
                    // setSelection on the last adapter index scrolls to the bottom. The topmost
                    // message is therefore not rendered at once, and scrolling up to it triggers
                    // the next page.
                    chatView.setSelection(id);
                    chatView.requestFocus(id);

                    lastAddedMessage = messages.getLast();
                }
            }

            // Not so sure if this is good idea
            // Maybe better call from the onResume
            invalidateOptionsMenuAPI11();
        }
    }

    // ==== UI Thread responisble for the history view adapters loading ====
    private final class HistoryAdapterDBLoader implements Runnable {

        /**
         * Prepends one older page. Example: countRecordsInDB 50 and 20 messages shown. A 20-row
         * page gives 40, which is still below 50, so the placeholder returns. A 10-row page gives
         * 50, so no placeholder is added and getViewCalledFor stops paging.
         */
        @Override
        public void run() {
            // Hides the empty-history note if it was still flagged, since rows are about to be
            // added.
            if (historyIsEmpty) {
                findViewById(de.evrizo.implusfull.R.id.empty_history_notyf).setVisibility(View.GONE);
                historyIsEmpty = false;
            }

            if (messagesFromDB != null && !messagesFromDB.isEmpty() && mlAdapter != null && messages != null) {
                // The placeholder is taken out first, so the new rows go above the old content and
                // the placeholder can be put back at the very top.
                mlAdapter.remove(msgHistoryLoading);

                for (int i = 0; i < messagesFromDB.size(); i++) {
                    Message msg = messagesFromDB.get(i);

                    // we add message as first
                    messages.addFirst(msg);
                    // Each row is inserted at position 0, so the page's last element ends up
                    // topmost; messages.get(0) then refers to that same row.
                    mlAdapter.insert(msg, 0);
                }

                // Adds a date header above the new top row, dated by that row, unless the top item
                // is already a date-only message.
                if (messages.size() > 0 && !mlAdapter.getItem(0).isDateOnlyMessage()) mlAdapter.insertDateSeparator(messages.get(0).getDate(), 0);

                // show "load earlier messages" button
                if (messages.size() > 0 && messages.size() < countRecordsInDB) mlAdapter.insert(msgHistoryLoading, 0);

                mlAdapter.notifyDataSetChanged();

                // Selecting the index equal to the page size keeps the view near the row that was
                // on top before the insert, instead of jumping to the new top.
                chatView.setSelection(messagesFromDB.size());

                // The new lastAddedMessage is the topmost message of this page, set in a later
                // handler pass after the list has been updated.
                IMplusApp.mHandler.post(new Runnable() {

                    public void run() {
                        synchronized (HistoryActivity.this) {
                            if (messages != null && !messages.isEmpty()) {
                                lastAddedMessage = messagesFromDB.getLast();
                            }
                        }

                        // Not so sure if this is good idea
                        // Maybe better call from the onResume
                        invalidateOptionsMenuAPI11();
                    }
                });
            }
        }
    }

    /**
     * invalidateOptionsMenu exists only from API 11. It is called after each load, so the menu
     * items follow whether history is empty.
     */
    @TargetApi(11)
    private void invalidateOptionsMenuAPI11() {
        // Asks the framework to rebuild the options menu, which runs onPrepareOptionsMenu again
        // with the current historyIsEmpty.
        invalidateOptionsMenu();
    }

    /**
     * Checks the DIALOG_ID extra first and the cleKey extra second. Both paths must yield a
     * contact and a dialog; otherwise a toast is shown and the activity finishes before any layout
     * is set.
     */
    @Override
    public void onCreate(Bundle icicle) {
        super.onCreate(icicle);

        ThemeUtils.onActivityCreateSetTheme(this);

        Bundle extras = null;
        if(getIntent() != null) {
            extras = getIntent().getExtras();
        }

        cle = null;
        String name = "";

        if (extras != null) {
            if (extras.containsKey("DIALOG_ID")) {
                dialog = DialogManager.getDialogByKey(extras.getString("DIALOG_ID"));

                if (dialog != null) {
                    // The dialog's owner key is looked up in the contact list only if present,
                    // leaving cle null otherwise.
                    String ownerKey = dialog.getCleOwnerDialog();
                    if (ownerKey != null && IMplusApp.getContactList().containsKey(ownerKey)) {
                        cle = IMplusApp.getContactList().get(ownerKey);
                    }
                }

                if (cle != null) {
                    // A conference is titled by its topic; a one-to-one dialog is titled by the
                    // contact's name.
                    if (dialog.isConference()) {
                        name = dialog.getTopic();
                    } else {
                        name = cle.getName();
                    }
                }
            } else if (extras.containsKey("cleKey")) {
                cle = IMplusApp.getContactList().getElement(extras.getString("cleKey"));

                if (cle != null) {
                    name = cle.getName();
                    // For the cleKey path, the dialog is obtained from DialogManager with a null
                    // second argument.
                    dialog = DialogManager.getDialog(cle.getKey(), null);
                }
            }
        }

        // The return is needed: every later step uses cle, dialog and the layout views.
        if (cle == null || dialog == null) {
            Informer.buildToast(getString(R.string.history), getString(R.string.history_is_empty),
                    Toast.LENGTH_LONG).show();
            finish();
            return;
        }

        setContentView(de.evrizo.implusfull.R.layout.history);
        Toolbar toolbar = (Toolbar) findViewById(de.evrizo.implusfull.R.id.toolbar);

        setSupportActionBar(toolbar);
        setTitle(getString(R.string._message_history) + " " + name);

        //we don't need search for now
        findViewById(de.evrizo.implusfull.R.id.search_box).setVisibility(View.GONE);

        // create the message for loading sign in the chat
        msgHistoryLoading = new Message("msgId", (byte) 2, "cleKey", "lgn", '?', "name", getString(R.string.loading_message_history), Long.MAX_VALUE, true, true);
        // The wait dialog stays up until HistoryAdapterUIThreadLoader dismisses it after the first
        // load.
        showWaitDialog();

        // setup the chat view and
        // create the adapter
        mlAdapter = new ChatMessageAdapter(HistoryActivity.this, 0, new ArrayList<Message>());
        mlAdapter.updateCle(cle);
        mlAdapter.setCallback(this);

        chatView = (ListView) findViewById(de.evrizo.implusfull.R.id.chat_view);
        chatView.setAdapter(mlAdapter);
        emptyView = (TextView) findViewById(de.evrizo.implusfull.R.id.empty_history_notyf);
        loadHistoryButtonView = (Button) findViewById(de.evrizo.implusfull.R.id.load_history);

        // The download button is shown only when the history service is enabled and the dialog's
        // account is connected.
        if (!SettingsManager.isHistoryServiceDisabled()) {
            if (getLoadAndSearchVisibility()) {
                loadHistoryButtonView.setVisibility(View.VISIBLE);
            } else {
                loadHistoryButtonView.setVisibility(View.GONE);
            }
        } else {
            loadHistoryButtonView.setVisibility(View.GONE);
        }

        loadHistoryButtonView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The button opens its own context menu (period choices), registered below.
                loadHistoryButtonView.showContextMenu();
            }
        });

        actualizeLayersVisibility();

        // The count must be known before loading, because the loaders compare messages.size()
        // against it.
        countRecordsInDB = MessageManager.getInstance().countMessagesInDB(cle, dialog);

        Logger.d("Creating HistoryActivity, msgCntInDB: " + countRecordsInDB + ", cle: " + cle + ", dialog: " + dialog);

        // messages is cleared here, so the branch below always takes the startHistoryLoader path.
        messages = null;

        if (messages == null || messages.isEmpty()) {
            startHistoryLoader();
        } else {
            if (mlAdapter != null) {
                IMplusApp.mHandler.post(new HistoryAdapterUIThreadLoader());
            }
        }
        registerForContextMenu(chatView);
        registerForContextMenu(loadHistoryButtonView);
    }

    /**
     * Returns true only when the descriptor for the dialog's transport and login reports
     * connected. A null descriptor or any other exception yields false.
     */
    private boolean getLoadAndSearchVisibility() {
        boolean result = false;

        try {
            result = IMplusApp.getTransport().getDescriptor(dialog.getTransport(),
                    dialog.getLogin()).isConnected();

        } catch (Exception e) {
        }
        return result;
    }

    /**
     * Creates a fresh cancelable progress dialog each call and stores it in progressDialog for
     * later dismissal.
     */
    private void showWaitDialog() {
        progressDialog = new SafeProgressDialog(HistoryActivity.this);
        progressDialog.setMessage(getString(R.string.loading_message_history));
        progressDialog.setIndeterminate(true);
        progressDialog.setCancelable(true);
        progressDialog.show();
    }

    /**
     * Fills messages on a background thread, then posts HistoryAdapterUIThreadLoader. Nothing is
     * posted when the result is null or the adapter is already gone (onDestroy nulls it).
     */
    private void startHistoryLoader() {
        Thread t = new Thread("history-loader") {

            @Override
            public void run() {
                //fill chat with last active dialog messages or with message from database

                if (!SettingsManager.isSaveHistoryEnabled()) {
                    // With history saving off, the rows come from the in-memory dialog instead of
                    // the database. add(0, …) reverses the vector, so the UI loader's reverse pass
                    // restores the vector order in the adapter.
                    messages = new LinkedList<Message>();
                    Vector<Message> dialogMessages = null;

                    if (cle != null) {
                        // The dialog is looked up by the contact key plus the dialog key when a
                        // contact is known, otherwise by the dialog key alone.
                        DialogContent dialogWithMessages = DialogManager.getDialog(cle.getKey(), dialog.getDialogKey());
                        if (dialogWithMessages != null) {
                            dialogMessages = dialogWithMessages.getMessages();
                        }
                    } else {
                        DialogContent dialogWithMessages = DialogManager.getDialogByKey(dialog.getDialogKey());

                        if (dialogWithMessages != null) {
                            dialogMessages = dialogWithMessages.getMessages();
                        }
                    }
                    if (dialogMessages != null) {
                       for (int i = 0; i < dialogMessages.size(); i++) {
                        messages.add(0, dialogMessages.get(i));
                       }
                    }
                } else {
                    // With history saving on, one page is read from the database, starting at the
                    // current dateFrom cursor.
                    messages = MessageManager.getInstance().getMessagesFromDB(cle, dialog, dateFrom);
                }

                if (messages == null || messages.isEmpty()) {
                    Logger.d("getMessagesFromDB() returns empty list for cle: " + cle + ", dlg: " + dialog + ", dateFrom: " + dateFrom);
                } else {
                    // The last element's date becomes the cursor for the next page request in
                    // getViewCalledFor.
                    dateFrom = messages.getLast().getDate();

                    Logger.d("getMessagesFromDB() returns not empty list, cnt: " + messages.size());
                }

                if (messages != null && mlAdapter != null) {
                    IMplusApp.mHandler.post(new HistoryAdapterUIThreadLoader());
                }
            }
        };
        t.start();
    }

    /**
     * Switches between the empty-history layout and the chat layout based on historyIsEmpty;
     * dates_layout is hidden in both cases. When the history service is disabled, the download
     * button keeps the visibility set in onCreate.
     */
    public void actualizeLayersVisibility() {
        if (historyIsEmpty) {
            emptyView.setVisibility(View.VISIBLE);
            if (!SettingsManager.isHistoryServiceDisabled()) {
                if (getLoadAndSearchVisibility()) {
                    loadHistoryButtonView.setVisibility(View.VISIBLE);
                } else {
                    loadHistoryButtonView.setVisibility(View.GONE);
                }
            }
            findViewById(de.evrizo.implusfull.R.id.chat_layout).setVisibility(View.GONE);
            findViewById(de.evrizo.implusfull.R.id.dates_layout).setVisibility(View.GONE);
            findViewById(de.evrizo.implusfull.R.id.messages_layout).setVisibility(View.GONE);
        } else {
            emptyView.setVisibility(View.GONE);
            if (!SettingsManager.isHistoryServiceDisabled()) {
                loadHistoryButtonView.setVisibility(View.GONE);
            }
            findViewById(de.evrizo.implusfull.R.id.chat_layout).setVisibility(View.VISIBLE);
            findViewById(de.evrizo.implusfull.R.id.dates_layout).setVisibility(View.GONE);
            findViewById(de.evrizo.implusfull.R.id.messages_layout).setVisibility(View.VISIBLE);
        }
    }

    /**
     * Nulls messages and mlAdapter. Loader threads and posted runnables check these for null, so a
     * load that ends after destruction skips filling the adapter.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        messages = null;
        if (mlAdapter != null) {
            mlAdapter.updateCle(null);
            mlAdapter = null;
        }
    }

    /**
     * Context menu creation
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        // Long-presses on the chat list get copy actions (ids 10, 13, 12); the download button
        // gets the six period choices (ids 0–5) handled in onContextItemSelected.
        if (v == chatView) {

            AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
            Message message = null;

            // The position is range-checked against the adapter, so a press outside the rows adds
            // no items.
            if (mlAdapter != null && info.position >= 0 && info.position < mlAdapter.getCount()) {
                message = mlAdapter.getItem(info.position);
            }

            if (message != null) {
                menu.add(0, 10, 0, R.string.copy_message);
                menu.add(0, 13, 0, R.string.copy_as_quote);
                menu.add(0, 12, 0, R.string.copy_all_chat);

                if (IMplusApp.getContactList() != null && message.getKey() != null) {
                    ContactListElement msgCle = IMplusApp.getContactList().get(message.getKey());

                    if (msgCle != null) {
                        // A message of type 0 gets the contact's avatar and the message name as
                        // header. Other types get the transport's avatar, plus its name when the
                        // descriptor exists.
                        if (message.getType() == 0) {
                            menu.setHeaderIcon(AvatarManager.getAvatarForContact(msgCle));
                            menu.setHeaderTitle(message.getName());
                        } else {
                            TransportDescriptor tr_desc = IMplusApp.getTransport().getDescriptor(msgCle.getTransport(), msgCle.getLgn());
                            menu.setHeaderIcon(AvatarManager.getAvatarForTransport(tr_desc));

                            if (tr_desc != null) {
                                menu.setHeaderTitle(tr_desc.getTransportDescriptorName());
                            }
                        }
                    }
                }
            }
        } else {
            menu.setHeaderTitle("Load history for");
            menu.add(0, 0, 0, R.string.load_history_today);
            menu.add(0, 1, 0, R.string.load_history_yesterday);
            menu.add(0, 2, 0, R.string.load_history_week);
            menu.add(0, 3, 0, R.string.load_history_month);
            menu.add(0, 4, 0, R.string.load_history_3months);
            menu.add(0, 5, 0, R.string.load_history_all);
        }
    }

    /**
     * Context menu items actions
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Period items (ids below 10) come from the button menu, whose menu info may be null. Copy
        // items need info.position, so they are handled only when info is present.
        boolean handled = false;

        if (mlAdapter != null) {
            AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();

            if (info != null || item.getItemId() < 10) {
                switch (item.getItemId()) {
                    case 0:
                        // Ids 0 to 5 are passed on unchanged as the period argument of
                        // loadHistory.
                        loadHistory(0);
                        break;
                    case 1:
                        loadHistory(1);
                        break;
                    case 2:
                        loadHistory(2);
                        break;
                    case 3:
                        loadHistory(3);
                        break;
                    case 4:
                        loadHistory(4);
                        break;
                    case 5:
                        loadHistory(5);
                        break;
                    case 10:
                        UIUtils.copyMessageFromChatToClipboard(info.position, mlAdapter, this);
                        break;
                    case 11:
                        UIUtils.copyBlockFromChatToClipboard(info.position, mlAdapter, this);
                        break;
                    case 12:
                        UIUtils.copyAllChatToClipboard(mlAdapter, this);
                        break;
                    case 13:
                        String quoteText = UIUtils.quoteMessageFromChat(info.position, mlAdapter);
                        UIUtils.copyToClipboard(quoteText, this);
                        break;
                }
                // Every id in this switch, even one with no matching case, is reported as handled
                // once the guard passes.
                handled = true;
            }
        }
        return handled;
    }

    /**
     * Requests a server download of the dialog history for the chosen period. Without an account
     * descriptor nothing happens. If the account does not save history, only an offer to enable it
     * is shown and nothing is loaded. Otherwise the load starts at once or after a one-time
     * conditions dialog.
     */
    private void loadHistory(final int period) {
        final TransportDescriptor tr_desc = IMplusApp.getTransport().getDescriptor(dialog.getTransport(), dialog.getLogin());
        if (tr_desc == null) {
            Logger.d("Strange situation. Opened history for account which is not exist.");
            return;
        }

        if (!tr_desc.getBool("savehistory")) {
            // history disabled dialog
            new SafeAlertDialog.Builder(HistoryActivity.this, "Save history dialog")
                    .setMessage(IMplusApp.getInstance().getResources().getString(R.string.history_disabled_dialog_text))
                    .setPositiveButton(R.string.enable_history, new DialogInterface.OnClickListener() {

                        public void onClick(DialogInterface d, int whichButton) {
                            // Enabling history only changes the account setting; the user has to
                            // choose a period again to download.
                            IMplusApp.getTransport().enableHistoryForAccount(tr_desc.getTrID(), tr_desc.getLogin());
                            UIUtils.safeDialogCancel(d);
                        }
                    }).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {

                public void onClick(DialogInterface d, int whichButton) {
                    UIUtils.safeDialogCancel(d);
                }
            }).show();
        } else {
            if (!SettingsManager.getBooleanProperty("history_load_conditions_accepted")) {
                // history load conditions dialog
                new SafeAlertDialog.Builder(HistoryActivity.this, "Save history dialog").setMessage(IMplusApp.getInstance().getResources().getString(R.string.load_history_dialog_text)).setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {

                    public void onClick(DialogInterface d, int whichButton) {
                        UIUtils.safeDialogCancel(d);
                        // Each path that starts a download shows the wait dialog first.
                        // historyListener dismisses it on failure; on success the reload's UI
                        // loader dismisses it.
                        showWaitDialog();
                        HistoryDownloader.loadDialogHistory(dialog, period, historyListener);
                    }
                }).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {

                    public void onClick(DialogInterface d, int whichButton) {
                        UIUtils.safeDialogCancel(d);
                    }
                }).setNeutralButton(R.string.dont_show_again, new DialogInterface.OnClickListener() {

                    public void onClick(DialogInterface d, int whichButton) {
                        // The flag is stored before loading, so later calls skip this dialog and
                        // take the direct branch.
                        SettingsManager.setBooleanProperty("history_load_conditions_accepted", true);
                        UIUtils.safeDialogCancel(d);
                        showWaitDialog();
                        HistoryDownloader.loadDialogHistory(dialog, period, historyListener);
                    }
                }).show();
            } else {
                showWaitDialog();
                HistoryDownloader.loadDialogHistory(dialog, period, historyListener);
            }
        }
    }

    /*
     * Menu events processing
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Items are added with ids 1, 2, 0 in that order. Their positions 0–2 (e-mail export, SD
        // export, clear) are what setOptionsMenuVisibility addresses. The download and search
        // items are added only when the history service is enabled and the account is connected.
        super.onCreateOptionsMenu(menu);

        menu.add(0, 1, 0, R.string._send_history_by_email).setIcon(de.evrizo.implusfull.R.drawable.export_history_btn);
        menu.add(0, 2, 0, R.string.export_to_SD_menu).setIcon(de.evrizo.implusfull.R.drawable.export_history_btn);
        menu.add(0, 0, 0, R.string.clear_history).setIcon(de.evrizo.implusfull.R.drawable.clear_history_btn);

        if (!SettingsManager.isHistoryServiceDisabled() && getLoadAndSearchVisibility()) {
            menu.add(0, 3, 0, R.string.load_history_menu).setIcon(de.evrizo.implusfull.R.drawable.history_load_btn);
            menu.add(0, 4, 0, R.string.search_in_history).setIcon(de.evrizo.implusfull.R.drawable.search_btn);
        }

        return true;
    }

    // because options menu is present always this will work fine
    // to get other menu invalidations call invalidateOptionsMenu()
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // The three always-present items are shown only when some history is loaded.
        // invalidateOptionsMenuAPI11 after each load re-runs this.
        if (historyIsEmpty) {
            setOptionsMenuVisibility(menu, false);
        }

        if (!historyIsEmpty) {
            setOptionsMenuVisibility(menu, true);
        }
        return true;
    }

    private void setOptionsMenuVisibility(Menu menu, boolean visibility) {
        setMenuitemVisibility(menu, 0, visibility);
        setMenuitemVisibility(menu, 1, visibility);
        setMenuitemVisibility(menu, 2, visibility);
    }

    /**
     * Looks the item up by position, not by id; positions 0–2 are the first three items added in
     * onCreateOptionsMenu.
     */
    private void setMenuitemVisibility(Menu menu, int index, boolean visibility) {
        MenuItem item = menu.getItem(index);
        if (item != null) {
            item.setVisible(visibility);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case 0:
                FlurryManager.logAction("clear-history", "HistoryActivity");
                new SafeAlertDialog.Builder(HistoryActivity.this, "Clear history")
                        .setMessage(R.string._shure_clear_history)
                        .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {

                            // The click parameter is also named dialog, so the activity's
                            // DialogContent is reached through HistoryActivity.this. Both the
                            // stored rows and the in-memory dialog messages are cleared before the
                            // activity closes.
                            public void onClick(DialogInterface dialog, int whichButton) {
                                DialogContent dlg = HistoryActivity.this.dialog;
                                if (dlg != null) {
                                    MessageManager.getInstance().clearMessagesASync(cle, dlg);
                                    dlg.getMessages().clear(); 
                                }
                                finish();
                            }
                        })
                        .setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {

                            public void onClick(DialogInterface dialog, int whichButton) {
                            }
                        }).show();
                // This case returns true; the others fall through to return false after acting.
                return true;
            case 1:
                FlurryManager.logAction("export-history", "HistoryActivity");
                if (countRecordsInDB > 0) {
                    try {
                        Intent mSendIntent = new Intent(android.content.Intent.ACTION_SEND);
                        mSendIntent.setType("text/plain");
                        // The whole database history of this contact and dialog is exported as one
                        // plain-text extra and offered through a chooser.
                        mSendIntent.putExtra(android.content.Intent.EXTRA_TEXT, MessageManager.getInstance().exportAllMessagesFromDB(cle, dialog));
                        startActivity(Intent.createChooser(mSendIntent, getString(R.string.export_history_intent_chooser_title)));
                    } catch (ActivityNotFoundException e) {
                        IMplusApp.getInstance().displayInfoAlert(getString(R.string.cant_start_activity), null);
                        Logger.d("Activity not found: can't send history");
                    }
                }
                break;
            case 2:
                if (countRecordsInDB > 0) {
                    final HistoryManager historyManager = new HistoryManager();
                    // exportHistoryToSD returns the worker thread, or null when the export could
                    // not start; in that case only the failure toast is shown.
                    final ThreadWithStatusCode thread =  historyManager.exportHistoryToSD(cle, dialog, true);
                    if (thread != null) {
                        // The wait and the result run off the UI thread; the alert and the toasts post to it.
                        new Thread("export-history-result") {
                            public void run() {
                                try {
                                    // join waits for the export thread to end. An interrupt is ignored
                                    // and the status code is read anyway.
                                    thread.join();
                                } catch (InterruptedException e) {
                                }

                                // Status 0 reports the saved path, 1 and 3 get their own messages,
                                // and any other code gets the generic failure toast.
                                switch (thread.getStatusCode()) {
                                case 0:
                                    historyManager.showAlert(IMplusApp.getInstance().getString(R.string.export_to_SD_stored, historyManager.getLastSavedPath()));
                                    break;
                                case 1:
                                    historyManager.showToast(IMplusApp.getInstance().getString(R.string.sd_card_unmounted_or_usb_connected));
                                    break;
                                case 3:
                                    historyManager.showToast(IMplusApp.getInstance().getString(R.string.history_dir_not_created, HistoryManager.HISTORY_DIR_PATH));
                                    break;
                                default:
                                    historyManager.showToast(IMplusApp.getInstance().getString(R.string.unable_to_save_history_sd));
                                    break;
                                }
                            }
                        }.start();
                    } else {
                        historyManager.showToast(IMplusApp.getInstance().getString(R.string.unable_to_save_history_sd));
                    }
                }
                break;
            case 3:
                // Opens the same period menu as the download button.
                loadHistoryButtonView.showContextMenu();
                break;
            case 4:
                Intent intent = new Intent(HistoryActivity.this, SearchInHistoryActivity.class);
                // Passes the dialog key under DIALOG_ID, the same extra this activity reads in
                // onCreate.
                intent.putExtra("DIALOG_ID", dialog.getDialogKey());
                startActivity(intent);
                break;
            case android.R.id.home:
                finish();
                break;
            default:
                return super.onOptionsItemSelected(item);

        }

        return false;
    }

    /**
     * Starts the next page only when the rendered message is the current lastAddedMessage and
     * fewer rows are loaded than the database holds. Setting lastAddedMessage to null under the
     * lock means repeated renders of that row start no second load until HistoryAdapterDBLoader
     * sets a new one.
     */
    @Override
    public void getViewCalledFor(Message m) {
        // this will load part of the history on "last" message
        // toggle the flag so we don't prompt more then once
        if (m != null
                && messages != null
                && !messages.isEmpty()
                && m == lastAddedMessage
                && messages.size() < countRecordsInDB ) {
            synchronized (this) {
                // next messages loaded
                lastAddedMessage = null;
            }

            // this will load the next part of the history
            Thread t = new Thread("history-loader-next-part") {

                @Override
                public void run() {
                    // The page starts at the cursor left by the previous load. Only a non-empty
                    // page moves dateFrom on.
                    messagesFromDB = MessageManager.getInstance().getMessagesFromDB(cle, dialog, dateFrom);
                    if (messagesFromDB != null && !messagesFromDB.isEmpty()) {
                        dateFrom = messagesFromDB.getLast().getDate();
                    }

                    // HistoryAdapterDBLoader is posted even for an empty page, because it checks
                    // for emptiness itself and then changes nothing.
                    if (mlAdapter != null) {
                        IMplusApp.mHandler.post(new HistoryAdapterDBLoader());
                    }
                }
            };
            t.start();
        }
    }
}
