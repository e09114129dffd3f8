/*
 * Lets the user edit one account of a transport, identified by a char id and an account name read
 * from the launching intent, and obtain an access token through a separate OAuth activity.
 * onCreate reads the extras, configureActivityLayout builds the views, and setGeneralSettings
 * fills them from the existing TransportDescriptor, if there is one. The save buttons and menu
 * items all go through save, which calls saveAccount to write the settings and register the
 * transport, optionally followed by a connection. onActivityResult rebuilds the whole layout when
 * the OAuth activity returns RESULT_OK for request code 21. A NetListener, attached only between
 * onResume and onPause, refreshes the avatar.
 */
package de.evrizo.im.newvisual;

import android.app.Activity;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.elvaza.kate.api.Auth;

import de.evrizo.im.base.IMplusApp;
import de.evrizo.im.net.NetListener;
import de.evrizo.im.net.TransportDescriptor;
import de.evrizo.im.newvisual.components.SafeAlertDialog;
import de.evrizo.im.util.Informer;
import de.evrizo.im.util.Logger;
import de.evrizo.im.util.ThemeUtils;
import de.evrizo.im.util.UIUtils;
import de.evrizo.im.util.avatars.AvatarManager;
import de.evrizo.im.util.managers.FlurryManager;
import de.evrizo.im.util.managers.MessageManager;
import de.evrizo.im.util.managers.SettingsManager;
import de.evrizo.im.util.managers.TransportSettings;
import de.evrizo.implusfull.R;

import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Locale;
import java.util.Map;

import org.apache.commons.lang.StringUtils;

public class VkConfigurationActivity extends IMplusActivity {
    /**
     * Static, so every instance shares it. The two extras readers record each value they read
     * here, and saveAccount clears it after each save attempt that passes the duplicate check;
     * nothing in this file reads from it.
     */
    private static final Hashtable<String, String> propertySource = new Hashtable<String, String>();
    /**
     * Keeps '?' when the intent has no extras; otherwise it holds the first character of the
     * "trtoconfigure" extra.
     */
    private char tr = '?';
    private String trname = null;
    private String accname = null;
    private String lgnToConfigure = null;
    private ImageView avatar = null;
    private AutoCompleteTextView loginbox = null;
    private EditText screenbox = null;
    private CheckBox autoconnectbox = null;
    private CheckBox historyBox = null;
    /**
     * Set by setGeneralSettings from the default locale, then sent both to the OAuth activity and
     * into the saved "encoding" parameter.
     */
    private String encStr;
    /**
     * True when the intent flag says so or when the descriptor is connected or connecting; it
     * hides the save-and-connect button and menu item.
     */
    private boolean isAccauntConnected;
    private Toast shownToast;
    private Button vkButton = null;


    /**
     * Transport callbacks are not assumed to arrive on the main thread, so the avatar refresh is
     * posted to the app's main handler instead of touching views directly.
     */
    private NetListener netListener = new NetListener() {
        public void transportAvatarUpdated(char transportID, final String accountName) {
            IMplusApp.mHandler.post(new Runnable() {
                public void run() {
                    updateAvatar();
                }
            });
        }
    };

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        ThemeUtils.onActivityCreateSetTheme(this);

        Bundle extras = null;

        if (getIntent() != null)
            extras = getIntent().getExtras();

        if (extras != null) {
            // Whenever extras exist, they must carry a non-empty "trtoconfigure" string, because
            // only its first character is taken and charAt(0) is called on it unchecked.
            tr = getPropertyFromExtras(extras, "trtoconfigure").charAt(0);
            accname = getPropertyFromExtras(extras, "accnametoconfigure");
            trname = getPropertyFromExtras(extras, "trnametoconfigure");
            lgnToConfigure = getPropertyFromExtras(extras, "lgntoconfigure");
            // Bundle.getBoolean yields false for a missing key, so an absent flag means not
            // connected.
            isAccauntConnected = getBoolPropertyFromExtrasextras(extras, "istrconnected");
        }

        // Runs after the extras are read, because the layout looks up the descriptor by tr and
        // accname.
        configureActivityLayout();
    }

    public void onResume() {
        super.onResume();
        // The listener is added on every resume and removed in onPause, so it is attached only
        // while the activity is in front; updateAvatar here also picks up changes made while
        // paused.
        IMplusApp.getTransport().addNetListener(netListener);
        updateAvatar();
    }

    public void onPause() {
        super.onPause();
        IMplusApp.getTransport().removeNetListener(netListener);
    }


    /**
     * Called from onCreate and again from onActivityResult, so it has to work twice:
     * setContentView replaces every view, and all fields and listeners are rebound to the new
     * ones. vkButton must be bound before setGeneralSettings runs, because that method changes its
     * visibility.
     */
    private void configureActivityLayout() {
        if (IMplusApp.isTabletUI())
            setContentView(R.layout.ver6_vk_tablet_config_layout);
        else
            setContentView(R.layout.ver6_vk_config_layout);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setTitle(getString(de.evrizo.R.string._configuring, trname));
        setSupportActionBar(toolbar);

        avatar = (ImageView) findViewById(R.id.accountAvatar);
        loginbox = (AutoCompleteTextView) findViewById(R.id.loginbox);

        // The login field stays hidden, but it still holds the login that updateAvatar and
        // saveAccount read.
        loginbox.setVisibility(View.GONE);
        findViewById(R.id.accountLoginDescription).setVisibility(View.GONE);

        if (StringUtils.isNotEmpty(lgnToConfigure)) {
            loginbox.setText(lgnToConfigure);
        }

        if (IMplusApp.isTabletUI()) {
            findViewById(R.id.login_label).setVisibility(View.GONE);
        }

        screenbox = (EditText) findViewById(R.id.screenbox);
        autoconnectbox = (CheckBox) findViewById(R.id.autoconnectbox);
        historyBox = (CheckBox) findViewById(R.id.save_history);

        // A null descriptor means no account exists yet for tr and accname; that case hides the
        // avatar area here and the clear-history button further down.
        TransportDescriptor t = IMplusApp.getTransport().getDescriptor(tr, accname);

        LinearLayout accountAvatarLayout = (LinearLayout) findViewById(R.id.accountAvatarLayout);
        TextView tapAvatarField = (TextView) findViewById(R.id.tap_avatar_field);
        if (t == null) {
            tapAvatarField.setVisibility(View.GONE);
            accountAvatarLayout.setVisibility(View.GONE);
        } else {
            if (getWindow() != null) {
                getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
            }

            // The avatar context menu is wired only when compact mode is disabled and the
            // transport supports avatar management; a tap just opens that context menu.
            if (!SettingsManager.isCompactModeDisabled()) {
                tapAvatarField.setVisibility(View.GONE);
            } else {
                LinearLayout avatarHitZone = (LinearLayout) findViewById(R.id.accountAvatarHitZone);
                if (avatarHitZone != null && t.isSupportAvatarManage()) {
                    registerForContextMenu(avatarHitZone);
                    avatarHitZone.setOnClickListener(new View.OnClickListener() {
                        public void onClick(View view) {
                            view.showContextMenu();
                        }
                    });
                }
            }
        }

        // This can raise the connected flag taken from the extras but never lowers it, so a true
        // extra wins over the descriptor's state.
        if (t != null && t.isConnectedORInProgress()) {
            isAccauntConnected = true;
        }

        vkButton = (Button) findViewById(R.id.vk_login_button);
        vkButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    Intent intent = new Intent(VkConfigurationActivity.this, VKOauth2Activity.class);

                    // The authorization URL built from settings travels with the current form
                    // values, so the OAuth activity receives everything needed for the account.
                    intent.putExtra("oauth_url", makeAuthRequest());
                    intent.putExtra("screenname", screenbox.getText().toString().trim());
                    intent.putExtra("autoconnect", autoconnectbox.isChecked());
                    intent.putExtra("history", historyBox.isChecked());
                    intent.putExtra("encoding", encStr);

                    // Request code 21 is the only one onActivityResult reacts to.
                    startActivityForResult(intent, 21);
                } catch (Exception e) {
                    // Any exception while building the intent or starting the activity is only
                    // logged, and the user sees nothing.
                    Logger.d("Google login exception", e);
                }
            }
        });

        if (SettingsManager.isHistoryServiceDisabled()) {
            historyBox.setVisibility(View.GONE);
            findViewById(R.id.save_history_comment).setVisibility(View.GONE);
        }

        // Fills the fields before the history listener is attached below, so restoring a saved
        // checked state does not pop up the note dialog.
        setGeneralSettings(t);

        historyBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    // The note appears only when the box becomes checked; unchecking shows no
                    // dialog.
                    new SafeAlertDialog.Builder(VkConfigurationActivity.this, "Save history dialog").setMessage(IMplusApp.getInstance().getResources().getString(
                            de.evrizo.R.string.chat_history_note_for_user)).setPositiveButton(de.evrizo.R.string.ok, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            UIUtils.safeDialogCancel(dialog);
                        }
                    }).show();
                }
            }
        });

        Button saveButton = (Button) findViewById(R.id.tr_save_btn);
        saveButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                FlurryManager.logAction("save-account", "layout-button");
                save(0);
            }
        });

        Button saveAndConnect = (Button) findViewById(R.id.tr_save_and_connect_btn);
        saveAndConnect.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                FlurryManager.logAction("save-connect-account", "layout-button");
                save(1);
            }
        });

        // Save-and-connect is hidden when the account is already connected or connecting.
        if (isAccauntConnected)
            saveAndConnect.setVisibility(View.GONE);
        else
            saveAndConnect.setVisibility(View.VISIBLE);

        Button clearHistoryButton;

        // Two clear-history buttons exist, and the phone layout in the disconnected state uses its
        // own one. Either lookup may return null, which the check below allows for.
        if (!isAccauntConnected && !IMplusApp.isTabletUI()) {
            clearHistoryButton = (Button) findViewById(R.id.tr_clear_history_disconnected_state_btn);
        } else {
            clearHistoryButton = (Button) findViewById(R.id.tr_clear_history_btn);
        }

        if (clearHistoryButton != null) {
            if (t != null) {
                clearHistoryButton.setVisibility(View.VISIBLE);
                // MULTIPLY tints the button's existing background with the clear_history_btn color
                // instead of replacing the background.
                clearHistoryButton.getBackground().setColorFilter(getResources().getColor(R.color.clear_history_btn),
                                                                 PorterDuff.Mode.MULTIPLY);
                clearHistoryButton.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        VkConfigurationActivity.clearHistory(VkConfigurationActivity.this, tr,
                                                         accname);
                    }
                });
            } else {
                clearHistoryButton.setVisibility(View.GONE);
            }
        }

        // Transports without avatar management show the user name label instead of the
        // tap-to-change hint.
        if (t != null && !t.isSupportAvatarManage()) {
            findViewById(R.id.account_user_name).setVisibility(View.VISIBLE);
            findViewById(R.id.tap_avatar_field).setVisibility(View.GONE);
        }
    }

    /**
     * Looks up the avatar by tr and the trimmed text of the hidden login field, so it shows
     * whichever login lgnToConfigure or setGeneralSettings put there.
     */
    private void updateAvatar() {
        if (avatar != null) {
            String login = loginbox.getText().toString().trim();

            avatar.setImageDrawable(AvatarManager.getAvatarForAccount(login, tr));
        }
    }

    /**
     * For a new account t is null: login and screen stay unchanged, auto-connect defaults to
     * checked and history to unchecked.
     */
    private void setGeneralSettings(TransportDescriptor t) {
        String oldLogin = t == null ? null : t.getLogin();

        if (oldLogin != null)
            loginbox.setText(oldLogin);

        String screen = t == null ? null : t.getScreen();

        if (screen != null)
            screenbox.setText(screen);

        // For an OAuth account the login button is hidden once an access token is stored for its
        // login, and shown otherwise, so the user is asked to authorize again when no token
        // exists.
        if (t != null && t.isOauthAccount()) {
            loginbox.setVisibility(View.GONE);

            if (StringUtils.isNotEmpty(SettingsManager.getAccesToken("vk_accestoken", t.getLogin()))) {
                vkButton.setVisibility(View.GONE);
                findViewById(R.id.vk_login_button_comment).setVisibility(View.GONE);
            } else {
                vkButton.setVisibility(View.VISIBLE);
                findViewById(R.id.vk_login_button_comment).setVisibility(View.VISIBLE);
            }
        }

        // A non-OAuth account hides the button only while connected; otherwise its visibility is
        // left as the layout defines it.
        if (t != null && !t.isOauthAccount()) {
            if (t.isConnected()) {
                vkButton.setVisibility(View.GONE);
                findViewById(R.id.vk_login_button_comment).setVisibility(View.GONE);
            }
        }


        boolean autoConnect = t == null ? true : t.getBool("autoconn");

        autoconnectbox.setChecked(autoConnect);

        boolean historyChecked = t == null ? false : t.getBool("savehistory");

        historyBox.setChecked(historyChecked);

        String lang = Locale.getDefault().getLanguage();

        // The encoding depends only on the device language: "ru", "uk" or "be" give Cp1251, "cs"
        // gives Cp1250, and every other language keeps Cp1252; for example, a Czech locale ends
        // with Cp1250.
        encStr = "Cp1252";

        if (lang.equals("ru") || lang.equals("uk") || lang.equals("be")) {
            encStr = "Cp1251";
        }

        if (lang.equals("cs")) {
            encStr = "Cp1250";
        }
    }

    /**
     * Returns null when the key is absent, and records only non-null values, because Hashtable
     * rejects null values.
     */
    private String getPropertyFromExtras(Bundle extras, String key) {
        String value = extras.getString(key);

        if (value != null)
            propertySource.put(key, value);

        return value;
    }

    /**
     * Always records a value, so a missing key is stored as "false".
     */
    public static boolean getBoolPropertyFromExtrasextras(Bundle extras, String key) {
        boolean value = extras.getBoolean(key);

        propertySource.put(key, value ? "true" : "false");

        return value;
    }

    /**
     * 0 saves only and 1 saves and connects, matching the button handlers and menu ids; any other
     * value does nothing.
     */
    private void save(int type) {
        switch (type) {
            case 0:
                saveOnly();
                break;
            case 1:
                saveAndConnect();
                break;
        }
    }

    /**
     * When saveAccount returns false (a duplicate account or a failed write), the activity stays
     * open so the user can correct the form.
     */
    private void saveOnly() {
        if (saveAccount()) {
            setResult(RESULT_OK);
            finish();
        }
    }

    /**
     * Connects with accname, which saveAccount has just set to the saved login on success.
     */
    private void saveAndConnect() {
        if (saveAccount()) {
            setResult(RESULT_OK);
            Map<String, String> params = new HashMap<String, String>();
            params.put("source", this.getClass().getSimpleName());
            params.put("tr", String.valueOf(tr));
            FlurryManager.logEvent("connect-acc", params);
            IMplusApp.getTransport().startConnecting(tr, accname);
            finish();
        }
    }

    /**
     * Steps run in this order: drop the old connection if the login changed, reject duplicates,
     * delete the old entry, write the new parameters, then register the transport. Returns the
     * result of TransportSettings' write.
     */
    private boolean saveAccount() {
        String login = loginbox.getText().toString().trim();

        TransportDescriptor t = IMplusApp.getTransport().getDescriptor(tr, accname);
        // When the entered login differs from accname, a live connection (any non-zero state)
        // under the old login is closed before the account is replaced.
        if (t != null && !StringUtils.equals(accname, login)) {
            if (t.getState() != 0)
                IMplusApp.getTransport().disconnect(t.getTrID(), t.getLogin());
        }

        // The duplicate check covers new accounts and renamed ones. For example, changing accname
        // "a" to an existing login "b" shows the toast and returns false, with "a" already
        // disconnected above but not deleted.
        if (t == null || !StringUtils.equals(accname, login)) {
            if (IMplusApp.getTransport().hasAccount(tr, login)) {
                shownToast = Informer.showNormalToast(
                        this,
                        shownToast,
                        getString(de.evrizo.R.string.duplicate_account),
                        Toast.LENGTH_SHORT,
                        Gravity.BOTTOM,
                        0,
                        0); // Duplicate

                return false;
            }
            // The old account leaves the running transport only if its settings entry was actually
            // deleted.
            if (t != null && TransportSettings.deleteAccount(tr, accname))
                IMplusApp.getTransport().removeTransport(tr, accname);
        }

        String screen = screenbox.getText().toString().trim();

        Hashtable<String, String> trParams = new Hashtable<String, String>();

        trParams.put("tr", String.valueOf(tr));
        trParams.put("login", login);
        trParams.put("screen", screen);
        // The password is always saved as an empty string.
        trParams.put("password", "");
        trParams.put("autoconn", String.valueOf(autoconnectbox.isChecked()));
        trParams.put("encoding", encStr);
        trParams.put("savehistory", String.valueOf(historyBox.isChecked()));
        // isoauth is true only for an existing OAuth descriptor; an account saved here without a
        // descriptor gets "false".
        trParams.put("isoauth", String.valueOf(t != null && t.isOauthAccount()));

        // Copies every trParams entry into ContentValues for addOrUpdateAccount; the Hashtable's
        // enumeration order does not affect the result.
        ContentValues contValues = new ContentValues();
        Enumeration<String> en = trParams.keys();
        while (en.hasMoreElements()) {
            String key = en.nextElement();
            String value = trParams.get(key);
            contValues.put(key, value);
        }

        boolean save = TransportSettings.getInstance().addOrUpdateAccount(contValues, null);

        if (save) {
            // For an account that is already connected, the contact list grouping is refreshed, a
            // notice appears if a parameter listed in nextConnectionParameters changed, and the
            // history setting is sent to the transport.
            if (IMplusApp.getTransport().isConnected(tr, login)) {
                updateCLGroupName(t, screen);
                // A false result from compareTransportParams means at least one listed parameter
                // present in both tables has a different value.
                if (t != null && !compareTransportParams(t.getParams(), trParams, TransportSettings.nextConnectionParameters)) {
                    shownToast = Informer.showNormalToast(
                            this,
                            shownToast,
                            getString(de.evrizo.R.string.upply_account_chages_notification),
                            Toast.LENGTH_LONG,
                            Gravity.BOTTOM,
                            0,
                            0);
                }
                if (t != null) {
                    IMplusApp.getTransport().sendFeaturesForHistory(historyBox.isChecked(), tr, login);
                }
            }

            IMplusApp.getTransport().addNewTransport(trParams);
            // From here on, accname follows the saved login, so a following connect, clear-history
            // or save uses the new name.
            accname = login;
        }

        // Reached both on success and on a failed write, but not after the duplicate early return.
        AccountsFragment.reInvalide = true;
        propertySource.clear();
        return save;
    }

    /**
     * Matters only under sorting style 2. The adapter is rebuilt when the effective name (the new
     * screen name, or the descriptor's name without the screen name when the screen name is empty)
     * is non-empty and differs from the descriptor's current name.
     */
    private void updateCLGroupName(TransportDescriptor t, String screenName) {
        // 2: contact list sorting style that groups contacts by account
        if (SettingsManager.getContactsSortingStyle() == 2 && t != null) {
            String oldScreenName = t.getTransportDescriptorName();
            String tdNameExcludeScreenName;
            if (StringUtils.isEmpty(screenName)) {
                tdNameExcludeScreenName = t.getTDNameExcludeScreenName();
            } else {
                tdNameExcludeScreenName = screenName;
            }
            if (StringUtils.isNotEmpty(tdNameExcludeScreenName) && !StringUtils.equals(oldScreenName,
                    tdNameExcludeScreenName)) {
                if (IMplusApp.getContactList() != null && IMplusApp.getContactList().getContactListAdapter() != null)
                    IMplusApp.getContactList().getContactListAdapter().initAdapter();
            }
        }
    }

    /**
     * Returns true when every listed key that is present in both tables with non-null values has
     * equal values; keys missing on either side are skipped, and any null argument gives false.
     * Example: {a=1} against {a=2} gives false for name a, and true for name b.
     */
    private boolean compareTransportParams(Hashtable<String, String> params1, Hashtable<String, String> params2,
                                           String... paramNames) {
        if (paramNames != null && params1 != null && params2 != null) {
            for (int i = 0; i < paramNames.length; i++) {
                String currentParamName = paramNames[i];

                if (currentParamName != null && params1.containsKey(currentParamName) && params2.containsKey(
                        currentParamName)) {
                    String result1 = params1.get(currentParamName);
                    String result2 = params2.get(currentParamName);
                    if (result1 != null && result2 != null && !result1.equals(result2)) {
                        return false;
                    }
                }
            }

            return true;
        } else {
            return false;
        }
    }


    /**
     * Clears the message history of an account
     */
    public static void clearHistory(final Activity activity, final char trId, final String accountName) {
        // Does nothing when no descriptor exists. After OK, clearing the table, closing the dialog
        // and checking the notification all run on a new thread, off the UI thread.
        final TransportDescriptor trDesc = IMplusApp.getTransport().getDescriptor(trId, accountName);

        if (trDesc != null) {
            // Ask for confirmation
            new SafeAlertDialog.Builder(activity, "Clear history").setMessage(
                    activity.getString(
                            de.evrizo.R.string.clear_history_alert)).
                    setPositiveButton(de.evrizo.R.string.ok, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            new Thread("clear-history") {
                                public void run() {
                                    String messageTable = MessageManager.getTableName(trDesc.getTrID(),
                                                                                      trDesc.getLogin());
                                    MessageManager.getInstance().clearTable(messageTable);
                                    MessageManager.getInstance().closeDialog(trDesc.getTrID(),
                                                                             trDesc.getLogin(), false);
                                    // The shared notification is cancelled only when no unread
                                    // messages remain anywhere.
                                    if (!MessageManager.getInstance().hasAnyUnreadMessages())
                                        Informer.getInformer().cancelCommonNotification();
                                }
                            }.start();
                        }
                    }).setNegativeButton(de.evrizo.R.string.cancel, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    UIUtils.safeDialogCancel(dialog);
                }
            }).show();
        }
    }

    /**
     * Item ids 0, 1 and 2 match the cases in onOptionsItemSelected; clear-history is offered only
     * when accname is non-null.
     */
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);

        menu.add(0, 0, 0, de.evrizo.R.string.save).setIcon(R.drawable.save_btn);

        if (!isAccauntConnected)
            menu.add(0, 1, 0, de.evrizo.R.string.save_and_connect).setIcon(R.drawable.save_btn);

        if (accname != null)
            menu.add(0, 2, 0, de.evrizo.R.string.clear_history_btn_title).setIcon(R.drawable.clear_history_btn);

        return true;
    }

    /**
     * Returns false only for unknown item ids, which leaves them to the framework.
     */
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;

        switch (item.getItemId()) {
            case 0:
                FlurryManager.logAction("save-account", "VkConfActivity");
                save(0);
                break;
            case 1:
                FlurryManager.logAction("save-connect-account", "VkConfActivity");
                save(1);
                break;
            case 2:
                clearHistory(this, tr, accname);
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

    /**
     * The client id and scopes come from settings with built-in defaults, and Auth.getUrl combines
     * them into the URL handed to the OAuth activity.
     */
    private String makeAuthRequest() {
        return Auth.getUrl(SettingsManager.getStringProperty("vk_oauth2_clientId", "YOUR_VK_CLIENT_ID"), getPermissions());
    }

    private String getPermissions() {
        return SettingsManager.getStringProperty("vk_scopes", "friends,messages,offline");
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // A cancelled result is only logged. RESULT_OK with data switches tr to '4' and adopts the
        // returned account names before rebuilding; RESULT_OK without data rebuilds with the
        // previous values.
        if (requestCode == 21) {
            if (resultCode == RESULT_CANCELED) {
                Logger.d("Empty response");
            } else if (resultCode == RESULT_OK) {
                Logger.d("Account was added. Remove auth button.");

                if (data != null) {
                    tr = '4';
                    accname = data.getStringExtra("accnametoconfigure");
                    trname = data.getStringExtra("trnametoconfigure");
                    lgnToConfigure = data.getStringExtra("lgntoconfigure");
                }

                configureActivityLayout();
            }
        }
    }
}
