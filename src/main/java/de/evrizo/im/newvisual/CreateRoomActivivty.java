package de.evrizo.im.newvisual;

import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;

import de.evrizo.im.base.IMplusApp;
import de.evrizo.im.net.TransportDescriptor;
import de.evrizo.im.util.ThemeUtils;
import de.evrizo.im.util.managers.FlurryManager;
import de.evrizo.implusfull.R;

import java.util.ArrayList;

import org.apache.commons.lang.StringUtils;

/**
 * Creates a group chat room on a connected account that supports XMPP rooms. The new room shows
 * up in the chats list when the gate reports it created.
 */
public class CreateRoomActivivty extends IMplusActivity {

    private final ArrayList<TransportDescriptor> accounts = new ArrayList<TransportDescriptor>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ThemeUtils.onActivityCreateSetTheme(this);
        setContentView(R.layout.create_room_activity);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        final Spinner accountsSpinner = (Spinner) findViewById(R.id.room_account);
        accountsSpinner.setAdapter(createAccountsAdapter(this, accounts));
        final EditText name = (EditText) findViewById(R.id.room_name);
        final EditText nick = (EditText) findViewById(R.id.room_nick);
        final CheckBox persistent = (CheckBox) findViewById(R.id.room_persistent);
        final CheckBox isPublic = (CheckBox) findViewById(R.id.room_public);

        findViewById(R.id.create_room_btn).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                int position = accountsSpinner.getSelectedItemPosition();
                if (position >= 0 && position < accounts.size()) {
                    TransportDescriptor td = accounts.get(position);
                    String nickName = nick.getText().toString().trim();
                    if (StringUtils.isEmpty(nickName)) {
                        nickName = td.getTransportDescriptorName();
                    }
                    FlurryManager.logAction("create-room", "CreateRoomActivivty");
                    IMplusApp.getTransport().createXMPPConferenceRoom(td.getTrID(), td.getLogin(), nickName,
                            name.getText().toString().trim(), persistent.isChecked(), isPublic.isChecked());
                    finish();
                }
            }
        });
    }

    /**
     * Fills accounts with the connected accounts that support XMPP rooms and returns their names.
     */
    static ArrayAdapter<String> createAccountsAdapter(IMplusActivity activity, ArrayList<TransportDescriptor> accounts) {
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(activity, android.R.layout.simple_spinner_item);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        for (TransportDescriptor td : IMplusApp.getTransport().getConnectedAccounts(false)) {
            if (TransportDescriptor.isServiceSupportXMPPConference(td.getTrID())) {
                accounts.add(td);
                adapter.add(td.getTransportDescriptorName());
            }
        }
        return adapter;
    }
}
