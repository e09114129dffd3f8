/*
 * Shows the device contacts that DeviceContactsManager reports as hidden, as a read-only list
 * without checkboxes, and lets the user open any of them in the system contacts app. show() opens
 * the nested fragment as a no-title dialog with the tablet UI, or starts this activity otherwise.
 * The fragment fetches and sorts contacts on a worker thread, then attaches the adapter on the UI
 * thread and cancels its progress dialog.
 */
package de.evrizo.im.newvisual;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.RelativeLayout;

import de.evrizo.im.base.IMplusApp;
import de.evrizo.im.model.DeviceContact;
import de.evrizo.im.model.DeviceContactView;
import de.evrizo.im.newvisual.components.SafeProgressDialog;
import de.evrizo.im.newvisual.model.DeviceContactAdapter;
import de.evrizo.im.util.Logger;
import de.evrizo.im.util.UIUtils;
import de.evrizo.im.util.managers.DeviceContactsManager;
import de.evrizo.implusfull.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class BeepHiddenDeviceContactsActivity extends BaseFragmentActivity {
    private BeepHiddenDeviceContactsFragment fragment;

    public static void show(FragmentActivity activity) {
        if (IMplusApp.isTabletUI()) {
            BeepHiddenDeviceContactsFragment fragment = new BeepHiddenDeviceContactsFragment();
            fragment.setStyle(DialogFragment.STYLE_NO_TITLE, 0);
            fragment.show(activity.getSupportFragmentManager(), "beep_hidden_device_contacts_fragment");
        } else {
            Intent intent = new Intent(activity, BeepHiddenDeviceContactsActivity.class);
            activity.startActivity(intent);
        }

    }

    @Override
    public void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        setContentView(R.layout.ver6_beep_hidden_contacts_activity);

        // Every onCreate, including after recreation, replaces the container's content with a
        // fresh untagged fragment.
        fragment = new BeepHiddenDeviceContactsFragment();
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        ft.replace(R.id.beepHiddenContactsFragment, fragment);
        ft.commit();
    }

    public static class BeepHiddenDeviceContactsFragment extends BaseDialogFragment implements AdapterView.OnItemLongClickListener {

        /**
         * Null until the loader thread assigns it. It is read by the menu callbacks and the state
         * save/restore.
         */
        private DeviceContactAdapter adapter;

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container,
                                 Bundle savedInstanceState) {
            return inflater.inflate(R.layout.ver6_beep_hidden_contacts, container, false);
        }

        @Override
        public void onActivityCreated(Bundle savedInstanceState) {
            super.onActivityCreated(savedInstanceState);
            final RelativeLayout relativeLayout = (RelativeLayout) BaseFragmentActivity.findViewById(this, R.id.beepHiddenContactsLayout);
            // The tablet dialog gets its own background and 70% of screen height (1000 px gives
            // 700); phones get a white background.
            if (IMplusApp.isTabletUI()) {
                relativeLayout.setBackgroundResource(R.color.two_panel_chat_background);
                relativeLayout.getLayoutParams().height = (int) (IMplusApp.SCREEN_HEIGHT * .70);
            } else {
                relativeLayout.setBackgroundResource(R.color.white);
            }

            initControls();

            // The adapter is assigned on the loader thread started by initControls, so this loop
            // only sees it if loading has already finished.
            if (savedInstanceState != null && adapter != null) {
                int size = adapter.getCount();
                for (int i = 0; i < size; i++) {
                    DeviceContact contact = adapter.getItem(i);
                    if (contact != null) {
                        boolean tag = savedInstanceState.getBoolean(Integer.toString(contact.getId()));
                        contact.setTag(tag);
                    }
                }
            }

        }

        @Override
        public void onSaveInstanceState(Bundle savedInstanceState) {
            if (adapter != null) {
                int size = adapter.getCount();
                for (int i = 0; i < size; i++) {
                    DeviceContact contact = adapter.getItem(i);
                    // Checked tags are saved by decimal contact id. Checkboxes are hidden here, so
                    // this only carries tags set elsewhere.
                    if (contact != null && contact.getTag() == Boolean.TRUE) {
                        savedInstanceState.putBoolean(Integer.toString(contact.getId()), true);
                    }
                }
            }
            super.onSaveInstanceState(savedInstanceState);
        }

        /**
         * Used on the phone UI only, where initControls registers the list; the header shows the
         * pressed contact's name.
         */
        @Override
        public void onCreateContextMenu(ContextMenu menu, View v,
                                        ContextMenu.ContextMenuInfo menuInfo) {
            super.onCreateContextMenu(menu, v, menuInfo);
            getActivity().getMenuInflater().inflate(R.menu.device_contact_context, menu);
            DeviceContact contact = adapter.getItem(((AdapterView.AdapterContextMenuInfo) menuInfo).position);
            menu.setHeaderTitle(contact.getName());
        }


        /**
         * Opens the device contact for the user info item. A missing menu info returns false, and
         * all other paths return the superclass result.
         */
        @Override
        public boolean onContextItemSelected(MenuItem item) {
            if (item == null) return super.onContextItemSelected(item);

            AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();

            if (info == null)
                return false;

            if (item.getItemId() == R.id.menuContextUserInfo) {
                DeviceContact contact = adapter.getItem(info.position);
                if (contact == null) return super.onContextItemSelected(item);
                showUserInfo(contact.getName());
            }
            return super.onContextItemSelected(item);

        }

        /**
         * Tablet UI path in place of the context menu: a one-item dialog with the contact's name
         * as title. The long press is always consumed.
         */
        @Override
        public boolean onItemLongClick(AdapterView<?> parent, View v,
                                       final int position, long id) {
            if (getActivity() != null) {
                CharSequence[] items = new CharSequence[1];
                items[0] = getString(de.evrizo.R.string.user_info);
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                final DeviceContact contact = (DeviceContact) parent.getItemAtPosition(position);
                builder.setTitle(contact.getName());
                builder.setItems(items, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int item) {
                        showUserInfo(contact.getName());
                    }
                });
                AlertDialog alert = builder.create();
                if (!getActivity().isFinishing()) alert.show();
            }
            return true;

        }

        /**
         * An id of -1 means the name matched no device contact, so nothing is opened. A missing
         * viewer app is logged and ignored.
         */
        private void showUserInfo(String contactName) {
            int idInDeviceCL = DeviceContactsManager.getInstance().getContactId(contactName);
            if (idInDeviceCL != -1) {
                try {
                    IMplusApp.getActiveActivity().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("content://com.android.contacts/contacts/" + idInDeviceCL)));
                } catch (ActivityNotFoundException ex) {
                    Logger.w("Can't show device contact info");
                }
            }
        }

        /**
         * Shows progress, sets list long-press handling by UI mode, then loads on a worker thread.
         * There is no permission step on this screen.
         */
        private void initControls() {
            final SafeProgressDialog progressDialog = new SafeProgressDialog(getActivity());
            progressDialog.setMessage(getString(de.evrizo.R.string.beep_invitation_loading));

            if (!getActivity().isFinishing()) progressDialog.show();

            final ListView lstContacts = (ListView) BaseFragmentActivity.findViewById(this, R.id.lstUsers);
            if (!IMplusApp.isTabletUI()) {
                registerForContextMenu(lstContacts);
            } else {
                lstContacts.setOnItemLongClickListener(this);
            }

            new Thread("hidden-contacts-loader") {
                public void run() {
                    ArrayList<DeviceContact> contacts = DeviceContactsManager.getInstance().getHiddenContacts();
                    Logger.d("hidden contacts count:" + contacts.size());
                    // Case-insensitive name order. A null contact or name sorts as an empty name
                    // instead of throwing.
                    Collections.sort(contacts, new Comparator<DeviceContact>() {
                        public int compare(DeviceContact o1, DeviceContact o2) {
                            String n1 = (o1 == null || o1.getName() == null) ? "" : o1.getName();
                            String n2 = (o2 == null || o2.getName() == null) ? "" : o2.getName();
                            return n1.compareToIgnoreCase(n2);
                        }
                    });
                    FragmentActivity act = getActivity();
                    if (act != null) {
                        // The adapter uses the account-name view without checkboxes, and is built
                        // off the UI thread but attached on it.
                        adapter = new DeviceContactAdapter(act, contacts, DeviceContactView.ACCOUNT_NAME);
                        adapter.showCheckboxes(false);
                        act.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                lstContacts.setAdapter(adapter);
                            }
                        });
                    }

                    // The dialog is cancelled even if the activity is gone and no adapter was
                    // attached.
                    UIUtils.safeDialogCancel(progressDialog);
                }
            }.start();


        }
    }
}
