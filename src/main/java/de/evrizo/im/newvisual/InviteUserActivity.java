/*
 * Shows the contacts that can be invited into an existing chat dialog, either as a full activity
 * hosting InviteUserFragment or as a floating dialog opened through show. The fragment picks one
 * account, a login plus a transport character, from the dialog's owner contact or from the
 * transport descriptor. It then fills the shared static adapter ceAdapter with ContactRow entries
 * for contacts on that account who are not yet in the dialog. A ContactListListener keeps those
 * rows current by posting rebuilds, additions, removals and replacements to IMplusApp.mHandler,
 * and each row's checkbox writes an invite flag into its ContactRow. inviteUsers reads those flags
 * to send invitations and then closes, and finishing the activity reopens the launch activity on
 * the chat tab for the same dialog.
 */
package de.evrizo.im.newvisual;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import de.evrizo.im.base.IMplusApp;
import de.evrizo.im.model.ContactListElement;
import de.evrizo.im.model.listeners.ContactListListener;
import de.evrizo.im.net.TransportDescriptor;
import de.evrizo.im.net.TransportManager;
import de.evrizo.im.newvisual.components.CircleImageView;
import de.evrizo.im.newvisual.model.ContactRow;
import de.evrizo.im.newvisual.model.DialogContent;
import de.evrizo.im.util.Informer;
import de.evrizo.im.util.Logger;
import de.evrizo.im.util.ThemeUtils;
import de.evrizo.im.util.UIUtils;
import de.evrizo.im.util.avatars.AvatarManager;
import de.evrizo.im.util.managers.DialogManager;
import de.evrizo.im.util.managers.ResourceManager;
import de.evrizo.im.util.managers.SettingsManager;
import de.evrizo.im.visual.adapters.ContactsAdapter;
import de.evrizo.implusfull.R;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Vector;

import org.apache.commons.lang.StringUtils;

/**
 * Invite user page
 */
public class InviteUserActivity extends BaseFragmentActivity {

    /**
     * Menu item ids used both when the options menu is built and when onOptionsItemSelected
     * dispatches, so the three values must stay distinct.
     */
    private static final int MENU_ID_INVITE = 0;
    private static final int MENU_ID_SELECT_ALL = 1;
    private static final int MENU_ID_DESELECT_ALL = 2;

    private InviteUserFragment mFragment;
    /**
     * Static, so it is shared by every InviteUserFragment instance and replaced whenever any of
     * them runs onActivityCreated. reinit, the selection helpers and every listener callback all
     * work on whichever adapter was created last.
     */
    private static ContactsBaseAdapter ceAdapter;

    /**
     * Opens the invite list as a dialog over the given activity instead of starting this activity,
     * and does nothing when either argument is null. In this mode getShowsDialog is true, so
     * inviteUsers dismisses the dialog rather than finishing an activity.
     */
    public static void show(FragmentActivity activity, DialogContent dialog) {
        if (dialog == null || activity == null) {
            return;
        }
        InviteUserFragment fragment = new InviteUserFragment();
        fragment.setFragmentDialog(dialog);
        // STYLE_NO_TITLE with theme 0 drops the dialog's title bar and keeps the default dialog
        // theme.
        fragment.setStyle(DialogFragment.STYLE_NO_TITLE, 0);
        fragment.show(activity.getSupportFragmentManager(), "invite_dialog");
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Runs before setContentView, so anything it applies to the activity is already in place
        // when the layout is inflated.
        ThemeUtils.onActivityCreateSetTheme(this);

        setContentView(R.layout.invite_user_activity_layout);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setTitle(de.evrizo.R.string.invite_user);
        setSupportActionBar(toolbar);

        // The dialog key comes from the "DIALOG_ID" extra. Without extras the activity finishes at
        // once, and mFragment stays null, so finish() skips the chat relaunch.
        final Bundle extras = getIntent() != null ? getIntent().getExtras() : null;

        if (extras != null) {
            final String dialogKey = extras.getString("DIALOG_ID");
            DialogContent mDialog = DialogManager.getDialogByKey(dialogKey);
            mFragment = new InviteUserFragment();
            // The dialog is handed to the fragment before the transaction is committed, so it is
            // already set when the fragment reaches onActivityCreated.
            mFragment.setFragmentDialog(mDialog);
            FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
            ft.replace(R.id.inviteUserFragment, mFragment);
            ft.commit();
        } else {
            finish();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Only the invite entry carries an icon; select all and deselect all are plain text items.
        menu.add(Menu.NONE, MENU_ID_INVITE, Menu.NONE, getString(de.evrizo.R.string.invite))
                .setIcon(R.drawable.invite_to_group_chat_btn);
        menu.add(Menu.NONE, MENU_ID_SELECT_ALL, Menu.NONE, getString(de.evrizo.R.string.select_all));
        menu.add(Menu.NONE, MENU_ID_DESELECT_ALL, Menu.NONE, getString(de.evrizo.R.string.deselect_all));
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Any id other than the three menu ids returns false, reporting the item as not handled.
        // mFragment is only non-null when the launch intent had extras.
        boolean resultFlag = true;
        switch (item.getItemId()) {
            case MENU_ID_INVITE:
                mFragment.inviteUsers();
                break;
            case MENU_ID_SELECT_ALL:
                mFragment.selectAll();
                break;
            case MENU_ID_DESELECT_ALL:
                mFragment.deselectAll();
                break;
            default:
                resultFlag = false;
        }
        return resultFlag;
    }

    @Override
    public void finish() {
        // Before closing, starts the launch activity with open_tab "chat" and the dialog's key so
        // the user lands back in that conversation. This is skipped when there is no fragment or
        // the fragment has no dialog.
        if (mFragment != null && mFragment.getDialogContent() != null) {
            Intent in = new Intent(this, IMplusApp.getLaunchActivity());
            // FLAG_ACTIVITY_NEW_TASK is set on the intent that starts the launch activity.
            in.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            in.putExtra("open_tab", "chat");
            in.putExtra("DIALOG_ID", mFragment.getDialogContent().getDialogKey());
            startActivity(in);
        }
        super.finish();
    }

    /**
     * Works embedded in InviteUserActivity or as a dialog through show. login and transport
     * identify the account whose contacts are offered. onActivityCreated sets them, and reinit and
     * every listener callback use them as filters.
     */
    public static class InviteUserFragment extends BaseDialogFragment {

        private ListView list;

        private Button invite_btn;

        private ContactListListener contactListListener;

        private DialogContent dialog;

        private String login;

        private char transport;

        public void setFragmentDialog(DialogContent mDialog) {
            this.dialog = mDialog;
        }

        @Override
        public void onResume() {
            super.onResume();
            // Rebuilds the list each time the fragment resumes, so contact changes made while it
            // was paused show up. reinit does nothing until both ceAdapter and dialog exist.
            reinit();
        }

        @Override
        public void onDestroy() {
            super.onDestroy();
            // Removes the listener added in registerContactListListener, so contact-list events
            // stop posting work against this destroyed fragment.
            IMplusApp.getContactList().removeContactListListener(contactListListener);
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container,
                                 Bundle savedInstanceState) {
            View view = inflater.inflate(R.layout.inviteuser, container, false);
            return view;
        }

        @Override
        public void onActivityCreated(Bundle savedInstanceState) {
            super.onActivityCreated(savedInstanceState);

            // After recreation, the dialog is looked up again from the key that
            // onSaveInstanceState stored under "dialogId". This only happens when
            // setFragmentDialog has not already supplied a dialog.
            if (savedInstanceState != null) {
                final String dialogKey = savedInstanceState.getString("dialogId");
                if (dialog == null) {
                    dialog = DialogManager.getDialogByKey(dialogKey);
                }
            }
            invite_btn = (Button) BaseFragmentActivity.findViewById(this, R.id.invite_btn);
            invite_btn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    inviteUsers();
                }
            });

            String ownerCleKey = null;

            if (dialog != null) {
                ownerCleKey = dialog.getCleOwnerDialog();
                // Any exception while setting the empty-list message is swallowed, and setup
                // continues.
                try {
                    TextView no_contact_view = (TextView) BaseFragmentActivity.findViewById(this, R.id.text_empty);
                    // The empty-list message names the dialog's transport through
                    // TransportManager.getTransportName.
                    no_contact_view.setText(getString(de.evrizo.R.string.no_online_users,
                            TransportManager.getTransportName(dialog.getTransport())));
                } catch (Exception e) {
                }
            }

            // When the owner contact is in the contact list, its transport and login choose the
            // account. Otherwise the dialog must be a conference whose transport passes
            // isServiceSupportXMPPConference. If it is not, the host activity is finished, even in
            // dialog mode, and the list is never built.
            if (ownerCleKey != null && IMplusApp.getContactList().containsKey(ownerCleKey)) {
                transport = IMplusApp.getContactList().get(ownerCleKey).getTransport();
                login = IMplusApp.getContactList().get(ownerCleKey).getLgn();
            } else {
                if (dialog == null || !dialog.isConference()
                        || !TransportDescriptor.isServiceSupportXMPPConference(dialog.getTransport())) {
                    getActivity().finish();
                    return;
                }
                // For a conference without a known owner, the account comes from the transport
                // descriptor for the dialog's transport and login.
                TransportDescriptor trDesc = IMplusApp.getTransport().getDescriptor(dialog.getTransport(), dialog.getLogin());
                transport = trDesc.getTrID();
                login = trDesc.getLogin();
            }
            // A new empty adapter replaces the static one. reinit fills it from onResume, and the
            // listener keeps it updated afterwards.
            ceAdapter = new ContactsBaseAdapter(getActivity(), new ArrayList<ContactRow>());
            list = (ListView) BaseFragmentActivity.findViewById(this, R.id.invite_user_list);
            list.setItemsCanFocus(true);
            list.setAdapter(ceAdapter);
            // Invite selection is tracked in ContactRow.isInvite through each row's checkbox, not
            // through the ListView check state. inviteUsers reads only isInvite.
            list.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
            // A cache color hint of 0 makes the list draw its scrolling cache over a transparent
            // background.
            list.setCacheColorHint(0);
            UIUtils.tuneListViewDividers(list);
            // Registration comes last because the callbacks filter on login and transport and
            // write into ceAdapter, and all three are set just above.
            registerContactListListener();
        }

        @Override
        public void onSaveInstanceState(Bundle outState) {
            // Stores the dialog key under "dialogId" so onActivityCreated can restore the dialog
            // after recreation.
            outState.putString("dialogId", dialog.getDialogKey());
            super.onSaveInstanceState(outState);
        }

        private DialogContent getDialogContent() {
            return dialog;
        }

        private void deselectAll() {
            setCheckBoxForAccount(false);
        }

        private void selectAll() {
            setCheckBoxForAccount(true);
        }

        /**
         * Sets the invite flag on every row and then refreshes the list once. A contact that
         * appears in several groups has all of its rows set.
         */
        private void setCheckBoxForAccount(boolean flag) {
            final int size = ceAdapter.getCount();
            for (int i = 0; i < size; i++) {
                ((ContactRow) ceAdapter.getItem(i)).setInvite(flag);
            }
            ceAdapter.notifyDataSetChanged();
        }

        /**
         * Collects the contact element for every row whose invite flag is set, and skips rows
         * whose key no longer resolves. For example, with rows A (checked), B (unchecked) and C
         * (checked but gone from the contact list), checkedList becomes [A]. A contact checked
         * under two groups is added twice.
         */
        private void inviteUsers() {
            final int size = ceAdapter.getCount();
            ArrayList<ContactListElement> checkedList = new ArrayList<ContactListElement>();
            for (int i = 0; i < size; i++) {
                ContactRow chItem = (ContactRow) ceAdapter.getItem(i);
                if (chItem.isInvite()) {
                    final ContactListElement cle = IMplusApp.getContactList().getElement(chItem.getKey());
                    if (cle != null) {
                        checkedList.add(cle);
                    }
                }
            }
            // When nothing valid is selected, a toast asks the user to pick contacts first and the
            // screen stays open.
            if (checkedList.size() == 0) {
                Informer.buildToast(getString(de.evrizo.R.string.invite),
                        getString(de.evrizo.R.string.please_select_users_to_invite_first), 1).show();
            } else {
                if (dialog != null) {
                    // For a dialog that is not yet a conference, its existing users are invited
                    // under the same dialog ID first, skipping any not in the contact list. The
                    // checked contacts are invited next. For a conference, only the checked
                    // contacts are sent.
                    if (checkedList.size() > 0 && !dialog.isConference()) {
                        for (String cleKey : dialog.getUsers()) {
                            if (IMplusApp.getContactList().containsKey(cleKey)) {
                                final ContactListElement cle = IMplusApp.getContactList().get(cleKey);
                                IMplusApp.getTransport().inviteUserToConference(cle.getTransport(),
                                        cle.getLgn(), cle.getID(), dialog.getDialogID());
                            }
                        }
                    }
                    for (ContactListElement cle : checkedList) {
                        IMplusApp.getTransport().inviteUserToConference(cle.getTransport(),
                                cle.getLgn(), cle.getID(), dialog.getDialogID());
                    }
                }
                // Dialog mode dismisses the fragment. Otherwise the host activity finishes, and in
                // InviteUserActivity that relaunches the chat tab.
                if (getShowsDialog()) {
                    dismiss();
                } else {
                    getActivity().finish();
                }
            }
        }

        /**
         * Rebuilds the rows from the full contact list. A contact qualifies when it is not in the
         * dialog and shares the chosen login and transport. For transports other than 'K', it must
         * also support conferences, have a status other than 6 or 8, and have a native transport
         * equal to its transport. A multigroup contact yields one row per group ID, so a contact
         * in g1 and g2 gives two rows with the same key.
         */
        private void reinit() {
            if (ceAdapter != null && dialog != null) {
                try {
                    // A failure while clearing is logged and the rebuild goes on.
                    ceAdapter.clear();
                } catch (Throwable t) {
                    Logger.e("InviteUserActivity -> reinit(), Error while clear adapater");
                }
                Enumeration<ContactListElement> contacts = IMplusApp.getContactList().elements();
                while (contacts.hasMoreElements()) {
                    final ContactListElement cle = contacts.nextElement();
                    if (!dialog.hasUser(cle) && cle.getLgn().equals(login) && cle.getTransport() == transport) {
                        if (cle.getTransport() != 'K') {
                            if (!TransportDescriptor.isServiceSupportConference(cle.getTransport())) {
                                continue;
                            }
                            if (cle.getStatus() == 6 || cle.getStatus() == 8)
                                continue;
                            if (cle.getNativeTransport() != cle.getTransport())
                                continue;
                        }
                        if (cle.hasMultigroup()) {
                            Vector<String> groupIDs = cle.getGroupIDs();
                            for (String grpId : groupIDs) {
                                ContactRow row = new ContactRow(cle.getName(), cle.getPsm(), grpId, cle.getKey(), cle
                                        .getStatus(), ResourceManager.getImageResIdByStatus(cle.getTransport(),
                                        cle.getStatus()), cle.getIsFavorite());
                                ceAdapter.add(row);
                            }
                        } else {
                            ContactRow row = new ContactRow(cle.getName(), cle.getPsm(), cle.getGroupID(), cle
                                    .getKey(), cle.getStatus(), ResourceManager.getImageResIdByStatus(cle
                                    .getTransport(), cle.getStatus()), cle.getIsFavorite());
                            ceAdapter.add(row);
                        }
                        // The adapter is notified after each accepted contact. The sort afterwards
                        // notifies again through ArrayAdapter.
                        ceAdapter.notifyDataSetChanged();
                    }
                }
                // Rows are sorted with ContactRow's comparator, and then the choice between list
                // and empty view is refreshed.
                ceAdapter.sort(ContactRow.getComparator());
                checkVisibility();
            }
        }

        /**
         * Shows the list when the adapter has rows and the empty view otherwise. Any exception,
         * such as a missing view, is ignored.
         */
        private void checkVisibility() {
            try {
                if (list != null) {
                    list.setVisibility(ceAdapter.isEmpty() ? View.GONE : View.VISIBLE);
                }
                BaseFragmentActivity.findViewById(this, R.id.empty_view)
                        .setVisibility(ceAdapter == null || !ceAdapter.isEmpty() ? View.GONE : View.VISIBLE);
            } catch (Exception e) {
            }
        }

        private void registerContactListListener() {
            // Registers only when a contact list exists. The listener is kept in
            // contactListListener so onDestroy can remove the same instance. Each callback posts
            // its adapter work to IMplusApp.mHandler, so it runs on that handler's thread rather
            // than the notifying one.
            if (IMplusApp.getContactList() != null) {
                IMplusApp.getContactList().addContactListListener(
                        contactListListener = new ContactListListener() {
                            // Any bulk update triggers a full reinit instead of incremental edits.
                            public void contactListUpdated() {
                                IMplusApp.mHandler.post(new Runnable() {
                                    public void run() {
                                        reinit();
                                    }
                                });
                            }

                            // Uses the same account filter as reinit, but for transports other
                            // than 'K' the status check here excludes only 6. Accepted contacts
                            // get one row per group, or a single row, and the list is then
                            // re-sorted.
                            public void elementAdded(final ContactListElement cle) {
                                if (dialog != null && !dialog.hasUser(cle)
                                        && cle.getLgn().equals(login) && cle.getTransport() == transport) {
                                    if (cle.getTransport() == 'K'
                                            || (TransportDescriptor.isServiceSupportConference(cle.getTransport())
                                            && cle.getStatus() != 6
                                            && cle.getNativeTransport() == cle.getTransport())) {
                                        IMplusApp.mHandler.post(new Runnable() {
                                            public void run() {
                                                if (cle.hasMultigroup()) {
                                                    Vector<String> groupIDs = cle.getGroupIDs();
                                                    for (String grpId : groupIDs) {
                                                        ContactRow row = new ContactRow(cle.getName(), cle.getPsm(), grpId, cle.getKey(), cle
                                                                .getStatus(), ResourceManager.getImageResIdByStatus(cle.getTransport(),
                                                                cle.getStatus()), cle.getIsFavorite());
                                                        ceAdapter.add(row);
                                                    }
                                                } else {
                                                    ContactRow row = new ContactRow(cle.getName(), cle.getPsm(), cle.getGroupID(), cle.getKey(), cle
                                                            .getStatus(), ResourceManager.getImageResIdByStatus(cle.getTransport(),
                                                            cle.getStatus()), cle.getIsFavorite());
                                                    ceAdapter.add(row);
                                                }
                                                ceAdapter.notifyDataSetChanged();
                                                ceAdapter.sort(ContactRow.getComparator());
                                                checkVisibility();
                                            }
                                        });
                                    }
                                }
                            }

                            // Same filter as elementAdded. It removes the first row whose key
                            // matches the element and then re-sorts.
                            public void elementRemoved(final ContactListElement cle) {
                                if (dialog != null && !dialog.hasUser(cle)
                                        && cle.getLgn().equals(login) && cle.getTransport() == transport) {
                                    if (cle.getTransport() == 'K'
                                            || (TransportDescriptor.isServiceSupportConference(cle.getTransport())
                                            && cle.getStatus() != 6
                                            && cle.getNativeTransport() == cle.getTransport())) {
                                        IMplusApp.mHandler.post(new Runnable() {
                                            public void run() {
                                                // The count is read before the loop. The break right
                                                // after remove keeps the index from walking past the
                                                // shortened adapter.
                                                final int count = ceAdapter.getCount();
                                                for (int i = 0; i < count; i++) {
                                                    ContactRow item = (ContactRow) ceAdapter.getItem(i);
                                                    if (item.getKey().equals(cle.getKey())) {
                                                        ceAdapter.remove(item);
                                                        ceAdapter.notifyDataSetChanged();
                                                        break;
                                                    }
                                                }
                                                ceAdapter.sort(ContactRow.getComparator());
                                                checkVisibility();
                                            }
                                        });
                                    }
                                }
                            }

                            public void elementReplaced(final ContactListElement cle) {
                                if (dialog != null && !dialog.hasUser(cle)
                                        && cle.getLgn().equals(login) && cle.getTransport() == transport) {
                                    if (cle.getTransport() == 'K'
                                            || (TransportDescriptor.isServiceSupportConference(cle.getTransport())
                                            && cle.getStatus() != 6
                                            && cle.getNativeTransport() == cle.getTransport())) {
                                        IMplusApp.mHandler.post(new Runnable() {
                                            public void run() {
                                                // Replacement drops the old rows for this key and
                                                // rebuilds them from the element's current name,
                                                // status and groups. It then re-sorts.
                                                final int count = ceAdapter.getCount();
                                                // Walks backwards so that removing a row does not
                                                // shift rows that have not been visited yet. For
                                                // example, with four rows where the key sits at
                                                // indexes 1 and 2, index 2 is removed first and
                                                // index 1 is still correct.
                                                for (int i = count - 1; i >= 0; i--) {
                                                    ContactRow item = (ContactRow) ceAdapter.getItem(i);
                                                    if (item.getKey().equals(cle.getKey())) {
                                                        ceAdapter.remove(item);
                                                        ceAdapter.notifyDataSetChanged();
                                                    }
                                                }
                                                // New rows are built from the element's current
                                                // data, with one per group for a multigroup contact.
                                                if (cle.hasMultigroup()) {
                                                    Vector<String> groupIDs = cle.getGroupIDs();
                                                    for (String grpId : groupIDs) {
                                                        ContactRow row = new ContactRow(cle.getName(), cle.getPsm(), grpId, cle.getKey(), cle
                                                                .getStatus(), ResourceManager.getImageResIdByStatus(cle.getTransport(),
                                                                cle.getStatus()), cle.getIsFavorite());
                                                        ceAdapter.add(row);
                                                    }
                                                    ceAdapter.notifyDataSetChanged();
                                                } else {
                                                    ContactRow row = new ContactRow(cle.getName(), cle.getPsm(), cle.getGroupID(), cle.getKey(), cle
                                                            .getStatus(), ResourceManager.getImageResIdByStatus(cle.getTransport(),
                                                            cle.getStatus()), cle.getIsFavorite());
                                                    synchronized (ceAdapter) {
                                                        ceAdapter.add(row);
                                                        ceAdapter.notifyDataSetChanged();
                                                    }
                                                }
                                                ceAdapter.sort(ContactRow.getComparator());
                                                checkVisibility();
                                            }
                                        });
                                    }
                                }
                            }
                        });
            }
        }
    }

    /**
     * An ArrayAdapter over ContactRow, given resource id 0 because getView inflates its own
     * layout. Each bind looks up the live ContactListElement by key for the avatar, blocked state
     * and favorite star. Nick, psm and status come from the ContactRow itself.
     */
    static class ContactsBaseAdapter extends ArrayAdapter<ContactRow> {

        private LayoutInflater inflater;

        public ContactsBaseAdapter(Context context, ArrayList<ContactRow> array) {
            super(context, 0, array);
            inflater = ThemeUtils.getInflater(context);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            final ContactRow contact = getItem(position);
            ContactsAdapter.ContactViewHolder holder = null;
            // A recycled view reuses the holder stored in its tag. A new view inflates
            // ver4_contact_item, sizes the avatar to AvatarManager.AVATAR_W_H, sets its corner
            // radius and makes the invite checkbox visible, all once per inflated view.
            if (convertView != null && convertView.getTag() != null) {
                holder = (ContactsAdapter.ContactViewHolder) convertView.getTag();
            } else {
                holder = new ContactsAdapter.ContactViewHolder();
                convertView = inflater.inflate(R.layout.ver4_contact_item, null);
                holder.avatar = (CircleImageView) convertView.findViewById(R.id.contact_avatar);
                holder.avatar.getLayoutParams().width = AvatarManager.AVATAR_W_H;
                holder.avatar.getLayoutParams().height = AvatarManager.AVATAR_W_H;
                holder.avatar.setCornerRadius(SettingsManager.gerAvatarRadius());
                holder.trIcon = (ImageView) convertView.findViewById(R.id.contact_tr_icon);
                holder.nickView = (TextView) convertView.findViewById(R.id.contact_nick);
                holder.statusView = (TextView) convertView.findViewById(R.id.contact_status);
                holder.invite = (CheckBox) convertView.findViewById(R.id.contact_invite);
                holder.invite.setVisibility(View.VISIBLE);
                convertView.setTag(holder);
            }
            ContactListElement cle = null;
            if (contact != null) {
                cle = IMplusApp.getContactList().get(contact.getKey());
            }
            // Rows with no ContactRow, or whose key is no longer in the contact list, stay in the
            // adapter but are hidden with GONE. Because views are recycled, the other branch sets
            // VISIBLE again.
            if (contact == null || cle == null) {
                convertView.setVisibility(View.GONE);
            } else {
                convertView.setVisibility(View.VISIBLE);
                AvatarManager.displayAvatarForContact(cle, holder.avatar, this);
                // A blocked contact shows the blocked message with the lock icon. Otherwise the
                // psm is shown when it is non-empty (StringUtils.isNotEmpty is false for null or
                // ""), or else the status's default text. Both non-blocked cases use the status
                // image.
                if (cle.isBlocked()) {
                    holder.statusView.setText(IMplusApp.getInstance().getString(de.evrizo.R.string.blocked_contact_msg));
                    holder.statusView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.lock_icon, 0, 0, 0);
                } else {
                    String psm = contact.getPsm();
                    if (StringUtils.isNotEmpty(psm)) {
                        holder.statusView.setText(psm);
                        holder.statusView.setCompoundDrawablesWithIntrinsicBounds(ResourceManager
                                .getContactStatusImage(contact.getStatus()), 0, 0, 0);
                    } else {
                        holder.statusView.setText(ResourceManager.getPsmByStatus(contact.getStatus()));
                        holder.statusView.setCompoundDrawablesWithIntrinsicBounds(ResourceManager
                                .getContactStatusImage(contact.getStatus()), 0, 0, 0);
                    }
                }
                holder.nickView.setText(contact.getNick());
                // The favorite star comes from the live element. Non-favorites get all compound
                // drawables cleared, so a recycled view does not keep an old star.
                if (cle.getIsFavorite()) {
                    holder.nickView.setCompoundDrawablesWithIntrinsicBounds(ThemeUtils.getContactFavoriteStar(true), 0, 0, 0);
                } else {
                    holder.nickView.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
                }
                holder.trIcon.setImageResource(contact.getTransportIcon());
                // The checkbox is set from the row's flag before new listeners are attached.
                // Listeners are replaced on every bind because a recycled view may now show a
                // different ContactRow.
                holder.invite.setChecked(contact.isInvite());
                holder.invite.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (v != null) {
                            final CheckBox checkBox = (CheckBox) v;
                            contact.setInvite(checkBox.isChecked());
                        }
                    }
                });
                // Tapping anywhere on the row toggles the checkbox and copies its new state into
                // the ContactRow. Row taps and checkbox taps therefore both update the invite flag
                // that inviteUsers reads.
                convertView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (v != null) {
                            final CheckBox checkBox = (CheckBox) v.findViewById(R.id.contact_invite);
                            checkBox.setChecked(!checkBox.isChecked());
                            contact.setInvite(checkBox.isChecked());
                        }
                    }
                });
            }
            return convertView;
        }
    }
}
