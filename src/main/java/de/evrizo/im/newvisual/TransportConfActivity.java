package de.evrizo.im.newvisual;

import android.app.Activity;
import android.content.ContentValues;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.text.InputType;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import de.evrizo.im.base.IMplusApp;
import de.evrizo.im.net.TransportDescriptor;
import de.evrizo.im.util.ThemeUtils;
import de.evrizo.im.util.managers.FlurryManager;
import de.evrizo.im.util.managers.SettingsManager;
import de.evrizo.im.util.managers.TransportSettings;
import de.evrizo.implusfull.R;

import java.util.Arrays;
import java.util.Enumeration;
import java.util.Hashtable;

import org.apache.commons.lang.StringUtils;

/**
 * Configuration screen of the networks that have no screen of their own: login, password,
 * autoconnect, history and encoding; save, or save and connect.
 */
public class TransportConfActivity extends IMplusActivity {
    protected char tr = '?';
    protected String trname = null;
    protected String accname = null;
    protected boolean isAccauntConnected;
    protected EditText loginbox = null;
    protected EditText passwordbox = null;
    protected EditText screenbox = null;
    protected CheckBox autoconnectbox = null;
    protected CheckBox historyBox = null;
    protected Spinner encodings = null;
    protected TextView encodingsLabel = null;

    /** Stored encodings, in the order of the encodings spinner entries. */
    private static final String[] ENCODINGS = {"Cp1252", "Cp1251", "Cp1250", "ISO8859_1"};

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ThemeUtils.onActivityCreateSetTheme(this);

        Bundle extras = getIntent() != null ? getIntent().getExtras() : null;
        if (extras != null) {
            String trStr = extras.getString("trtoconfigure");
            if (StringUtils.isNotEmpty(trStr)) {
                tr = trStr.charAt(0);
            }
            trname = extras.getString("trnametoconfigure");
            accname = extras.getString("accnametoconfigure");
            if (accname == null) {
                accname = extras.getString("lgntoconfigure");
            }
            isAccauntConnected = extras.getBoolean("istrconnected");
        }
        configureActivityLayout(savedInstanceState);
    }

    protected void configureActivityLayout(Bundle savedInstanceState) {
        setContentView(IMplusApp.isTabletUI() ? R.layout.tablet_transport_config_layout : R.layout.transport_config);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setTitle(getString(de.evrizo.R.string._configuring, trname));
        setSupportActionBar(toolbar);

        loginbox = (EditText) findViewById(R.id.loginbox);
        loginbox.setInputType(getInputTypeByTransport(tr));
        passwordbox = (EditText) findViewById(R.id.passwordbox);
        screenbox = (EditText) findViewById(R.id.screenbox);
        autoconnectbox = (CheckBox) findViewById(R.id.autoconnectbox);
        historyBox = (CheckBox) findViewById(R.id.save_history);
        encodings = (Spinner) findViewById(R.id.encodings);
        encodingsLabel = (TextView) findViewById(R.id.encodings_label);

        if (SettingsManager.isHistoryServiceDisabled()) {
            historyBox.setVisibility(View.GONE);
            findViewById(R.id.save_history_comment).setVisibility(View.GONE);
        }

        TransportDescriptor t = IMplusApp.getTransport().getDescriptor(tr, accname);
        if (t != null && t.isConnectedORInProgress()) {
            isAccauntConnected = true;
        }
        setGeneralSettings(t);

        findViewById(R.id.tr_save_btn).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                FlurryManager.logAction("save-account", "layout-button");
                save(false);
            }
        });
        View saveAndConnect = findViewById(R.id.tr_save_and_connect_btn);
        saveAndConnect.setVisibility(isAccauntConnected ? View.GONE : View.VISIBLE);
        saveAndConnect.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                FlurryManager.logAction("save-connect-account", "layout-button");
                save(true);
            }
        });
        Button clearHistoryButton = (Button) findViewById(R.id.tr_clear_history_btn);
        if (clearHistoryButton != null) {
            clearHistoryButton.setVisibility(t != null ? View.VISIBLE : View.GONE);
            clearHistoryButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    clearHistory(TransportConfActivity.this, tr, accname);
                }
            });
        }
    }

    /**
     * Fills the fields from the account; a new account gets autoconnect on and history off.
     */
    protected void setGeneralSettings(TransportDescriptor t) {
        if (t != null) {
            loginbox.setText(t.getLogin());
            passwordbox.setText(t.getString("password"));
            if (t.getScreen() != null) {
                screenbox.setText(t.getScreen());
            }
            int position = Arrays.asList(ENCODINGS).indexOf(t.getString("encoding"));
            if (position >= 0) {
                encodings.setSelection(position);
            }
        } else if (StringUtils.isNotEmpty(accname)) {
            loginbox.setText(accname);
        }
        autoconnectbox.setChecked(t == null || t.getBool("autoconn"));
        historyBox.setChecked(t != null && t.getBool("savehistory"));
    }

    private void save(boolean connect) {
        if (saveAccount()) {
            setResult(RESULT_OK);
            if (connect) {
                IMplusApp.getTransport().startConnecting(tr, accname);
            }
            finish();
        }
    }

    /**
     * Returns false without writing anything when login or password is empty, or when the login
     * already belongs to another account of this network. A renamed account replaces the old one.
     */
    protected boolean saveAccount() {
        String login = loginbox.getText().toString().trim();
        String password = passwordbox.getText().toString();
        if (login.length() == 0 || password.length() == 0) {
            Toast.makeText(this, de.evrizo.R.string._login_and_pass_cantbe_empty, Toast.LENGTH_SHORT).show();
            return false;
        }
        TransportDescriptor otd = IMplusApp.getTransport().getDescriptor(tr, accname);
        if (otd == null || !StringUtils.equals(accname, login)) {
            if (IMplusApp.getTransport().hasAccount(tr, login)) {
                Toast.makeText(this, de.evrizo.R.string.duplicate_account, Toast.LENGTH_SHORT).show();
                return false;
            }
            if (otd != null) {
                if (otd.getState() != 0) {
                    IMplusApp.getTransport().disconnect(otd.getTrID(), otd.getLogin());
                }
                if (TransportSettings.deleteAccount(tr, accname)) {
                    IMplusApp.getTransport().removeTransport(tr, accname);
                }
            }
        }
        int position = encodings.getSelectedItemPosition();
        String encoding = ENCODINGS[position > 0 && position < ENCODINGS.length ? position : 0];

        Hashtable<String, String> params = new Hashtable<String, String>();
        params.put("tr", String.valueOf(tr));
        params.put("login", login);
        params.put("password", password);
        params.put("screen", screenbox.getText().toString().trim());
        params.put("autoconn", String.valueOf(autoconnectbox.isChecked()));
        params.put("savehistory", String.valueOf(historyBox.isChecked()));
        params.put("encoding", encoding);

        ContentValues vals = new ContentValues();
        Enumeration<String> en = params.keys();
        while (en.hasMoreElements()) {
            String key = en.nextElement();
            vals.put(key, params.get(key));
        }
        boolean status = TransportSettings.getInstance().addOrUpdateAccount(vals, null);
        if (status) {
            if (otd != null && IMplusApp.getTransport().isConnected(tr, login)
                    && (!StringUtils.equals(otd.getString("password"), password) || !StringUtils.equals(otd.getString("encoding"), encoding))) {
                Toast.makeText(this, de.evrizo.R.string._reconnect_acc_changes, Toast.LENGTH_SHORT).show();
            }
            IMplusApp.getTransport().addNewTransport(params);
            accname = login;
        }
        AccountsFragment.reInvalide = true;
        return status;
    }

    /**
     * Clears the message history of an account
     */
    public static void clearHistory(Activity activity, char tr, String account) {
        VkConfigurationActivity.clearHistory(activity, tr, account);
    }

    public static int getInputTypeByTransport(char transport) {
        int inputType = InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS
                | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS;
        if (transport == 'A' || transport == 'K') {
            inputType = InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS;
        } else if (transport == 'H' || transport == '1') {
            inputType = InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL;
        }
        return inputType;
    }

    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        menu.add(0, 0, 0, de.evrizo.R.string.save).setIcon(R.drawable.save_btn);
        if (!isAccauntConnected) {
            menu.add(0, 1, 0, de.evrizo.R.string.save_and_connect).setIcon(R.drawable.save_btn);
        }
        return true;
    }

    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;
        switch (item.getItemId()) {
            case 0:
                save(false);
                break;
            case 1:
                save(true);
                break;
            case android.R.id.home:
                finish();
                break;
            default:
                handled = false;
                break;
        }
        return handled;
    }
}
