/*
 * Lets the user add a contact to one of the connected accounts that support adding contacts, or,
 * for transport 'H', send the user to a web page instead. onCreate fills the transport spinner,
 * preselects the account named in the intent extras and wires the listeners; each spinner
 * selection refills the group spinner and switches the form between three layouts keyed by the
 * transport id character. addContact reads the form, rejects IDs already in the contact list for
 * that account, validates the ID and sends the add request through the shared transport. For 'H'
 * it stores the login in the static SettingsManager.showDialogExtras and shows dialog 2, whose
 * confirm button opens the URL built by getFetionAddUserURL. The selectedPosition field is shared
 * between the spinner listener and the adapter's dropdown check mark.
 */
package de.evrizo.im.newvisual;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckedTextView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.SpinnerAdapter;
import android.widget.TextView;
import android.widget.Toast;

import de.evrizo.im.base.IMplusApp;
import de.evrizo.im.model.ContactListElement;
import de.evrizo.im.net.TransportDescriptor;
import de.evrizo.im.newvisual.components.SafeAlertDialog;
import de.evrizo.im.util.Informer;
import de.evrizo.im.util.Logger;
import de.evrizo.im.util.ThemeUtils;
import de.evrizo.im.util.UIUtils;
import de.evrizo.im.util.Utils;
import de.evrizo.im.util.managers.FlurryManager;
import de.evrizo.im.util.managers.KeyboardManager;
import de.evrizo.im.util.managers.ResourceManager;
import de.evrizo.im.util.managers.SettingsManager;
import de.evrizo.implusfull.R;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.LinkedList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang.StringUtils;

public class AddContactActivity extends IMplusActivity {

    private EditText addid;
    private EditText addname;
    private Spinner groups;
    private Spinner transports;
    private Button createGroupButton;
    /**
     * Last position reported by the transport spinner listener; it starts at 0, so the first entry
     * is selected and checked until the user picks another.
     */
    private int selectedPosition;
    /**
     * Last toast shown by isContactIDCorrect, handed back to Informer on each new message so the
     * helper can work with the previous toast.
     */
    private Toast shownToast;
    private TextView groupsLabel;

    /**
     * Spinner adapter over a fixed list of transport descriptors, showing each entry's name and
     * its transport icon; it is an inner class so the dropdown can read the activity's
     * selectedPosition.
     */
    public class TransportSpinnerAdapater extends BaseAdapter implements SpinnerAdapter {

        private final List<TransportDescriptor> content;
        private final Activity activity;

        public TransportSpinnerAdapater(final List<TransportDescriptor> content, final Activity activity) {
            this.content = content;
            this.activity = activity;
        }

        @Override
        public int getCount() {
            return content.size();
        }

        @Override
        public TransportDescriptor getItem(final int position) {
            return content.get(position);
        }

        @Override
        public long getItemId(final int position) {
            return position;
        }

        /**
         * Returns a view to display the selected item
         */
        @Override
        public View getView(final int position, final View convertView, final ViewGroup parent) {

            // A new row is inflated on every call rather than reusing convertView, so each row
            // starts from the layout's defaults.
            final View spinnerEntry = activity.getLayoutInflater().inflate(R.layout.ver4_spinner_item_witn_icon, null);

            final TextView contactName = (TextView) spinnerEntry.findViewById(R.id.spinnerEntryItemText);

            final ImageView contactImage = (ImageView) spinnerEntry.findViewById(R.id.spinnerEntryItemIcon);

            // Out-of-range positions leave the freshly inflated row unfilled instead of throwing
            // from content.get.
            if ((position >= 0) && (position < content.size())) {

                final TransportDescriptor currentEntry = content.get(position);

                contactName.setText(currentEntry.getTransportDescriptorName());

                contactImage.setImageResource(ResourceManager.getTransportIconByStatus(currentEntry.getTrID(), 1));
            }

            return spinnerEntry;
        }

        /**
         * Returns the dropdown list item view 
         */
        @Override
        public View getDropDownView(final int position, final View convertView, final ViewGroup parent) {

            final View spinnerEntry = activity.getLayoutInflater().inflate(R.layout.ver4_spinner_dropdown_item_witn_icon, null);

            final CheckedTextView contactName = (CheckedTextView) spinnerEntry.findViewById(R.id.spinnerEntryItemText);

            // Only the row whose index equals selectedPosition gets the check mark; because every
            // row is newly inflated, all others stay unchecked.
            if (position == selectedPosition) {
                contactName.setChecked(true);
            }

            final ImageView contactImage = (ImageView) spinnerEntry.findViewById(R.id.spinnerEntryItemIcon);

            if ((position >= 0) && (position < content.size())) {

                final TransportDescriptor currentEntry = content.get(position);

                contactName.setText(currentEntry.getTransportDescriptorName());

                contactImage.setImageResource(ResourceManager.getTransportIconByStatus(currentEntry.getTrID(), 1));
            }

            return spinnerEntry;
        }

    }

    /** Called when the activity is first created. */
    @Override
    public void onCreate(final Bundle icicle) {
        super.onCreate(icicle);

        ThemeUtils.onActivityCreateSetTheme(this);
        
        // Both layouts must contain every view id looked up below, since findViewById results are
        // cast and used without null checks.
        if(IMplusApp.isTabletUI()){
            setContentView(R.layout.tablet_add_contact_layout);
        } else {
            setContentView(R.layout.ver6_addcontact_activity);
        }

        final android.support.v7.widget.Toolbar toolbar = (android.support.v7.widget.Toolbar) findViewById(R.id.toolbar);
        toolbar.setTitle(getString(de.evrizo.R.string.add_contact));
        setSupportActionBar(toolbar);

        Bundle extras = null;

        String contactsID = "";
        String nickname = "";

        if (getIntent() != null) {
            extras = getIntent().getExtras();
        }

        transports = (Spinner) findViewById(R.id.transports);

        // Holds only the descriptors offered for adding; its order is the spinner order and the
        // index used by selectedPosition.
        final List<TransportDescriptor> spinnerContent = new LinkedList<TransportDescriptor>();

        addid = (EditText) findViewById(R.id.addid);

        // Missing extras leave contactsID as an empty string, so the ID field starts empty.
        if (extras != null) {
            contactsID = extras.getString("contactid");
        }

        if (extras != null) {
            nickname = extras.getString("nickname");
        }

        addid.setText(contactsID);
        addname = (EditText) findViewById(R.id.addname);

        // The nickname is applied only when non-empty, so a null or empty extra leaves the field's
        // layout default.
        if (!StringUtils.isEmpty(nickname)) {
            addname.setText(nickname);
        }

        addname.setInputType(EditorInfo.TYPE_TEXT_FLAG_CAP_SENTENCES | EditorInfo.TYPE_CLASS_TEXT);

        // Keeps only accounts that are connected and support contact adding; if none qualify, the
        // spinner is empty and getSelectedTransportID later yields '?'.
        for (final Enumeration<TransportDescriptor> e = IMplusApp.getTransport().getDescriptors().elements(); e.hasMoreElements();) {
            final TransportDescriptor td = e.nextElement();
            if (td.isConnected() && td.isSupportContactAdd()) {
                spinnerContent.add(td);
            }
        }

        final TransportSpinnerAdapater adapter = new TransportSpinnerAdapater(spinnerContent, this);

        transports.setAdapter(adapter);

        // selectedPosition is still 0 here, so this picks the first transport before any account
        // from the extras is matched.
        transports.setSelection(selectedPosition);

        final char trId = this.getSelectedTransportID();

        // Sets the ID keyboard for the initial transport, before the listener exists; later
        // changes are handled inside onItemSelected.
        addid.setInputType(TransportConfActivity.getInputTypeByTransport(trId));

        transports.setOnItemSelectedListener(new Spinner.OnItemSelectedListener() {

            @Override
            public void onItemSelected(final AdapterView<?> parent, final View v, final int position, final long id) {
                // Groups are refilled first, so the visibility set by
                // changeSomeComponentsVisibility below overrides fillgroupList's choice; for
                // transports other than 'H' the group spinner is thus shown even when empty.
                fillgroupList();

                final char tr = getSelectedTransportID();

                addid.setInputType(TransportConfActivity.getInputTypeByTransport(tr));
                // Three modes: 'K' hides the create-group button but keeps the form, 'H' hides the
                // button and the form fields and relabels the add button, and every other
                // transport shows everything.
                if (tr == 'K') {
                    createGroupButton.setVisibility(View.GONE);
                    changeSomeComponentsVisibility(View.VISIBLE);
                    ((Button) findViewById(R.id.add_contact_btn)).setText(de.evrizo.R.string.add_contact);
                } else if (tr == 'H') {
                    createGroupButton.setVisibility(View.GONE);
                    changeSomeComponentsVisibility(View.GONE);
                    ((Button) findViewById(R.id.add_contact_btn)).setText(de.evrizo.R.string.continue_add_fetion_user);
                } else {
                    createGroupButton.setVisibility(View.VISIBLE);
                    changeSomeComponentsVisibility(View.VISIBLE);
                    ((Button) findViewById(R.id.add_contact_btn)).setText(de.evrizo.R.string.add_contact);
                }
                // Recorded after the UI switch so the next dropdown opening checks the newly
                // chosen row.
                selectedPosition = position;
            }

            @Override
            public void onNothingSelected(final AdapterView<?> parent) {
                // Do nothing.
            }
        });

        if (extras != null) {
            final String login = extras.getString("login");
            int i;
            // Linear search for the account whose login equals the "login" extra; a null or
            // unknown login never matches, so i ends at getCount() and the default selection
            // stays.
            for (i = 0; i < adapter.getCount() && !adapter.getItem(i).getLogin().equals(login); i++) {
                ;
            }
            if (i < adapter.getCount()) {
                transports.setSelection(i);
            }
        }

        groupsLabel = (TextView) findViewById(R.id.select_groups_label_field);
        groups = (Spinner) findViewById(R.id.groups_choice_field);
        // Must run after groupsLabel and groups are assigned, since fillgroupList sets both views'
        // visibility.
        fillgroupList();

        createGroupButton = (Button) findViewById(R.id.add_group_btn);

        // Applies the mode for the initially selected transport; unlike the listener, the 'K'
        // branch here leaves the button text and form visibility as the layout set them.
        final char tr = this.getSelectedTransportID();
        if (tr == 'K') {
            createGroupButton.setVisibility(View.GONE);
        } else if (tr == 'H') {
            createGroupButton.setVisibility(View.GONE);
            changeSomeComponentsVisibility(View.GONE);
            ((Button) findViewById(R.id.add_contact_btn)).setText(de.evrizo.R.string.continue_add_fetion_user);
        } else {
            ((Button) findViewById(R.id.add_contact_btn)).setText(de.evrizo.R.string.add_contact);
        }

        // The toolbar menu offers the same two actions, logged with a different source label.
        createGroupButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(final View v) {
                FlurryManager.logAction("create-group", "add-acc-dialog-btn");
                createGroup();
            }
        });

        findViewById(R.id.add_contact_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                FlurryManager.logAction("add-contact", "add-acc-dialog-btn");
                addContact();
            }
        });
    }
    
    /**
     * change visibility of some components on the view.
     * 
     * @param v is parameter for visibility of same components on AddContact Activity
     */    
    private void changeSomeComponentsVisibility(int v){
        // Hides or shows the group label and spinner, the nickname label and field, and the
        // contact ID field and its label as one set.
        findViewById(R.id.select_groups_label_field).setVisibility(v);
        findViewById(R.id.groups_choice_field).setVisibility(v);
        findViewById(R.id.nick_label).setVisibility(v);
        findViewById(R.id.addname).setVisibility(v);
        findViewById(R.id.addid).setVisibility(v);
        findViewById(R.id.addid_label).setVisibility(v);
    }

    // **********************************************************************************************
    // Event handlers
    // **********************************************************************************************

    @Override
    public void onPause() {
        super.onPause();
        // Hides the soft keyboard when the screen is paused so it does not stay open over the next
        // screen.
        KeyboardManager.hideKeyboardForActivity(this);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        super.onCreateOptionsMenu(menu);

        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.add_contact, menu);

        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu){
        
        // For 'H' the add item is relabelled and group creation hidden, matching the button layout
        // set in onItemSelected.
        if(getSelectedTransportID() == 'H'){
            menu.findItem(R.id.menuAddContact).setTitle(de.evrizo.R.string.continue_add_fetion_user);
            menu.findItem(R.id.menuCreateGroup).setVisible(false);
        }
        
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        boolean retValue = true;

        // Home closes the screen; the two action items run the same code as the on-screen buttons.
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                break;
            case R.id.menuCreateGroup:
                FlurryManager.logAction("create-group", "AddContactActivity");
                createGroup();
                break;
            case R.id.menuAddContact:
                FlurryManager.logAction("add-contact", "AddContactActivity");
                addContact();
                break;
            default:
                retValue = super.onOptionsItemSelected(item);
                break;
        }


        return retValue;
    }

    @Override
    protected Dialog onCreateDialog(final int id) {

        Logger.d("Show dialog " + id + " in " + getClass().getSimpleName());

        Dialog dialog = null;

        switch (id) {

            // Dialog 1 reports that the contact is already in the list; its OK button has no extra
            // action and the dialog simply closes.
            case 1:
                dialog = new AlertDialog.Builder(this).setMessage(IMplusApp.getInstance().getResources().getString(de.evrizo.R.string.contact_already_in_CL)).setPositiveButton(
                        IMplusApp.getInstance().getResources().getString(de.evrizo.R.string.ok), new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(final DialogInterface dialog, final int which) {
                            }
                        }).create();
                break;

            case 2:
                // onCreateDialog gets no Bundle, so the login is passed through the static
                // SettingsManager.showDialogExtras set in addContact; a managed dialog is created
                // only on its first showDialog call, so it keeps the login read then.
                final String login = SettingsManager.showDialogExtras.getString("login");

                dialog = new SafeAlertDialog.Builder(this, "Add fetion user").setMessage(de.evrizo.R.string.add_fetion_user_desc).setPositiveButton(getString(de.evrizo.R.string.continue_add_fetion_user),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                String url = getFetionAddUserURL(login);
                                // Makes sure the URL has a scheme so the VIEW intent can be
                                // resolved to a browser.
                                if (!url.startsWith("https://") && !(url.startsWith("http://"))){
                                    url = "http://" + url;
                                }
                                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                                startActivityForResult(intent, 0);
                                // The screen is closed right after the browser is launched, so no
                                // result is handled here.
                                finish();
                                
                            }
                        }
                ).setNegativeButton(getString(de.evrizo.R.string.cancel), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        // Cancelling also closes the whole screen, not just the dialog.
                        UIUtils.safeDialogCancel(dialogInterface);
                        finish();
                    }
                }).create();
                break;
        }

        return dialog;
    }

    // **********************************************************************************************
    // Logic
    // **********************************************************************************************

    private void fillgroupList() {

        final char tr = getSelectedTransportID();
        final String login = getSelectedAccount();

        // Looks up the descriptor for the selected transport and account; with no selection it is
        // called with '?' and a null login.
        final TransportDescriptor trDesc = IMplusApp.getTransport().getDescriptor(tr, login);
        final ArrayList<String> groupsList;
        if (trDesc != null) {
            groupsList = trDesc.getGroups();
        } else {
            // An empty list stands in when no descriptor is found, so the adapter and the size
            // check below still work.
            groupsList = new ArrayList<String>();
        }

        final ArrayAdapter<String> groupsAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, groupsList);
        groupsAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        groups.setAdapter(groupsAdapter);
        // With no groups the spinner and its label are hidden; addContact then sends an empty
        // group id.
        if (groupsList.size() < 1) {
            groups.setVisibility(View.GONE);
            groupsLabel.setVisibility(View.GONE);
        } else {
            groups.setVisibility(View.VISIBLE);
            groupsLabel.setVisibility(View.VISIBLE);
        }
    }

    private char getSelectedTransportID() {
        final Object trObj = transports.getSelectedItem();
        // '?' stands for "nothing selected", which isContactIDCorrect rejects.
        return (trObj != null) ? ((TransportDescriptor) trObj).getTrID() : '?';
    }

    private String getSelectedAccount() {
        final Object selAcc = transports.getSelectedItem();
        return (selAcc != null) ? ((TransportDescriptor) selAcc).getLogin() : null;
    }

    /**
     * Checks the contact ID against per-transport rules, shows a toast for each rule broken and
     * returns false; transports with no rule here pass.
     */
    private boolean isContactIDCorrect(final char tr, final String contactID) {
        if (tr == 'M') {
            final Pattern msnMail = Pattern.compile(".+@.+\\.[a-z]+");
            final Matcher m = msnMail.matcher(contactID);
            if (!m.matches()) {
                
                shownToast = Informer.showNormalToast(this, shownToast,
                        getString(de.evrizo.R.string._illegal_msn_contact_id),
                        Toast.LENGTH_LONG, Gravity.BOTTOM, 0, 0);
                return false;
            }
        } else if (tr == 'A') {
            // An ID that matches the same email pattern passes at once; any other ID must be 3 to
            // 16 characters long and not start with a digit, so "ab" fails on length and "1abc" on
            // the first character.
            final Pattern aolst = Pattern.compile(".+@.+\\.[a-z]+");
            final Matcher m = aolst.matcher(contactID);
            if (!m.matches()) {
                // Incorrect as email address, don't do just two checks - will forbid correct id
                if ((contactID.length() < 3) || (contactID.length() > 16)) {
                    shownToast = Informer.showNormalToast(this, shownToast,
                            getString(de.evrizo.R.string._illegal_aol_length_contact_id),
                            Toast.LENGTH_LONG, Gravity.BOTTOM, 0, 0);
                    return false;
                }
                if (Character.isDigit(contactID.charAt(0))) {
                    shownToast = Informer.showNormalToast(this, shownToast,
                            getString(de.evrizo.R.string._illegal_aol_letter_contact_id),
                            Toast.LENGTH_LONG, Gravity.BOTTOM, 0, 0);
                    return false;
                }
            }
        } else if (tr == '?') {
            // No transport is selected; the check fails without a toast.
            return false;
        }
        return true;
    }

    private void addContact() {

        final char tr = getSelectedTransportID();
        final String login = getSelectedAccount();

        // Every transport but 'H' adds the contact directly; 'H' goes through dialog 2 instead.
        if (tr != 'H') {
            String contactID = addid.getText().toString().trim();
            final String contactNick = addname.getText().toString().trim();
            String grpID = "";

            // The group is read only when the spinner has groups, shown or not; otherwise an empty
            // group id is sent.
            if (groups.getCount() > 0) {
                grpID = groups.getSelectedItem().toString();
            }

            if (tr == 'G' && contactID != null) {
                if (!contactID.endsWith("@gmail.com")) {
                    contactID += "@gmail.com";
                }
            }

            for (final Enumeration<ContactListElement> e = IMplusApp.getContactList().elements(); e.hasMoreElements();) {
                final ContactListElement cle = e.nextElement();

                // A duplicate must be on the same transport and account and come from the contact
                // list; for 'Y', entries in the address-book group are never treated as
                // duplicates.
                if ((cle.getTransport() == tr) && (cle.getLgn().equals(login))
                        && !(tr == 'Y' && cle.getGroupID().equals(getString(de.evrizo.R.string.address_book))) && cle.isFromCL()) {

                    if (cle.getID().equals(contactID)) {
                        // showDialog is skipped while the activity is finishing, but the method
                        // still returns without sending.
                        if (!isFinishing()) {
                            showDialog(1);
                        }
                        return;
                    }

                }
            }

            // The raw trimmed field is what gets validated and sent.
            contactID = this.addid.getText().toString().trim();
            if (contactID.length() > 0) {
                // The screen closes only after a valid ID is sent; an invalid ID leaves it open
                // with the toast shown by the check.
                if (isContactIDCorrect(tr, contactID)) {
                    IMplusApp.getTransport().sendAddContact(tr, login, contactID, contactNick, grpID);
                    this.finish();
                }
            } else {
                new SafeAlertDialog.Builder(this, "Contact can't be empty").setMessage(de.evrizo.R.string._contactid_cantbe_empty).setNeutralButton(de.evrizo.R.string.close, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int whichButton) {
                        // Closing the empty-ID dialog moves focus back to the ID field.
                        addid.requestFocus();
                    }
                }).show();
            }
        } else {
            final Bundle bundle = new Bundle();
            bundle.putString("login", login);
            // Hands the account login to onCreateDialog through the static field, since dialog ids
            // carry no arguments.
            SettingsManager.showDialogExtras = bundle;
            showDialog(2);
        }
    }

    private String getFetionAddUserURL(String login) {
        final StringBuilder url = new StringBuilder();
        
        String gateUrl = SettingsManager.getLastGateConnectedWithoutPort();
        if (!gateUrl.startsWith("http://") && !gateUrl.startsWith("https://")){
            gateUrl = "http://" + gateUrl;
        }
        gateUrl = gateUrl+":80";
        
        url.append(gateUrl); 
        url.append(SettingsManager.getFetionAddBuddyUrl());
        // The login and the current session id are URL-encoded as the lgn and sid query
        // parameters.
        url.append("?lgn="+Utils.urlEncoding(login));
        url.append("&sid="+Utils.urlEncoding(IMplusApp.getTransport().getPoster().getSessionID()));
        
        return url.toString();
    }

    /**
     * Adds a new group name to the group spinner only; no request is sent here, and the name
     * reaches the server only as the group id of a later add.
     */
    private void createGroup() {
        final EditText newgroup = new EditText(this);
        newgroup.setInputType(EditorInfo.TYPE_TEXT_FLAG_CAP_SENTENCES | EditorInfo.TYPE_CLASS_TEXT);
        new SafeAlertDialog.Builder(this, "Create group").setTitle(de.evrizo.R.string.insert_new_group).setView(newgroup).setPositiveButton(de.evrizo.R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(final DialogInterface dialog, final int whichButton) {
                final String groupName = newgroup.getText().toString();
                // An empty name is ignored; the name is not trimmed, so a name of only spaces is
                // accepted.
                if (!groupName.equals("")) {
                    final ArrayAdapter<String> groupsAdapter = (ArrayAdapter<String>) groups.getAdapter();
                    // The address-book group name and names already in the spinner are rejected
                    // without any message.
                    if (!groupName.equals(IMplusApp.getInstance().getString(de.evrizo.R.string.address_book))
                            && (groupsAdapter.getPosition(groupName) < 0)) {
                        groupsAdapter.add(groupName);
                        // The new group becomes the selection, so addContact sends it as the group
                        // id.
                        groups.setSelection(groupsAdapter.getPosition(groupName));

                        // With one group or fewer the spinner stays hidden; a first group added to
                        // an empty list is hidden but still selected and still sent, since
                        // addContact checks only getCount().
                        if (groupsAdapter.getCount() <= 1) {
                            groups.setVisibility(View.GONE);
                            groupsLabel.setVisibility(View.GONE);
                        } else {
                            groups.setVisibility(View.VISIBLE);
                            groupsLabel.setVisibility(View.VISIBLE);
                        }
                    }
                }
            }
        })

        .setNegativeButton(de.evrizo.R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(final DialogInterface dialog, final int whichButton) {
            }
        }).show();
    }
}
