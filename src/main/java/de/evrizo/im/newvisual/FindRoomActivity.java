package de.evrizo.im.newvisual;

import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;

import de.evrizo.im.base.IMplusApp;
import de.evrizo.im.net.NetListener;
import de.evrizo.im.net.TransportDescriptor;
import de.evrizo.im.util.ThemeUtils;
import de.evrizo.im.util.managers.FlurryManager;
import de.evrizo.im.xmpp.XMPPRoom;
import de.evrizo.implusfull.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Searches the group chat rooms of a connected account that supports XMPP rooms; a tap on a found
 * room joins it.
 */
public class FindRoomActivity extends IMplusActivity {

    private final ArrayList<TransportDescriptor> accounts = new ArrayList<TransportDescriptor>();
    private final ArrayList<XMPPRoom> rooms = new ArrayList<XMPPRoom>();
    private ArrayAdapter<String> roomsAdapter;

    private final NetListener netListener = new NetListener() {
        @Override
        public void roomListReceived(char trID, String login, final List<XMPPRoom> list) {
            IMplusApp.mHandler.post(new Runnable() {
                public void run() {
                    rooms.clear();
                    roomsAdapter.clear();
                    if (list != null) {
                        for (XMPPRoom room : list) {
                            rooms.add(room);
                            roomsAdapter.add(room.getName() != null ? room.getName() : room.getID());
                        }
                    }
                }
            });
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ThemeUtils.onActivityCreateSetTheme(this);
        setContentView(R.layout.find_room_activity);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        final Spinner accountsSpinner = (Spinner) findViewById(R.id.room_account);
        accountsSpinner.setAdapter(CreateRoomActivivty.createAccountsAdapter(this, accounts));
        final EditText host = (EditText) findViewById(R.id.room_host);
        final EditText name = (EditText) findViewById(R.id.room_name);

        ListView list = (ListView) findViewById(android.R.id.list);
        roomsAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1);
        list.setAdapter(roomsAdapter);
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                XMPPRoom room = rooms.get(position);
                TransportDescriptor td = IMplusApp.getTransport().getDescriptor(room.getTransport(), room.getLogin());
                if (td != null) {
                    FlurryManager.logAction("join-room", "FindRoomActivity");
                    IMplusApp.getTransport().joinXMPPConferenceRoom(td.getTrID(), td.getLogin(), td.getTransportDescriptorName(), room.getID(), "", 0);
                    finish();
                }
            }
        });

        findViewById(R.id.find_room_btn).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                int position = accountsSpinner.getSelectedItemPosition();
                if (position >= 0 && position < accounts.size()) {
                    TransportDescriptor td = accounts.get(position);
                    IMplusApp.getTransport().discoverXMPPConferenceRooms(td.getTrID(), td.getLogin(),
                            host.getText().toString().trim(), name.getText().toString().trim(), 0);
                }
            }
        });
        IMplusApp.getTransport().addNetListener(netListener);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        IMplusApp.getTransport().removeNetListener(netListener);
    }
}
