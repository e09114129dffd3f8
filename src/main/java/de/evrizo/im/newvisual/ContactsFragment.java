/*
 * Shows the contact list in a list view backed by a ContactsAdapter over the app-wide contact list
 * data. It keeps that list current by posting adapter refreshes to IMplusApp.mHandler from
 * network, chat-state and preference callbacks. onActivityCreated wires the views, listeners and
 * own-status panel, onStart builds a fresh adapter and onStop drops it, so the adapter field is
 * null between those calls and every callback checks it. The scroll position is saved into static
 * fields in onPause and restored in onResume. Static helpers for removing, renaming, blocking and
 * opening a chat take an Activity so other screens can call them, and they reach the live fragment
 * through the static instance set by the constructor.
 */
package de.evrizo.im.newvisual;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.view.ContextMenu;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import de.evrizo.R;
import de.evrizo.im.base.ExitApplicationProcessor;
import de.evrizo.im.base.IMplusApp;
import de.evrizo.im.model.ContactListAdapterData;
import de.evrizo.im.model.ContactListElement;
import de.evrizo.im.model.Message;
import de.evrizo.im.model.listeners.ChatsStateListener;
import de.evrizo.im.model.listeners.PreferencesListener;
import de.evrizo.im.net.NetListener;
import de.evrizo.im.net.TransportDescriptor;
import de.evrizo.im.net.TransportManager;
import de.evrizo.im.newvisual.components.SafeAlertDialog;
import de.evrizo.im.newvisual.components.SafeDialog;
import de.evrizo.im.newvisual.model.ContactRow;
import de.evrizo.im.newvisual.model.DialogContent;
import de.evrizo.im.util.Informer;
import de.evrizo.im.util.Logger;
import de.evrizo.im.util.ThemeUtils;
import de.evrizo.im.util.UIUtils;
import de.evrizo.im.util.managers.ContactListManager;
import de.evrizo.im.util.managers.DialogManager;
import de.evrizo.im.util.managers.FlurryManager;
import de.evrizo.im.util.managers.MessageManager;
import de.evrizo.im.util.managers.RateDialogManager;
import de.evrizo.im.util.managers.ResourceManager;
import de.evrizo.im.util.managers.SettingsManager;
import de.evrizo.im.visual.adapters.ContactsAdapter;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.Vector;

import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.lang.StringUtils;

/**
 * OnGestureListener is implemented so that MainActivity can be handed a GestureDetector built over
 * this fragment; every gesture callback returns false or does nothing. OnItemClickListener handles
 * taps on both contact rows and group header rows of the same list.
 */
public class ContactsFragment extends BaseListFragment implements GestureDetector.OnGestureListener, AdapterView.OnItemClickListener {

/****FIELDS SECTION****/

    private ContactsAdapter adapter;
    /**
     * The most recently constructed fragment, assigned only in the constructor.
     * showRemoveContactDialog and notifyInvalidateDataForContactsAdapter use it to refresh the
     * visible list without a fragment reference, and they check its adapter because that is null
     * while the fragment is stopped.
     */
    private static ContactsFragment instance = null;

    // variable used for preserving actual listView state before window->pause and setting it after window->resume
    private static int listFirstVisiblePosition;
    /**
     * Holds expListView.getTop() from onPause and is passed back as the y offset to
     * setSelectionFromTop in initListView(true). Both saved values are reset to 0 when there was
     * no list view to read.
     */
    private static int listGetTop;
    /**
     * Static: registerListeners replaces the previous fragment's listener with this fragment's.
     */
    private static PreferencesListener prefListener;
    /**
     * Static and filled only when still null, from the activity current at that time, then reused
     * by later fragments to inflate the empty-list layout.
     */
    private static LayoutInflater inflater;
    private ImageButton offlineContactsButton;
    private LinearLayout statusDialogWrapper;
    public static int DIALOG_CODE = 1;
    public static int OPENED_DIALOG_ID = 2;
    /**
     * Passed into Informer.showNormalToast on each offline button click and replaced with its
     * return value, so each click hands the previous toast back to the helper.
     */
    private Toast shownToast;
    private ViewGroup offlineButtonWrapper;
    private TextView userPsm;
    private TextView userLocation;
    /**
     * Created only in the phone layout when MainActivity has an instance; stays null in the tablet
     * layout.
     */
    private GestureDetector gestureDetector;
    /**
     * Set from getListView() in onActivityCreated; initListView and onItemClick use it without a
     * null check, so they rely on that step having run first.
     */
    private ListView expListView;

/****END OF FIELDS SECTION****/

    private final NetListener netListener = new NetListener() {

        // Every network callback that touches views posts its work to IMplusApp.mHandler rather
        // than running it on the calling thread.
        @Override
        public void avatarUpdated(final ContactListElement cle, final String pictureUrl) {
            // Any avatar change redraws the whole list; the element and picture URL arguments are
            // not used.
            IMplusApp.mHandler.post(new Runnable() {
                @Override
                public void run() {
                    notifyDataSetChanged();
                }
            });

        }

        @Override
        public void globalStatusChanged(byte newStatus, String psm) {
            IMplusApp.mHandler.post(new Runnable() {
                @Override
                public void run() {
                    // userPsm is null when the host activity layout has no own-status view, and
                    // then the map position is not refreshed either.
                    if (userPsm != null) {
                        userPsm.setText(ContactsFragment.composeStatusPsmString());
                        userPsm.setCompoundDrawablesWithIntrinsicBounds(ResourceManager.getImageByGlobalStatus(IMplusApp.getTransport().getGlobalStatus()), null, null, null);
                        updateUserPositionOnMap();
                    }
                }
            });

        }

        @Override
        public void contactListElementEndReceived(TransportDescriptor t) {
            // The roster flag is set on the calling thread before the section update is scheduled,
            // not through the handler. The argument 100 is the same one every section refresh in
            // this class passes.
            t.setRosterReceived(true);
            if (adapter != null) {
                adapter.restartTaskUpdateSection(100);
            }
        }

        @Override
        public void endStatusListReceived(char trID, String login) {
            // Same section refresh as after the roster end, without touching any transport
            // descriptor.
            if (adapter != null) {
                adapter.restartTaskUpdateSection(100);
            }
        }

        @Override
        public void connectionSuccessful(char trID, String login, byte stat) {
            IMplusApp.mHandler.post(new Runnable() {
                public void run() {
                    // Errors from the panel or adapter update are logged and swallowed, so the
                    // rate dialog check below still runs after every successful connection.
                    try {
                        if (userPsm != null) {
                            userPsm.setText(ContactsFragment.composeStatusPsmString());
                            userPsm.setCompoundDrawablesWithIntrinsicBounds(ResourceManager.getImageByGlobalStatus(IMplusApp.getTransport().getGlobalStatus()), null, null, null);
                            updateUserPositionOnMap();
                        }
                        if (adapter != null) {
                            adapter.restartTaskUpdateSection(100);
                            adapter.notifyDataSetChanged();
                        }
                    } catch (Exception e) {
                        Logger.e("Error in connectionSuccessful() handler in CL", e);
                    }
                    // the rate dialog is checked after a connect
                    RateDialogManager.processRateDialog(getActivity());
                }
            });
        }

        @Override
        public void transportDisconnected(char trID, String login) {
            IMplusApp.mHandler.post(new Runnable() {
                @Override
                public void run() {
                    // Acts only once no transport is left connected; while another account stays
                    // online the panel keeps its current text. Inside this block
                    // hasConnectedTransports() was just false, so the offline string is chosen
                    // unless the state changes between the two calls.
                    if (userPsm != null && !IMplusApp.getTransport().hasConnectedTransports()) {
                        userPsm.setText(
                                IMplusApp.getTransport().hasConnectedTransports() ?
                                        ContactsFragment.composeStatusPsmString() :
                                        IMplusApp.getInstance().getString(R.string.st_offline));
                        // Status code 6 is the same one onActivityCreated pairs with the offline
                        // string when nothing is connected.
                        userPsm.setCompoundDrawablesWithIntrinsicBounds(ResourceManager.getImageByGlobalStatus(6), null, null, null);
                        updateUserPositionOnMap();
                    }
                    // Runs whether or not the panel was updated, so the adapter rebuilds its data
                    // after every disconnect of any transport.
                    ContactsFragment.this.onCLChanged();
                }
            });
        }

        @Override
        public void transportAvatarUpdated(char transport, String login) {
            IMplusApp.mHandler.post(new Runnable() {
                @Override
                public void run() {
                }
            });
        }

        @Override
        public void messageReceived(Message message, char tr, String login, String dialogID, boolean isPushMessage) {
            // A refresh is posted only for messages whose key resolves to an element of the
            // current contact list; a null message, a missing contact list or an unknown sender
            // leaves the view untouched.
            if (message != null && IMplusApp.getContactList() != null) {
                final ContactListElement sender = IMplusApp.getContactList().get(message.getKey());
                if (sender != null) {
                    // We don't have to calculate all count of unread messages each time
                    // We just need to found cle which is sender of this message
                    IMplusApp.mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            notifyDataSetChanged();
                        }
                    });

                }
            }
        }
    };

    //---------------------------------------
    private ChatsStateListener chatsStateListener = new ChatsStateListener() {

        @Override
        public void dialogOpened(DialogContent dialog) {
            // A null dialog is ignored; otherwise the whole list is redrawn so rows can reflect
            // the opened chat.
            if (dialog != null) {
                IMplusApp.mHandler.post(new Runnable() {
                    public void run() {
                        notifyDataSetChanged();
                    }
                });

            }


        }

        @Override
        public void dialogClosed(String dialogKey) {
        }

        @Override
        public void noOpenedDialogs() {
        }

        @Override
        public void noUnreadMessages() {
            // Posted like the other refreshes so the list redraws once no unread messages remain.
            IMplusApp.mHandler.post(new Runnable() {
                @Override
                public void run() {
                    notifyDataSetChanged();
                }
            });

        }
    };

    /**
     * Each construction overwrites the static instance, so the static helpers act on the newest
     * fragment. setHasOptionsMenu makes the host call onCreateOptionsMenu, which adds
     * contacts_menu.
     */
    public ContactsFragment() {
        instance = this;
        setHasOptionsMenu(true);
    }


    /**
     * Creates a new listener on every call and stores it in the shared static field, which is what
     * registerListeners removes before calling this again.
     */
    private void registerPreferencesListener() {

        prefListener = new PreferencesListener() {

            // Only these keys change how the list is built or ordered. For example, a change to
            // hideoffline matches and triggers a full rebuild, while any key outside this array is
            // ignored.
            private String[] keys = new String[]{
                    "compactmode",
                    "contacts_sorting_types_list",
                    "showofflinegroup",
                    "hideoffline"
            };

            @Override
            public void settingsChanged(String key) {
                if (ArrayUtils.contains(keys, key)) {
                    // The rebuild is posted to IMplusApp.mHandler instead of running inside the
                    // preference callback.
                    IMplusApp.mHandler.post(new Runnable() {
                        public void run() {
                            ContactsFragment.this.settingsChanged();
                        }
                    });
                }
            }
        };
        Preferences.addPreferencesListener(prefListener);
    }

    /**
     * Refreshes the offline button without restoring the scroll position, re-sorts the shared
     * adapter data, then replaces the ContactsAdapter with a new one over that data. The
     * comparator is updated before the new adapter is created. Unlike onStart, the adapter here is
     * built with the application instance instead of the activity.
     */
    private void settingsChanged() {
        initListView(false);
        IMplusApp.getContactList().getContactListAdapter().updateComparator();
        adapter = new ContactsAdapter(IMplusApp.getInstance(), IMplusApp.getContactList().getContactListAdapter());
        setListAdapter(adapter);
        adapter.initAdapterInUI();
    }

    /**
     * Asks the current adapter to rebuild its data; does nothing between onStop and onStart, when
     * adapter is null.
     */
    private void onCLChanged() {
        if (adapter != null) {
            adapter.initAdapter();
        }
    }

    /**
     * Called with true from onResume to restore the scroll position saved in onPause, and with
     * false from settingsChanged. Either way it re-tunes the dividers, reapplies the themed
     * wrapper background and picks the offline button icon from the two offline settings.
     */
    private void initListView(boolean isSetSelectionFromTop) {

        UIUtils.tuneListViewDividers(expListView);

        if (isSetSelectionFromTop) {
            // A failure while positioning is logged and ignored so the remaining button setup
            // still runs.
            try {
                expListView.setSelectionFromTop(listFirstVisiblePosition, listGetTop);
            } catch (Exception e) {
                Logger.e("ContactsListContactListFragment->initListView->setSelectionFromTop", e);
            }
        }

        if (offlineButtonWrapper != null) {
            offlineButtonWrapper.setBackgroundResource(
                    ThemeUtils.getOfflineContactsButton(de.evrizo.implusfull.R.drawable.ver4_contact_own_panel_selector_black, de.evrizo.implusfull.R.drawable.ver4_contact_own_panel_selector));
        }

        if (offlineContactsButton != null) {
            boolean showOfflineGroup = SettingsManager.isShowOfflineGroupEnable();
            boolean hideOfflineContacts = SettingsManager.isHideOfflineEnabled();

            // Three icons cover three of the four setting pairs: hide offline without a group uses
            // 01, show offline without a group uses 02, and an offline group with nothing hidden
            // uses 03. With both flags true no branch matches and the icon stays as it was.
            if (!showOfflineGroup && hideOfflineContacts) {
                offlineContactsButton.setImageResource(ThemeUtils.getOfflineContactsButton(de.evrizo.implusfull.R.drawable.offline_black_01, de.evrizo.implusfull.R.drawable.offline_white_01));
            } else if (!showOfflineGroup && !hideOfflineContacts) {
                offlineContactsButton.setImageResource(ThemeUtils.getOfflineContactsButton(de.evrizo.implusfull.R.drawable.offline_black_02, de.evrizo.implusfull.R.drawable.offline_white_02));
            } else if (showOfflineGroup && !hideOfflineContacts) {
                offlineContactsButton.setImageResource(ThemeUtils.getOfflineContactsButton(de.evrizo.implusfull.R.drawable.offline_black_03, de.evrizo.implusfull.R.drawable.offline_white_03));
            }
        }
    }

    /**
     * Called once from onActivityCreated. The network and chat-state listeners added here are
     * removed in onDestroy, so they stay attached while the fragment is stopped, which is why
     * their callbacks check adapter for null.
     */
    private void registerListeners() {

        Preferences.removePreferencesListener(prefListener);
        registerPreferencesListener();

        IMplusApp.getTransport().addNetListener(netListener);

        MessageManager.getInstance().addMsListener(chatsStateListener);
    }

    /**
     * Leaves the preference listener registered; it is only replaced the next time any fragment
     * runs registerListeners.
     */
    private void unregisterListeners() {
        IMplusApp.getTransport().removeNetListener(netListener);

        MessageManager.getInstance().removeMsListener(chatsStateListener);
    }


    /**
     * Only inflates the layout; all wiring waits for onActivityCreated, where views of the host
     * activity such as the own-status panel can be looked up.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(de.evrizo.implusfull.R.layout.ver4_contacts_activity, container, false);
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        expListView = getListView();

        // The inflater comes from ThemeUtils for the current activity and is kept for all later
        // fragments once set.
        if (inflater == null) {
            inflater = ThemeUtils.getInflater(getActivity());
        }

        // customempty is found inside the list's empty view; the separately inflated
        // contacts_empty layout is added into it at the end of this method.
        LinearLayout customEmpty = (LinearLayout) getListView().getEmptyView().findViewById(de.evrizo.implusfull.R.id.customempty);

        // Inflated without a parent; it is attached to customEmpty only after the listeners and
        // header views are set up.
        ViewGroup emptyLayout = (ViewGroup) inflater.inflate(de.evrizo.implusfull.R.layout.ver4_contacts_empty, null);
        // Listeners are registered before onStart creates the adapter, so callbacks arriving in
        // between find adapter null and skip their refresh.
        registerListeners();
        registerForContextMenu(expListView);
        expListView.setOnItemClickListener(this);
        // Drops each row's drawing cache when the row moves to the recycler's scrap heap, so
        // cached bitmaps are not held for recycled rows.
        expListView.setRecyclerListener(new AbsListView.RecyclerListener() {
            @Override
            public void onMovedToScrapHeap(View view) {
                if (view != null)
                    view.destroyDrawingCache();
            }
        });

        UIUtils.tuneListViewDividers(expListView);

        // In the tablet layout the own-status panel background depends on whether MainActivity
        // currently shows a chat.
        if (IMplusApp.isTabletUI()) {
            View statusPanel = getActivity().findViewById(de.evrizo.implusfull.R.id.account_own_wrapper);
            if (statusPanel != null) {
                statusPanel.setBackgroundResource(
                        ThemeUtils.getStatusPanelTabletSelector(MainActivity.isChatOpened()));
            }
        }

        // Both status views are looked up in the activity, not in the fragment's own view, and
        // stay null if the activity layout lacks them; every later use checks for null.
        userPsm = (TextView) getActivity().findViewById(de.evrizo.implusfull.R.id.account_own_status);
        userLocation = (TextView) getActivity().findViewById(de.evrizo.implusfull.R.id.account_own_position_on_map);
        // Sets the panel to the same text and icon that the connection and disconnection callbacks
        // would, depending on whether any transport is connected now.
        if (userPsm != null) {
            if (IMplusApp.getTransport().hasConnectedTransports()) {
                userPsm.setText(composeStatusPsmString());
                userPsm.setCompoundDrawablesWithIntrinsicBounds(ResourceManager.getImageByGlobalStatus(IMplusApp.getTransport().getGlobalStatus()), null, null, null);
            } else {
                userPsm.setText(IMplusApp.getInstance().getString(R.string.st_offline));
                userPsm.setCompoundDrawablesWithIntrinsicBounds(ResourceManager.getImageByGlobalStatus(6), null, null, null);
            }
        }

        updateUserPositionOnMap();


        // All three views belong to the activity layout and may be null, in which case the
        // matching click handling is simply not installed.
        offlineContactsButton = (ImageButton) getActivity().findViewById(de.evrizo.implusfull.R.id.offline_contacts_btn);
        offlineButtonWrapper = (LinearLayout) getActivity().findViewById(de.evrizo.implusfull.R.id.offline_button_wrapper);
        statusDialogWrapper = (LinearLayout) getActivity().findViewById(de.evrizo.implusfull.R.id.status_button_wrapper);

        // Tapping the status area opens the same status dialog as the My Status menu item.
        if (statusDialogWrapper != null) {
            statusDialogWrapper.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showStatusDialog();
                }
            });
        }

        // The click handler cycles the offline settings through three states, writing both flags
        // each time, updating the icon and toast, and then rebuilding the list through
        // settingsChanged. If both flags are true no state branch matches, but settingsChanged
        // still runs.
        if (offlineContactsButton != null && offlineButtonWrapper != null) {
            offlineButtonWrapper.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    FlurryManager.logAction("contacts-mode-button-click", "ContactsFragment");

                    boolean showOfflineGroup = SettingsManager.isShowOfflineGroupEnable();
                    boolean hideOfflineContacts = SettingsManager.isHideOfflineEnabled();

                    // Example: with showofflinegroup false and hideoffline true, a click sets both
                    // false and shows icon 02; the next click sets showofflinegroup true, icon 03;
                    // the next sets hideoffline true and showofflinegroup false, icon 01, back to
                    // the start.
                    if (!showOfflineGroup && hideOfflineContacts) {
                        SettingsManager.setBooleanProperty("showofflinegroup", false);
                        SettingsManager.setBooleanProperty("hideoffline", false);
                        FlurryManager.logEvent("change-show-offline-contacts-without-group");
                        offlineContactsButton.setImageResource(ThemeUtils.getOfflineContactsButton(de.evrizo.implusfull.R.drawable.offline_black_02, de.evrizo.implusfull.R.drawable.offline_white_02));
                        shownToast = Informer.showNormalToast(ContactsFragment.this.getActivity(), shownToast, ContactsFragment.this.getString(R.string.show_offline_group_disabled_hide_offline_disabled), Toast.LENGTH_SHORT, Gravity.TOP, 0, 0);
                    } else {
                        if (!showOfflineGroup && !hideOfflineContacts) {
                            SettingsManager.setBooleanProperty("showofflinegroup", true);
                            SettingsManager.setBooleanProperty("hideoffline", false);
                            FlurryManager.logEvent("change-show-offline-contacts-in-group");
                            offlineContactsButton.setImageResource(ThemeUtils.getOfflineContactsButton(de.evrizo.implusfull.R.drawable.offline_black_03, de.evrizo.implusfull.R.drawable.offline_white_03));
                            shownToast = Informer.showNormalToast(ContactsFragment.this.getActivity(), shownToast, ContactsFragment.this.getString(R.string.show_offline_group_enabled_hide_offline_disabled), Toast.LENGTH_SHORT, Gravity.TOP, 0, 0);
                        } else {
                            if (showOfflineGroup && !hideOfflineContacts) {
                                SettingsManager.setBooleanProperty("showofflinegroup", false);
                                SettingsManager.setBooleanProperty("hideoffline", true);
                                FlurryManager.logEvent("change-hide-offline-contacts-and-group");
                                offlineContactsButton.setImageResource(ThemeUtils.getOfflineContactsButton(de.evrizo.implusfull.R.drawable.offline_black_01, de.evrizo.implusfull.R.drawable.offline_white_01));
                                shownToast = Informer.showNormalToast(ContactsFragment.this.getActivity(), shownToast, ContactsFragment.this.getString(R.string.show_offline_group_disabled_hide_offline_enabled), Toast.LENGTH_SHORT, Gravity.TOP, 0, 0);
                            }
                        }
                    }

                    // Rebuilds the list directly after the writes, using the flags just stored,
                    // and also refreshes the button icon through initListView.
                    settingsChanged();
                }
            });
            // Returns whatever the wrapper's onTouchEvent returns, so the inner button consumes a
            // touch exactly when the wrapper does.
            offlineContactsButton.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View view, MotionEvent motionEvent) {
                    //simulation touch at offline button wrapper for pressed effect as in separated button.
                    return offlineButtonWrapper.onTouchEvent(motionEvent);
                }
            });
        }

        customEmpty.addView(emptyLayout);

        // in the phone layout swipe gestures on the contacts frame and the list are passed to MainActivity
        if (!IMplusApp.isTabletUI() && MainActivity.getInstance() != null) {
            // The fragment itself is the detector's listener. Any Throwable while attaching is
            // logged, leaving the tab without swipe handling instead of failing the whole setup.
            gestureDetector = new GestureDetector(this);
            try {
                MainActivity.getInstance().addTabGestureListener(this, getActivity().findViewById(de.evrizo.implusfull.R.id.frameContactsLinearLayout), gestureDetector);
                MainActivity.getInstance().addTabGestureListener(this, getListView(), gestureDetector);
            } catch (Throwable e) {
                Logger.e("Exception while add listeners at Contacts tab");
            }
        }

    }

    /**
     * Shows the transport's map position only while the global status equals 7 and clears the text
     * for every other status; each panel status update calls this so the two views stay in step.
     */
    private void updateUserPositionOnMap() {
        if (userLocation != null) {
            if (IMplusApp.getTransport().getGlobalStatus() == 7) {
                userLocation.setText(IMplusApp.getTransport().getPositionOnMap());
            } else {
                userLocation.setText("");
            }
        }
    }

    /**
     * Public and static so the network callbacks and onActivityCreated share one source for the
     * status text; it returns the transport's status message as is.
     */
    public static String composeStatusPsmString() {
        return IMplusApp.getTransport().getStatusMessage();
    }

    /**
     * Builds a new ContactsAdapter over the shared contact list data on every start, since onStop
     * discards the previous one. The invalidate call only reaches an adapter that onStop did not
     * clear.
     */
    @Override
    public void onStart() {
        super.onStart();
        ContactListAdapterData contactListAdapter = IMplusApp.getContactList().getContactListAdapter();

        // initialize adapter (ready to show CL on board)
        if (adapter != null) {
            adapter.notifyDataSetInvalidated();
        }


        adapter = new ContactsAdapter(getActivity(), contactListAdapter);
        setListAdapter(adapter);
        adapter.notifyDataSetChanged();
    }

    /**
     * Detaches the adapter from the list before removeAdata, ignoring any error from
     * setListAdapter, then nulls the field so callbacks that arrive while stopped skip their
     * refresh.
     */
    @Override
    public void onStop() {

        if (adapter != null) {
            adapter.notifyDataSetInvalidated();
            try {
                setListAdapter(null);
            } catch (Exception e) {
            }
            adapter.removeAdata();
            adapter = null;
        }
        super.onStop();
    }

    /**
     * Skipped while ExitApplicationProcessor reports the exit state; otherwise the dividers and
     * buttons are refreshed and the scroll position saved in onPause is restored.
     */
    @Override
    public void onResume() {
        super.onResume();
        if (!ExitApplicationProcessor.getInstance().isExitState())
            initListView(true);
    }

    @Override
    public void onPause() {
        super.onPause();
        // save actual listView It's firstVisiblePosition and top before putting fragment into background
        if (expListView != null) {
            // Stored in static fields, so the position also carries over to a fragment instance
            // created later.
            listFirstVisiblePosition = expListView.getFirstVisiblePosition();
            listGetTop = expListView.getTop();
        } else {
            listFirstVisiblePosition = 0;
            listGetTop = 0;
        }

        // in one column mode this forcing refresh of account panel after leaving the ContactsFragment.
        if (!IMplusApp.isTabletUI()) {
            AccountsFragment.reInvalide = true;
        }
    }

    @Override
    public void onDestroy() {
        // Listener removal comes after the superclass call; the adapter was already dropped in
        // onStop.
        super.onDestroy();
        unregisterListeners();
    }


    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {

        super.onCreateOptionsMenu(menu, inflater);
        // Adds the contacts menu on top of whatever the superclass placed in the menu.
        inflater.inflate(de.evrizo.implusfull.R.menu.contacts_menu, menu);
    }
@Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
    }

    /**
     * handled starts true, so only the default branch asks the superclass whether the item was
     * consumed.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;
        switch (item.getItemId()) {
              case de.evrizo.implusfull.R.id.menuAddContact:
                FlurryManager.logAction("add-contact", "ContactsFragment");
                boolean hasConnected = false;
                // Add Contact opens only if at least one connected transport supports adding
                // contacts, and the loop stops at the first such descriptor. With none, for
                // example when every account is offline, the not-connected dialog is shown
                // instead.
                Enumeration<TransportDescriptor> trList = IMplusApp.getTransport().getDescriptors().elements();
                while (trList.hasMoreElements()) {
                    TransportDescriptor tr_desc = trList.nextElement();
                    if (tr_desc != null && tr_desc.isConnected() &&
                            tr_desc.isSupportContactAdd()) {
                        hasConnected = true;
                        break;
                    }
                }
                if (!hasConnected) {
                    showServiceNotConnectedDialog();
                } else {
                    Intent intent = new Intent(getActivity(), AddContactActivity.class);
                    // Passes empty strings for login, service and contact id, whereas the
                    // context-menu path fills them from the selected contact.
                    intent.putExtra("login", "");
                    intent.putExtra("service", "");
                    intent.putExtra("contactid", "");
                    startActivity(intent);
                }
                break;
            case de.evrizo.implusfull.R.id.menuSearchContact:
                FlurryManager.logAction("search-contacts", "ContactsFragment");
                onSearchRequested();
                break;
            case de.evrizo.implusfull.R.id.menuMyStatus:
                FlurryManager.logAction("my-status", "ContactsFragment");
                showStatusDialog();
                break;
            default:
                handled = super.onOptionsItemSelected(item);

        }

        return handled;
    }

    private void onSearchRequested() {
        Intent intent = new Intent(getActivity(), SearchActivity.class);
        startActivity(intent);
    }

    private void showServiceNotConnectedDialog() {
        // A message-only dialog whose OK button adds no action of its own.
        new AlertDialog.Builder(getActivity())
                .setMessage(getString(R.string.no_services_supports_contact_adding_connected))
                .setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                    }
                }
                ).create().show();
    }

    private void showStatusDialog() {
        // The status dialog is built only when at least one account is configured; otherwise a
        // warning dialog with a single OK button is shown.
        if (IMplusApp.getTransport().hasConfiguredAccounts()) {
            createStatusDialog().show();
        } else { // no configured accounts: only a warning is shown
            new AlertDialog.Builder(getActivity())
                    .setMessage(getString(R.string.accounts_empty_warning))
                    .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    }).
                    setCancelable(true).create().show();
        }
    }

    /**
     * Wraps a StatusDialogLayout in a SafeDialog without a title, centred on screen, and stores
     * the dialog as the layout's tag after setting it as content. The caller is responsible for
     * showing it.
     */
    private Dialog createStatusDialog() {
        StatusDialogLayout statusDialogLayout = new StatusDialogLayout(getActivity(), false);
        SafeDialog dialog = new SafeDialog(getActivity(), ThemeUtils.getDialogStyle(), "Status dialog");
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(statusDialogLayout);
        statusDialogLayout.setTag(dialog);
        dialog.getWindow().setGravity(Gravity.CENTER);

        return dialog;
    }


    /**
     * adapter.getChild returns null for group header rows, which get the group context menu. For a
     * contact row the items are shown or hidden by transport, status, favourite flag, contact list
     * membership and the transport's rename, delete and block support.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        if (menuInfo != null) {
            AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
            ContactRow contact = adapter.getChild(info.position);
            if (contact != null) {
                getActivity().getMenuInflater().inflate(de.evrizo.implusfull.R.menu.contacts_context, menu);
                ContactListElement cle = IMplusApp.getContactList().getElement(contact.getKey());
                TransportDescriptor trDesc = null;
                if (cle != null) {
                    if (IMplusApp.getTransport() != null) {
                        trDesc = IMplusApp.getTransport().getDescriptor(cle.getTransport(), cle.getLgn());
                    }

                    // The call item stays visible only for contacts on transport 'K' whose status
                    // is not 6.
                    if (cle.getTransport() != 'K') {
                        menu.findItem(de.evrizo.implusfull.R.id.menuContextCallSkype).setVisible(false);
                    } else if (cle.getStatus() == 6) {
                        menu.findItem(de.evrizo.implusfull.R.id.menuContextCallSkype).setVisible(false);
                    }

                    // Exactly one of the two favourite items is visible, chosen by the element's
                    // current favourite flag.
                    if (cle.getIsFavorite()) {
                        menu.findItem(de.evrizo.implusfull.R.id.menuContextAddToFavorites).setVisible(false);
                        menu.findItem(de.evrizo.implusfull.R.id.menuContextRemoveFromFavorites).setVisible(true);
                    } else {
                        menu.findItem(de.evrizo.implusfull.R.id.menuContextAddToFavorites).setVisible(true);
                        menu.findItem(de.evrizo.implusfull.R.id.menuContextRemoveFromFavorites).setVisible(false);
                    }
                    // Add Contact is only ever made visible here, for elements that are not part
                    // of the contact list.
                    if (!cle.isFromCL()) {
                        menu.findItem(de.evrizo.implusfull.R.id.menuContextAddContact).setVisible(true);
                    }

                    if (trDesc != null) {
                        if (!trDesc.isSupportContactRename()) {
                            menu.findItem(de.evrizo.implusfull.R.id.menuContextRenameContact).setVisible(false);
                        }
                        if (!trDesc.isSupportContactDelete()) {
                            menu.findItem(de.evrizo.implusfull.R.id.menuContextRemoveContact).setVisible(false);
                        }
                    }
                }

                // The block and unblock items change only when a descriptor was found. A blocked
                // contact shows unblock if the transport supports blocking, any other contact
                // shows block under the same condition.
                if (cle != null && trDesc != null && cle.isBlocked()) {
                    menu.findItem(de.evrizo.implusfull.R.id.menuContextUnblockContact).setVisible(trDesc.isSupportContactBlocking());
                    menu.findItem(de.evrizo.implusfull.R.id.menuContextBlockContact).setVisible(false);
                } else if (trDesc != null) {
                    menu.findItem(de.evrizo.implusfull.R.id.menuContextUnblockContact).setVisible(false);
                    menu.findItem(de.evrizo.implusfull.R.id.menuContextBlockContact).setVisible(trDesc.isSupportContactBlocking());
                }

                // The header uses the row's transport icon and nick, so it is set even when no
                // contact list element matches the key.
                menu.setHeaderIcon(contact.getTransportIcon());
                menu.setHeaderTitle(contact.getNick());
            } else {
                getActivity().getMenuInflater().inflate(de.evrizo.implusfull.R.menu.contacts_group_context, menu);
            }
        }
    }


    /**
     * Uses the same position-to-row lookup as onCreateContextMenu, so a null row means the menu
     * came from a group header and only the open-all and close-all items apply.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean handled = false;
        if (adapter != null && item != null && item.getMenuInfo() != null) {
            AdapterView.AdapterContextMenuInfo adapterContextMenuInfo = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
            if (adapterContextMenuInfo != null) {
                ContactRow contact = adapter.getChild(adapterContextMenuInfo.position);
                if (contact != null) {
                    final ContactListElement cle = IMplusApp.getContactList().getElement(contact.getKey());
                    switch (item.getItemId()) {
                        case de.evrizo.implusfull.R.id.menuContextAddToFavorites:
                            if (cle != null)
                                ContactListManager.getInstance().updateFavorite(cle, true, true);
                            handled = true;
                            break;
                        case de.evrizo.implusfull.R.id.menuContextRemoveFromFavorites:
                            if (cle != null)
                                ContactListManager.getInstance().updateFavorite(cle, false, true);
                            handled = true;
                            break;
                        case de.evrizo.implusfull.R.id.menuContextHistory:
                            FlurryManager.logAction("history", "ContactsFragment");
                            showHistory(cle);
                            handled = true;
                            break;
                        case de.evrizo.implusfull.R.id.menuContextUserInfo:
                            FlurryManager.logAction("contact-info", "ContactsFragment");
                            IMplusActivity.showContactInfo(getActivity(), cle);
                            handled = true;
                            break;
                        case de.evrizo.implusfull.R.id.menuContextAddContact:
                            FlurryManager.logAction("add-contact", "contact-popup-menu");
                            Intent intent = new Intent(getActivity(), AddContactActivity.class);
                            intent.putExtra("login", cle.getLgn());
                            intent.putExtra("service", TransportManager.getTransportName(cle.getTransport()));
                            intent.putExtra("contactid", cle.getID());
                            startActivity(intent);
                            handled = true;
                            break;
                        case de.evrizo.implusfull.R.id.menuContextRenameContact:
                            showRenameContactDialog(cle, getActivity(), null);
                            handled = true;
                            break;
                        case de.evrizo.implusfull.R.id.menuContextBlockContact:
                            // Blocking waits for confirmation; the contacts list and, in the
                            // tablet layout, the open chat's message list are invalidated only
                            // after the user taps Yes.
                            DialogInterface.OnClickListener positiveListener = new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int whichButton) {
                                    MessageManager.getInstance().blockContact(cle);
                                    notifyInvalidateDataForContactsAdapter();
                                    if (IMplusApp.isTabletUI()) {
                                        ChatFragment cf = ChatFragment.getInstance();
                                        if (cf != null) {
                                            cf.notifyInvalidateDataForMessageAdapter();
                                        }
                                    }
                                }
                            };
                            // handled takes the helper's result, which is true on every path.
                            handled = showBlockContactDialog(cle, getActivity(), positiveListener);
                            break;
                        case de.evrizo.implusfull.R.id.menuContextUnblockContact:
                            // Unblocking needs no confirmation, so the same refreshes run
                            // immediately after the call.
                            unBlockContact(cle);
                            notifyInvalidateDataForContactsAdapter();
                            if (IMplusApp.isTabletUI()) {
                                ChatFragment cf = ChatFragment.getInstance();
                                if (cf != null) {
                                    cf.notifyInvalidateDataForMessageAdapter();
                                }
                            }
                            handled = true;
                            break;
                        case de.evrizo.implusfull.R.id.menuContextRemoveContact:
                            // Passes false for finishActivity, so the hosting activity stays open
                            // after removal.
                            showRemoveContactDialog(contact, cle, getActivity(), false);
                            handled = true;
                            break;
                        default:
                            handled = super.onContextItemSelected(item);
                    }
                } else {
                    switch (item.getItemId()) {
                        case de.evrizo.implusfull.R.id.menuContactGroupOpenAll:
                            adapter.setAllGroupsOpened(true);
                            handled = true;
                            break;
                        case de.evrizo.implusfull.R.id.menuContactGroupCloseAll:
                            adapter.setAllGroupsOpened(false);
                            handled = true;
                            break;
                        default:
                            handled = super.onContextItemSelected(item);
                    }
                }
            }

        }

        return handled;
    }

    /**
     * Removal runs only after the user confirms with Yes; finishActivity makes the given activity
     * close once the removal steps have run. Logging happens as soon as the dialog is requested,
     * before any answer.
     */
    public static void showRemoveContactDialog(final ContactRow contact, final ContactListElement cle, final Activity activity, final boolean finishActivity) {
        FlurryManager.logAction("delete-contact", "ContactsFragment");
        new SafeAlertDialog.Builder(activity, "Remove contact")
                .setMessage(R.string._shure_remove_contact)
                .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        if (cle != null) {
                            // we will show the dialog about removing yahoo contact only if  it not from address book group/
                            if (cle.getTransport() == 'Y' && !cle.isBlocked() &&
                                    (contact == null || !StringUtils.equals(contact.getGroup(), IMplusApp.getInstance().getString(R.string.address_book)))) {
                                try {
                                    // The first dialog is cancelled before the second appears; an
                                    // IllegalArgumentException from the cancel is ignored so the
                                    // second dialog is still shown.
                                    UIUtils.safeDialogCancel(dialog);
                                } catch (IllegalArgumentException e) {
                                }
                                //removing yahoo contact from address book
                                new SafeAlertDialog.Builder(activity, "Remove from Yahoo")
                                        .setMessage(IMplusApp.getInstance().getString(R.string.remove_from_yah_addrrss_book1) + " " + cle.getName() + " " + IMplusApp.getInstance().getString(R.string.remove_from_yah_addrrss_book2))
                                        .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int whichButton) {
                                                IMplusApp.getTransport().sendDelContact(cle, true);
                                                IMplusApp.getContactList().removeElement(cle);
                                                DialogManager.deleteContact(cle);
                                                MessageManager.getInstance().clearMessagesASync(cle, null);
                                                if (finishActivity && activity != null) {
                                                    activity.finish();
                                                }
                                            }
                                        }).setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int whichButton) {
                                        IMplusApp.getTransport().sendDelContact(cle, false);
                                        IMplusApp.getContactList().removeElement(cle);
                                        DialogManager.deleteContact(cle);

                                        MessageManager.getInstance().clearMessagesASync(cle, null);
                                        if (finishActivity && activity != null) {
                                            activity.finish();
                                        }
                                    }
                                }).show();
                            } else {
                                // Other contacts are hidden with setVisibleInCL(false) instead of
                                // being removed from the list, and the live fragment is refreshed
                                // through the static instance.
                                IMplusApp.getTransport().sendDelContact(cle, false);
                                cle.setVisibleInCL(false);
                                if (instance != null && instance.adapter != null) {
                                    instance.notifyDataSetChanged();
                                }
                                DialogManager.deleteContact(cle);
                                MessageManager.getInstance().clearMessagesASync(cle, null);
                                if (finishActivity && activity != null) {
                                    activity.finish();
                                }
                            }
                        }
                    }
                }).setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                /* User clicked Cancel */
            }
        }).show();
    }

    /**
     * The edit field starts with the current name and the cursor at its end. On OK the trimmed
     * text goes to sendRenameContact and, when given, titleView shows the new name at once, before
     * the transport confirms anything.
     */
    public static void showRenameContactDialog(final ContactListElement cle, final Activity activity, final TextView titleView) {
        FlurryManager.logAction("rename-contact", "ContactsFragment");

        final EditText nickView = new EditText(activity);
        nickView.setSingleLine();
        nickView.setText(cle.getName());
        nickView.setSelection(cle.getName().length());

        new SafeAlertDialog.Builder(activity, "Rename contact")
                .setTitle(IMplusApp.getInstance().getString(R.string.rename) + " " + cle.getName())
                .setView(nickView)
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        /* User clicked OK so do some stuff */
                        if (cle != null) {
                            String contactName = nickView.getText().toString().trim();
                            IMplusApp.getTransport().sendRenameContact(cle, contactName);
                            InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
                            imm.hideSoftInputFromWindow(nickView.getWindowToken(), 0);
                            if (titleView != null) {
                                titleView.setText(contactName);
                            }
                        }
                    }
                }).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(nickView.getWindowToken(), 0);
            }
        }).show();

        // Forces the soft keyboard open right after the dialog is shown so the name can be typed
        // at once; each button hides it again using the field's window token.
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
    }

    /**
     * Logs and forwards to MessageManager; always returns true so callers can use it as a handled
     * flag.
     */
    public static boolean unBlockContact(final ContactListElement cle) {
        FlurryManager.logAction("unblock-contact", "ContactsFragment");
        MessageManager.getInstance().unblockContact(cle);

        return true;
    }

    /**
     * Returns true in every case, including when cle or activity is null and no dialog is shown.
     * The caller supplies the Yes action; No only closes the dialog.
     */
    public static boolean showBlockContactDialog(final ContactListElement cle, Activity activity, DialogInterface.OnClickListener positiveListener) {
        if (cle == null || activity == null) {
            return true;
        }

        FlurryManager.logAction("block-contact", "ContactsFragment");
        new SafeAlertDialog.Builder(activity, "Block contact")
                .setMessage(R.string._shure_block_contact)
                .setPositiveButton(R.string.yes, positiveListener)
                .setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        /* User clicked Cancel */
                    }
                }).show();

        return true;
    }

    /**
     * Invalidate data for contacts adapter.
     * This method should be called when adding various removings/movings in CL caused by
     * blocking, unblocking, addtofavorite and etc
     */
    public static void notifyInvalidateDataForContactsAdapter() {
        // Uses notifyDataSetInvalidated rather than notifyDataSetChanged; does nothing when no
        // fragment exists or the current one is stopped.
        if (instance != null && instance.adapter != null) {
            instance.adapter.notifyDataSetInvalidated();
        }
    }

    /**
     * Private wrapper that tolerates the null adapter between onStop and onStart; all posted
     * refreshes go through it.
     */
    private void notifyDataSetChanged() {
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
        // Reads the adapter from the clicked view rather than the field, so the lookup matches the
        // list that produced the click.
        ContactsAdapter adapter = (ContactsAdapter) adapterView.getAdapter();

        ContactRow contact = adapter.getChild(position);

        if (contact != null) {
            // A contact row opens a chat only if its key still resolves to a contact list element.
            ContactListElement cle = IMplusApp.getContactList().getElement(contact.getKey());
            {
                if (cle != null) {
                    FlurryManager.logAction("open-chat", "ContactsFragment");
                    openChatDialog(cle);
                }
            }
        } else {
            // A header click toggles its group. Example: a header at position 10 with 8 contacts
            // and last visible position 15 gives 8 + 10 = 18 > 15, so the header scrolls to the
            // top; with last visible position 20 nothing scrolls.
            int groupPosition = adapter.getGroupIndexByPosition(position);
            // -1 means the position matched no group; the click is only logged.
            if (groupPosition == -1) {
                Logger.d("onItemClick - Can't found group in position" + position);
            } else {
                boolean opened = adapter.groups_isOpened(groupPosition);
                adapter.groups_setOpened(groupPosition, !opened, true);
                if (!opened) {
                    // scroll the opened group to the top if its contacts don't fit below it
                    if (adapter.getContactAmount(groupPosition) + position >
                            expListView.getLastVisiblePosition()) {
                        expListView.setSelectionFromTop(position, 0);
                    }
                }
            }
        }
    }

    //opens an existing one-to-one dialog with the cle, or a new one
    private void openChatDialog(ContactListElement user) {
        // Delegates to the static helper so the same logic serves other screens.
        openDialogWithUser(user);
    }

    //opens an existing one-to-one dialog with the cle, or a new one
    public static void openDialogWithUser(ContactListElement user) {
        if (user != null) {
            if (user.getCountOfDialogs() > 0) {

                // Iterates over a clone of the contact's dialog table, so changes to the original
                // during the loop do not affect it. The first non-conference dialog found with an
                // owner that DialogManager still knows by key is shown; if none qualifies, or the
                // contact has no dialogs, showDialogFor opens one for the user.
                Hashtable<String, DialogContent> dialogs = (Hashtable<String, DialogContent>) user.getDialogs().clone();
                Iterator<Map.Entry<String, DialogContent>> iterator = dialogs.entrySet().iterator();
                DialogContent dialogContent;
                Map.Entry<String, DialogContent> entry;
                while (iterator.hasNext()) {
                    entry = iterator.next();
                    dialogContent = entry.getValue();
                    if (dialogContent != null && !dialogContent.isConference() && dialogContent.getCleOwnerDialog() != null &&
                            DialogManager.getDialogByKey(dialogContent.getDialogKey()) != null) {
                        DialogManager.showDialog(dialogContent);
                        return;
                    }
                }

            }
            DialogManager.showDialogFor(user);
        }
    }

    /**
     * Looks for a dialog whose first user is the contact's key and calls saveMessages on it before
     * HistoryActivity is started with that key; without such a dialog the activity starts anyway.
     */
    private void showHistory(ContactListElement cle) {

        Hashtable<String, DialogContent> dialogs = cle.getDialogs();
        Enumeration<DialogContent> enumDialog = dialogs.elements();
        DialogContent curDialog, need = null;

        while (enumDialog.hasMoreElements()) {
            curDialog = enumDialog.nextElement();
            Vector<String> users = curDialog.getUsers();
            if (users.size() > 0 && StringUtils.equals(users.get(0), cle.getKey())) {
                need = curDialog;
                break;
            }
        }

        if (need != null) {
            need.saveMessages();
        }

        Intent in = new Intent(getActivity(), HistoryActivity.class);
        in.putExtra("cleKey", cle.getKey());
        // Started for a result with request code 1.
        startActivityForResult(in, 1);
    }

    /**
     * Returns false, as every gesture callback here does, so this listener consumes no gesture
     * itself.
     */
    @Override
    public boolean onDown(MotionEvent e) {
        return false;
    }

    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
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
}
