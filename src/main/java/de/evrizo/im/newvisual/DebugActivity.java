/*
 * Debug settings screen for choosing the gate connection, the optional custom host and ports, SSL,
 * and client statistics mode, and for sending or printing logs. onCreate fills the two spinners
 * and the checkbox from SettingsManager. The gate spinner's listener toggles SSL and shows or
 * hides the custom-host fields through showFields. saveSettings writes everything back and runs on
 * pause, on the back key and when instance state is saved. On back, a change to the stored
 * CONNECT_VIA index offers to exit the app.
 */
package de.evrizo.im.newvisual;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import de.evrizo.im.base.IMplusApp;
import de.evrizo.im.net.Poster;
import de.evrizo.im.net.URLProvider;
import de.evrizo.im.newvisual.components.SafeAlertDialog;
import de.evrizo.im.util.FeedbackUtility;
import de.evrizo.im.util.Logger;
import de.evrizo.im.util.avatars.AvatarManager;
import de.evrizo.im.util.managers.FlurryManager;
import de.evrizo.im.util.managers.SettingsManager;
import de.evrizo.implusfull.R;

import org.apache.commons.lang.StringUtils;

public class DebugActivity extends IMplusActivity {

    private TextView connectLabel;
    private TextView connectLabelPort;
    private TextView connectLabelAvatarPort;
    private Button emailLogsBtn;
    private EditText customGateText;
    private EditText customGatePortText;
    private EditText customAvatarPortText;
    private Spinner gates;
    private Spinner enableFlurry;
    private CheckBox sslBox;
    private String choices[];
    /**
     * Index of the "Custom IP" entry in choices. It is set only when that entry is selected and is
     * used by saveSettings as the slot to overwrite in the gate URL table.
     */
    private int positionCustom = -1;
    /**
     * The order matters because the selected index is stored as clientStatsKey, so index 2 means
     * "Determine by Gate".
     */
    private static final String flurrychoices[] = new String[] { "Enable", "Disable", "Determine by Gate" };

    protected void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        setTitle("Branch: " + IMplusApp.getBranchModif());
        setContentView(R.layout.debug_settings);
        connectLabel = ((TextView) findViewById(R.id.connecttitle));
        connectLabelPort = ((TextView) findViewById(R.id.connecttitleport));
        connectLabelAvatarPort = ((TextView) findViewById(R.id.connecttitleavatarport));
        customGateText = ((EditText) findViewById(R.id.connectcustomgateip));
        customGatePortText = ((EditText) findViewById(R.id.connectcustomport));
        customAvatarPortText = (EditText) findViewById(R.id.connectcustomavatarport);
        emailLogsBtn = (Button) findViewById(R.id.debug_email_logs_btn);

        gates = ((Spinner) findViewById(R.id.servers));
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, R.layout.spinner_item);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        gates.setAdapter(adapter);
        choices = URLProvider.URL_CHOICE_LABELS;
        for (String choice : choices) {
            adapter.add(choice);
        }

        // The stored CONNECT_VIA value is the spinner index itself, so it maps straight to an
        // entry in URL_CHOICE_LABELS.
        int ind = SettingsManager.getIntProperty("CONNECT_VIA", 0);
        gates.setSelection(ind);

        gates.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            public void onItemSelected(AdapterView<?> parent, View v, int position, long id) {
                Logger.i("Select gate: " + choices[position]);
                // Picking the first gate forces SSL on, and the second or third forces it off. Any
                // other entry leaves the checkbox and the stored flag unchanged.
                if (position == 0) {
                    sslBox.setChecked(true);
                    SettingsManager.setBooleanProperty("connectbyssl", true);
                }
                if ((position == 1) || (position == 2)) {
                    sslBox.setChecked(false);
                    SettingsManager.setBooleanProperty("connectbyssl", false);
                }
                // The custom entry is found by its label text rather than by index, and its
                // position is remembered for saveSettings.
                if (StringUtils.equals("Custom IP", choices[position])) {
                    positionCustom = position;
                    showFields(true);
                } else {
                    showFields(false);
                }
            }

            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        emailLogsBtn.setOnClickListener(new View.OnClickListener() {

            public void onClick(View view) {
                FeedbackUtility.emailDebugLogsToSupport(DebugActivity.this);
            }
        });

        enableFlurry = ((Spinner) findViewById(R.id.flurrychoise));
        ArrayAdapter<String> flurryadapter = new ArrayAdapter<String>(this, R.layout.spinner_item);
        flurryadapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        enableFlurry.setAdapter(flurryadapter);
        for (String flurrychoice : flurrychoices) {
            flurryadapter.add(flurrychoice);
        }

        // The default 2 selects "Determine by Gate" when the key has never been saved.
        int stats = SettingsManager.getIntProperty("clientStatsKey", 2 /*determine*/);
        enableFlurry.setSelection(stats);

        sslBox = ((CheckBox) (findViewById(R.id.sslbox)));
        sslBox.setChecked(SettingsManager.connectWithSSL());

        Button printAllSetingToLog = ((Button) (findViewById(R.id.printSettingsToLog)));
        printAllSetingToLog.setOnClickListener(new View.OnClickListener() {

            public void onClick(View view) {
                SettingsManager.printAllSettingsToLog();
                Toast toast = Toast.makeText(IMplusApp.getInstance(), "All Settings are printed to log", Toast.LENGTH_SHORT);
                toast.show();
            }
        });
    }

    protected void showFields(boolean visible) {
        setVisibilityToField(connectLabel, visible);
        setVisibilityToField(customGateText, visible);
        setVisibilityToField(connectLabelPort, visible);
        setVisibilityToField(customGatePortText, visible);
        setVisibilityToField(connectLabelAvatarPort, visible);
        setVisibilityToField(customAvatarPortText, visible);

        if (visible) {
            // Stored values are loaded into the fields only when they become visible. A stored
            // port of 0 counts as unset, so the port field keeps whatever text it already had.
            String custom = SettingsManager.getStringProperty("customgateurl", "");
            customGateText.setText(custom);
            int port = SettingsManager.getIntProperty("customgateport", 0);
            if (port != 0) {
                customGatePortText.setText(String.valueOf(port));
            }
            custom = SettingsManager.getStringProperty("customavatarport", "");
            customAvatarPortText.setText(custom);
        }
        // This uses the saved CONNECT_VIA value, not the current spinner selection, so the "Using
        // Gate" line reflects the last saved choice.
        int ind = SettingsManager.getIntProperty("CONNECT_VIA", 0);
        if (ind != 0) {
            ((TextView) findViewById(R.id.gate_address)).setText("Using Gate: " + URLProvider.getConnectUrl());
            ((TextView) findViewById(R.id.gate_address)).setVisibility(View.VISIBLE);
        } else {
            ((TextView) findViewById(R.id.gate_address)).setVisibility(View.GONE);
        }
    }

    private void setVisibilityToField(View f, boolean visible) {
        f.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    protected void onPause() {
        super.onPause();
        saveSettings();
    }

    public boolean onKeyDown(int keyCode, KeyEvent event) {

        // The starting value is captured before saveSettings overwrites it, so the two can be
        // compared. For example, if 0 was stored and the spinner now shows 2, then 0 != 2 and the
        // restart dialog appears.
        boolean b = false;
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            int value = SettingsManager.getIntProperty("CONNECT_VIA", 0);
            boolean flag = saveSettings();
            // If saving failed, this returns false without calling the superclass's back handling,
            // so the screen stays open for the user to correct the host.
            if (!flag) {
                return b;
            }
            if (value != SettingsManager.getIntProperty("CONNECT_VIA", 0)) {
                // Cancelling the dialog, for example with the back key as its message asks, exits
                // the whole app so it reconnects with the new gate.
                new SafeAlertDialog.Builder(IMplusApp.getActiveActivity(), "Exit")
                        .setMessage("Press back key to restart IM+")
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {

                            public void onCancel(DialogInterface dialog) {
                                IMplusApp.getInstance().exit("DebugActivity->onKeyDown");
                            }
                        })
                        .show();
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Returns true only after every setting is stored. It returns false if the visible custom host
     * is empty or any step throws, and in both cases it shows the same hostname toast.
     */
    private boolean saveSettings() {
        try {
            // Whether the custom-host label is on screen decides whether the custom fields are
            // read at all.
            if (connectLabel.isShown()) {
                String gate = customGateText.getText().toString().trim();
                String port = customGatePortText.getText().toString().trim();
                String avatarport = customAvatarPortText.getText().toString().trim();
                if (StringUtils.isEmpty(gate)) {
                    Toast.makeText(this, R.string._check_is_hostname_valid, Toast.LENGTH_SHORT).show();
                    return false;
                } else {
                    // The custom host replaces the gate table entry at the remembered position,
                    // paired with the test-gate suffix.
                    URLProvider.getGateURLS()[positionCustom] = new String[] { gate, URLProvider.getTestGateSuffix() };
                    SettingsManager.setStringProperty("customgateurl", gate);
                    // An empty port falls back to Poster's default. Non-numeric text throws here,
                    // so the catch below shows the toast, but by then the gate table entry and
                    // customgateurl have already been written.
                    int iport = !StringUtils.isEmpty(port) ? Integer.parseInt(port) : Poster.getGateConnectPort();
                    SettingsManager.setIntProperty("customgateport", iport);
                    if (StringUtils.isEmpty(avatarport)) {
                        avatarport = AvatarManager.getAvatarConnectPort();
                    }
                    SettingsManager.setStringProperty("customavatarport", avatarport);
                }
            }
            if(IMplusApp.getTransport().hasConnectedTransports()){
                // We have opened connections. Send modeopts packet.
                IMplusApp.getTransport().sendModeOpts(true);
            }

            SettingsManager.setIntProperty("CONNECT_VIA", gates.getSelectedItemPosition());
            // Clears the last connected gate record so the next connection starts from the gate
            // just chosen.
            SettingsManager.setLastGateConnected("", 0);

            SettingsManager.setIntProperty("clientStatsKey", enableFlurry.getSelectedItemPosition());
            SettingsManager.setBooleanProperty("connectbyssl", sslBox.isChecked());
            // Flurry is reinitialised from the statistics flag SettingsManager derives after the
            // new clientStatsKey and SSL values are stored.
            FlurryManager.initFlurry(SettingsManager.isClientStatsEnabled());
            return true;
        } catch (Exception e) {
            Toast.makeText(this, R.string._check_is_hostname_valid, Toast.LENGTH_SHORT).show();
        }
        return false;
    }


    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The settings are saved here as well as in onPause.
        saveSettings();
    }
}
