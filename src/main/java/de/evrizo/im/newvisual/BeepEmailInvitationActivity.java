/*
 * Lets the user pick device contacts that have email addresses and send them an invitation through
 * an email app chooser. show() picks how it appears: with the tablet UI the nested fragment opens
 * as a dialog under tag "beep_email_invitation_fragment", and otherwise this activity starts and
 * hosts the same fragment under tag "fragment". The fragment loads up to 50 contacts on a worker
 * thread, sorts them by name and attaches an adapter on the UI thread. Checked state survives
 * recreation as one saved boolean per checked contact id. When READ_CONTACTS is missing on API
 * 23+, the activity gets the permission result (request code 100) and runs initControls() again.
 */
package de.evrizo.im.newvisual;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.widget.Toolbar;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.RelativeLayout;

import de.evrizo.im.base.IMplusApp;
import de.evrizo.im.model.DeviceContact;
import de.evrizo.im.model.DeviceContactView;
import de.evrizo.im.newvisual.components.SafeAlertDialog;
import de.evrizo.im.newvisual.components.SafeProgressDialog;
import de.evrizo.im.newvisual.model.DeviceContactAdapter;
import de.evrizo.im.util.Logger;
import de.evrizo.im.util.ThemeUtils;
import de.evrizo.im.util.UIUtils;
import de.evrizo.im.util.managers.DeviceContactsManager;
import de.evrizo.im.util.managers.FlurryManager;
import de.evrizo.implusfull.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class BeepEmailInvitationActivity extends BaseFragmentActivity {

    /**
     * Used by the menu handlers. It is set to a new instance on first creation, or to the instance
     * the fragment manager restored after recreation, so checkAll reaches the fragment that is
     * actually shown.
     */
    private BeepEMailInvitationFragment fragment;

    /**
     * The dialog tag used here is the one close() looks up to detach the dialog later.
     */
    public static void show(FragmentActivity activity) {
        if (IMplusApp.isTabletUI()) {
            BeepEMailInvitationFragment fragment = new BeepEMailInvitationFragment();
            fragment.setStyle(DialogFragment.STYLE_NO_TITLE, 0);
            fragment.show(activity.getSupportFragmentManager(), "beep_email_invitation_fragment");
        } else {
            Intent intent = new Intent(activity, BeepEmailInvitationActivity.class);
            activity.startActivity(intent);
        }

    }

    @Override
    public void onCreate(Bundle icicle) {
        super.onCreate(icicle);

        ThemeUtils.onActivityCreateSetTheme(this);
        setContentView(R.layout.ver6_beep_email_invitation_activity);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);

        // The title string comes from de.evrizo.R, not the app's own R class.
        toolbar.setTitle(de.evrizo.R.string.beep_invitation_email_title);
        toolbar.setLogo(null);
        setSupportActionBar(toolbar);

        // After recreation the fragment manager has already restored the fragment, so adding
        // another would stack a second copy. The tag lookup only rebinds the field.
        if (icicle == null) {
            fragment = new BeepEMailInvitationFragment();
            FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
            ft.replace(R.id.beepEMailInvitationFragment, fragment, "fragment");
            ft.commit();
        } else {
            fragment = (BeepEMailInvitationFragment) getSupportFragmentManager().findFragmentByTag("fragment");
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        getMenuInflater().inflate(R.menu.invite_menu, menu);
        return true;
    }

    /**
     * checkAll comes from BaseInviteDialogFragment. Any other item goes to the superclass, and its
     * result is returned.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = true;
        switch (item.getItemId()) {
            case R.id.checkAll:
                fragment.checkAll(true);
                break;
            case R.id.uncheckAll:
                fragment.checkAll(false);
                break;
            default:
                result = super.onOptionsItemSelected(item);
        }
        return result;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Code 100 matches the requestPermissions call in initControls. Only a grant of the single
        // requested permission reloads; on denial nothing happens here, and the progress dialog
        // was already cancelled before the request.
        if (requestCode == 100 && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            BeepEMailInvitationFragment fragment = (BeepEMailInvitationFragment) getSupportFragmentManager().findFragmentByTag("fragment");
            fragment.initControls();
        }
    }

    /**
     * Serves both as the activity's content and as the tablet dialog. The adapter field and the
     * selection helpers selectedItems, getCheckedUsersEmails and getCheckedUsersNames are
     * inherited from BaseInviteDialogFragment.
     */
    public static class BeepEMailInvitationFragment extends BaseInviteDialogFragment implements AdapterView.OnItemLongClickListener {
        /**
         * Upper bound passed to getEmailContacts.
         */
        private final int SHOW_USERS_COUNT = 50;

        /**
         * Kept because the adapter is built later on the loader thread, which reads this Bundle to
         * restore checks once the contacts exist.
         */
        private Bundle savedState;

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container,
                                 Bundle savedInstanceState) {
            return inflater.inflate(R.layout.ver6_beep_email_invite, container, false);
        }

        @Override
        public void onActivityCreated(Bundle savedInstanceState) {
            super.onActivityCreated(savedInstanceState);
            RelativeLayout relativeLayout = (RelativeLayout) BaseFragmentActivity.findViewById(this, R.id.beepEmailInviteLayout);
            if (IMplusApp.isTabletUI()) {
                // The dialog height is 70% of the screen: 1000 px gives 700.
                relativeLayout.getLayoutParams().height = (int) (IMplusApp.SCREEN_HEIGHT * .70);
            }
            savedState = savedInstanceState;
            initControls();

            // This runs only if the adapter already exists. A fresh instance gets its adapter
            // later from loadContacts, which applies savedState itself. Missing keys read as
            // false.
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
                    // Only checked contacts are written, keyed by the decimal id: id 42 becomes
                    // key "42" = true. Unchecked ones are left out and read back as false.
                    if (contact != null && contact.getTag() == Boolean.TRUE) {
                        savedInstanceState.putBoolean(Integer.toString(contact.getId()), true);
                    }
                }
            }
            super.onSaveInstanceState(savedInstanceState);
        }

        /**
         * Used on the phone UI only, where initControls registers the list for context menus. The
         * header is the name of the long-pressed contact.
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
         * Opens the device contact for the user info item. A null menu info returns false; every
         * other path returns the superclass result.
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
         * Tablet UI replacement for the context menu: a one-item dialog titled with the contact
         * name. It returns true so the long click is consumed.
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
         * Maps the name to a device contact id, where -1 means no match and nothing opens.
         * Otherwise it views the contacts URI, so id 17 becomes ".../contacts/17", from the active
         * activity. A missing viewer is only logged.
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
         * Runs from onActivityCreated and again after a permission grant. Each call makes a new
         * progress dialog and sets the long-press handling and the send listener again.
         */
        private void initControls() {
            final SafeProgressDialog progressDialog = new SafeProgressDialog(getActivity());
            progressDialog.setMessage(getString(de.evrizo.R.string.beep_invitation_loading));

            if (!getActivity().isFinishing()) progressDialog.show();

            final Button btnSend = (Button) BaseFragmentActivity.findViewById(this, R.id.btnSend);
            final ListView lstContacts = (ListView) BaseFragmentActivity.findViewById(this, R.id.lstUsers);

            if (!IMplusApp.isTabletUI()) {
                registerForContextMenu(lstContacts);
            } else {
                lstContacts.setOnItemLongClickListener(this);
            }

            // The runtime check applies on API 23+ only. The dialog is cancelled before asking
            // because no load starts until the grant callback calls back in. The request goes
            // through the host activity, so its result arrives in the activity's
            // onRequestPermissionsResult.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M &&
                    getContext().checkSelfPermission(Manifest.permission.READ_CONTACTS) != PackageManager.PERMISSION_GRANTED) {
                UIUtils.safeDialogCancel(progressDialog);
                getActivity().requestPermissions(new String[]{Manifest.permission.READ_CONTACTS}, 100);
            } else {
                loadContacts(progressDialog, lstContacts);
            }


            btnSend.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    int selectedItems = selectedItems();
                    // With nothing checked the button does nothing. Otherwise the checked
                    // contacts' addresses become recipients.
                    if (selectedItems > 0) createEmailIntent(getCheckedUsersEmails());
                }
            });
        }

        private void loadContacts(final SafeProgressDialog progressDialog, final ListView lstContacts) {
            // The contacts query runs off the UI thread. All view changes are posted back with
            // runOnUiThread.
            new Thread("email-contacts-loader") {
                public void run() {
                    ArrayList<DeviceContact> contacts = DeviceContactsManager.getInstance().getEmailContacts(SHOW_USERS_COUNT);
                    // With no email contacts, the list is skipped: the chooser opens with no
                    // recipients and the screen closes. getActivity is checked again inside the
                    // runnable because the fragment may detach before it runs.
                    if (contacts.size() == 0) {
                        UIUtils.safeDialogCancel(progressDialog);
                        if (getActivity() == null) return;
                        getActivity().runOnUiThread(new Runnable() {
                            public void run() {
                                if (getActivity() == null) return;
                                createEmailIntent(new String[0]);
                                close();
                            }
                        });
                    } else {
                        Logger.d("Email Invite items:" + contacts.size());
                        // Case-insensitive by name. A null contact or null name compares equal to
                        // anything.
                        Collections.sort(contacts, new Comparator<DeviceContact>() {
                            public int compare(DeviceContact o1, DeviceContact o2) {
                                if (o1 == null || o2 == null || o1.getName() == null || o2.getName() == null)
                                    return 0;
                                return o1.getName().compareToIgnoreCase(o2.getName());
                            }
                        });
                        FragmentActivity act = getActivity();
                        if (act != null) {
                            // The adapter is built and its checks restored from savedState before
                            // it is posted to the list, so the first draw already shows the
                            // restored selection.
                            adapter = new DeviceContactAdapter(act, contacts, DeviceContactView.EMAIL);
                            adapter.showCheckboxes(true);
                            if (savedState != null) {
                                for (DeviceContact contact : contacts) {
                                    if (contact != null)
                                        contact.setTag(savedState.getBoolean(Integer.toString(contact.getId())));
                                }
                            }
                            act.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    lstContacts.setAdapter(adapter);
                                }
                            });
                        }
                        // The dialog is cancelled here even when the activity is gone and no
                        // adapter was set.
                        UIUtils.safeDialogCancel(progressDialog);
                    }
                }
            }.start();
        }

        /**
         * EXTRA_EMAIL is set only when there are recipients. Only with exactly one recipient is
         * the first checked user's name appended to the header ("<header> <name>"). That relies on
         * getCheckedUsersNames having an entry whenever one address is passed.
         */
        private void createEmailIntent(String[] emails) {
            Intent sendIntent = new Intent(Intent.ACTION_SEND);
            if (emails.length > 0) sendIntent.putExtra(Intent.EXTRA_EMAIL, emails);

            String header;
            if (emails.length == 1) {
                header = getString(de.evrizo.R.string.beep_invitation_text_header) + " " + getCheckedUsersNames()[0];
            } else {
                header = getString(de.evrizo.R.string.beep_invitation_text_header);
            }

            // The subject is filled with the app name. The body is filled with the header and the
            // product page address.
            sendIntent.putExtra(Intent.EXTRA_SUBJECT, getString(de.evrizo.R.string.beep_invitation_subject, IMplusApp.APP_NAME));
            sendIntent.putExtra(Intent.EXTRA_TEXT, getString(de.evrizo.R.string.beep_invitation_email_text, header, "http://www.im-vendor.example/en/products/details.php?product=im&amp;platform=android"));

            // The message/rfc822 type narrows the chooser to email-capable apps. The event logs
            // the recipient count, so the no-contacts path logs "0". If no handler exists, an
            // alert with a single exit button is shown instead.
            sendIntent.setType("message/rfc822");
            try {
                startActivity(Intent.createChooser(sendIntent,
                        getString(de.evrizo.R.string.beep_invite_send_mail_header)));
                FlurryManager.logEvent("beep-invite-email-send", "friendsCount", Integer.toString(emails.length));
            } catch (ActivityNotFoundException e) {
                Logger.w("no email intent found");
                SafeAlertDialog.Builder builder = new SafeAlertDialog.Builder(getActivity(),
                        "Email intent not found alert");
                builder.setMessage(getActivity().getString(de.evrizo.R.string.cant_start_activity)).setCancelable(false).setPositiveButton(getActivity().getString(de.evrizo.R.string.exit), null);
                builder.show();
            }
        }

        /**
         * With the tablet UI this detaches the dialog found by the tag from show().
         * commitAllowingStateLoss avoids throwing when the state is already saved, since close
         * runs from a posted runnable. On phones the activity finishes.
         */
        private void close() {
            if (IMplusApp.isTabletUI()) {
                BaseDialogFragment fragment = (BaseDialogFragment) getActivity().getSupportFragmentManager().findFragmentByTag("beep_email_invitation_fragment");
                FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();
                ft.detach(fragment);
                ft.commitAllowingStateLoss();
            } else {
                final Activity act = getActivity();
                if (act != null) act.finish();
            }
        }
    }
}
