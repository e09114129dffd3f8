/*
 * Drives the account settings screen for one transport. onCreate reads the transport letter,
 * account name, display name, login and connected flag from the launching intent.
 * configureActivityLayout then picks the phone or tablet layout, wires the listeners and fills the
 * form from any stored account through setGeneralSettings. Save requests from the buttons or the
 * options menu go through save, which asks for confirmation when an existing login was edited and
 * offline messages exist; it then calls saveOnly or saveAndConnect, both built on saveAccount.
 * Static helpers build the Microsoft login authorize URL and a refresh-token form body, and post
 * that body to the token endpoint.
 */
package de.evrizo.im.newvisual;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import de.evrizo.im.base.IMplusApp;
import de.evrizo.im.net.Account;
import de.evrizo.im.net.AccountListener;
import de.evrizo.im.newvisual.components.ConfirmDialog;
import de.evrizo.im.util.Logger;
import de.evrizo.im.util.ToastHelper;
import de.evrizo.im.util.common.AccountStorage;
import de.evrizo.im.util.common.OfflineStorage;
import de.evrizo.im.util.common.PushPreferences;
import de.evrizo.im.util.common.StatusIcons;
import de.evrizo.im.util.common.Tracker;
import de.evrizo.im.util.images.AvatarUtils;
import de.evrizo.implusfull.R;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Locale;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;

public class SkypeConfigurationActivity extends IMplusActivity {

	/**
	 * Holds every non-null string extra read through getPropertyFromExtras, and every boolean
	 * extra as "true" or "false". Being static, it is shared by all instances and is emptied only
	 * after saveAccount has executed a save.
	 */
	private static final Hashtable extraValues = new Hashtable();

	/**
	 * Holds '?' until onCreate reads the extras, and is set to 'K' by onActivityResult when
	 * request 20 succeeds with data.
	 */
	char transport = '?';
	private String transportName = null;
	/**
	 * Null for a new account. After a successful saveAccount it holds the saved login, so later
	 * lookups find the renamed entry.
	 */
	String accountName = null;
	private String login = null;

	private ImageView avatarView = null;
	private AutoCompleteTextView loginBox = null;
	EditText screenBox = null;
	private EditText passwordBox = null;

	CheckBox autoConnectBox = null;
	CheckBox saveHistoryBox = null;
	CheckBox earlierMessagesBox = null;
	/**
	 * A charset name chosen from the device language in setGeneralSettings and stored with the
	 * account settings.
	 */
	String encoding;

	private Button loginButton = null;

	private Toast toast;

	/**
	 * True when the intent says the transport is connected or the stored account is login-locked.
	 * It hides the save-and-connect button and menu item, and selects which clear-history button
	 * id is used.
	 */
	private boolean trConnected;

	/**
	 * Registered in onResume and removed in onPause, so account events arrive only while the
	 * screen is resumed.
	 */
	private AccountListener accountListener = new AccountChangeListener(this);

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		com.google.android.gcm.a_2.c(this);

		Bundle extras = null;

		if (getIntent() != null) {
			extras = getIntent().getExtras();
		}
		if (extras != null) {
			// Needs a non-empty "trtoconfigure" string in the intent; without one,
			// getPropertyFromExtras returns null and charAt throws.
			this.transport = getPropertyFromExtras(extras, "trtoconfigure").charAt(0);
			this.accountName = getPropertyFromExtras(extras, "accnametoconfigure");
			this.transportName = getPropertyFromExtras(extras, "trnametoconfigure");
			this.login = getPropertyFromExtras(extras, "lgntoconfigure");

			trConnected = getBoolPropertyFromExtrasextras(extras, "istrconnected");
		}

		// Runs after the extras are read, so the layout uses the values above. With no extras the
		// transport stays '?' and accountName stays null, and the screen behaves as for a new
		// account.
		configureActivityLayout();
	}

	@Override
	public void onResume() {
		super.onResume();
		IMplusApp.getAccountManager().addAccountListener(accountListener);

		// Refreshes the avatar each time the screen returns, using whatever login is currently
		// typed.
		updateAvatar();
	}

	@Override
	public void onPause() {
		super.onPause();
		IMplusApp.getAccountManager().removeAccountListener(accountListener);
	}

	/**
	 * Also called again from onActivityResult, so each call resets the content view and looks up
	 * every widget and listener afresh.
	 */
	private void configureActivityLayout() {
		if (IMplusApp.isTablet()) {
			setContentView(R.layout.ver6_skype_tablet_config_layout);
		} else {
			setContentView(R.layout.ver6_skype_config);
		}

		((ImageView) findViewById(R.id.transporticon)).setImageResource(StatusIcons.getIcon(transport, 1));
		((TextView) findViewById(R.id.customtitle)).setText(getString(R.string._configuring, transportName));

		avatarView = (ImageView) findViewById(R.id.accountAvatar);

		passwordBox = (EditText) findViewById(R.id.passwordbox);
		loginBox = (AutoCompleteTextView) findViewById(R.id.loginbox);
		loginBox.setInputType(getInputTypeByTransport(transport));
		if (a.a.a.a.f.m(login)) {
			// Prefills the login from the intent and moves focus to the password field. For a
			// stored account, setGeneralSettings later overwrites this with the stored login.
			loginBox.setText(login);
			passwordBox.requestFocus();
		}
		screenBox = (EditText) findViewById(R.id.screenbox);
		autoConnectBox = (CheckBox) findViewById(R.id.autoconnectbox);

		// Null when nothing is stored under this transport and name, which is the new-account
		// case; several branches below hide the avatar and clear-history controls in that case.
		final de.evrizo.im.net.Account accountToUpdate = IMplusApp.getAccountManager().getAccount(transport, accountName);

		LinearLayout avatarLayout = (LinearLayout) findViewById(R.id.accountAvatarLayout);
		TextView tapHint = (TextView) findViewById(R.id.tap_avatar_field);
		if (accountToUpdate == null) {
			tapHint.setVisibility(View.GONE);
			avatarLayout.setVisibility(View.GONE);
		} else {
			if (getWindow() != null) {
				// For an existing account, the keyboard starts hidden.
				getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
			}
			// The avatar hit zone gets a context menu and a click listener only when avatar
			// editing is allowed and the account already has an avatar. The tap hint is hidden
			// here when editing is not allowed, and further down when there is no avatar.
			if (PushPreferences.canEditAvatar()) {
				LinearLayout avatarTab = (LinearLayout) findViewById(R.id.accountAvatarHitZone);
				if (avatarTab != null) {
					if (accountToUpdate.hasAvatar()) {
						registerForContextMenu(avatarTab);

						avatarTab.setOnClickListener(new AvatarClickListener());
					}
				}
			} else {
				tapHint.setVisibility(View.GONE);
			}
		}

		// A login-locked account gets read-only credential fields and is treated as connected,
		// which hides save-and-connect further down.
		if (accountToUpdate != null && accountToUpdate.isLoginLocked()) {
			loginBox.setEnabled(false);
			loginBox.setFocusable(false);
			passwordBox.setEnabled(false);
			passwordBox.setFocusable(false);
			trConnected = true;
		}

		saveHistoryBox = (CheckBox) findViewById(R.id.save_history);
		earlierMessagesBox = (CheckBox) findViewById(R.id.earlier_messages);
		TextView hintEarlier = (TextView) findViewById(R.id.earlier_messages_comment);

		earlierMessagesBox.setVisibility(View.VISIBLE);
		hintEarlier.setVisibility(View.VISIBLE);
		// Unchecked for a new account; an existing account restores its stored "earliermessages"
		// flag.
		earlierMessagesBox.setChecked(accountToUpdate != null && accountToUpdate.getBoolProperty("earliermessages"));

		loginButton = (Button) findViewById(R.id.skype_login_button);
		loginButton.setOnClickListener(new LoginButtonListener(this));
		// The OAuth login button is shown unless the "skype_oauth2" push preference is false.
		// setGeneralSettings may change its visibility again for a stored account.
		if (!PushPreferences.getBoolean("skype_oauth2", true)) {
			findViewById(R.id.skype_login_button_comment).setVisibility(View.GONE);
			loginButton.setVisibility(View.GONE);
		}
		// Must run after loginButton is assigned, because it toggles that button's visibility.
		setGeneralSettings(accountToUpdate);

		saveHistoryBox.setOnCheckedChangeListener(new SaveHistoryCheckListener(this));

		((Button) findViewById(R.id.tr_save_btn)).setOnClickListener(new SaveClickListener(this));

		Button saveAndConnectBtn = (Button) findViewById(R.id.tr_save_and_connect_btn);
		saveAndConnectBtn.setOnClickListener(new SaveAndConnectListener(this));

		if (trConnected) {
			saveAndConnectBtn.setVisibility(View.GONE);
		} else {
			saveAndConnectBtn.setVisibility(View.VISIBLE);
		}

		Button btnClearHistory = null;
		// Phones in the disconnected state use a separate clear-history button id. The chosen
		// layout may not contain it, hence the null check below.
		if (!trConnected && !IMplusApp.isTablet()) {
			btnClearHistory = (Button) findViewById(R.id.tr_clear_history_disconnected_state_btn);
		} else {
			btnClearHistory = (Button) findViewById(R.id.tr_clear_history_btn);
		}
		if (btnClearHistory != null) {
			if (accountToUpdate != null) {
				btnClearHistory.setVisibility(View.VISIBLE);
				// Tints the button background by multiplying it with the clear_history_btn color.
				btnClearHistory.getBackground().setColorFilter(getResources().getColor(R.color.clear_history_btn), PorterDuff.Mode.MULTIPLY);
				btnClearHistory.setOnClickListener(new ClearHistoryClickListener(this));
			} else {
				btnClearHistory.setVisibility(View.GONE);
			}
		}

		// An existing account without an avatar shows the user name row in place of the tap hint.
		if (accountToUpdate != null && !accountToUpdate.hasAvatar()) {
			findViewById(R.id.account_user_name).setVisibility(View.VISIBLE);
			findViewById(R.id.tap_avatar_field).setVisibility(View.GONE);
		}

	}

	/**
	 * Reads loginBox, so it relies on configureActivityLayout having run; the avatarView check
	 * skips the update before that.
	 */
	final void updateAvatar() {
		if (avatarView != null) {
			String login = loginBox.getText().toString().trim();
			avatarView.setImageDrawable(AvatarUtils.getAvatar(login, transport));
		}
	}

	/**
	 * Copies stored values into the form. For a null account only the defaults apply: auto-connect
	 * checked and save-history unchecked.
	 */
	private void setGeneralSettings(de.evrizo.im.net.Account account) {
		String l = account == null ? null : account.getLogin();
		if (l != null) {
			loginBox.setText(l);
		}
		String sc = account == null ? null : account.getScreenName();
		if (sc != null) {
			screenBox.setText(sc);
		}
		String pw = account == null ? null : account.getString("password");
		if (pw != null) {
			passwordBox.setText(pw);
		}

		// OAuth accounts hide the login and password fields. The login button and its comment are
		// then shown or hidden according to the "skype_accestoken" value stored for this login.
		if (account != null && account.isOauth()) {
			loginBox.setVisibility(View.GONE);
			passwordBox.setVisibility(View.GONE);
			final String token = PushPreferences.getAccountString("skype_accestoken", account.getLogin());
			if (!a.a.a.a.f.m(token)) {
				loginButton.setVisibility(View.VISIBLE);
				findViewById(R.id.skype_login_button_comment).setVisibility(View.VISIBLE);
			} else {
				loginButton.setVisibility(View.GONE);
				findViewById(R.id.skype_login_button_comment).setVisibility(View.GONE);
			}
		}
		// A connected password account hides the OAuth login button.
		if (account != null && !account.isOauth()) {
			if (account.isConnected()) {
				loginButton.setVisibility(View.GONE);
				findViewById(R.id.skype_login_button_comment).setVisibility(View.GONE);
			}
		}

		boolean autoconnect = account == null ? true : account.getBoolProperty("autoconn");
		autoConnectBox.setChecked(autoconnect);

		boolean saveHistory = account == null ? false : account.getBoolProperty("savehistory");
		saveHistoryBox.setChecked(saveHistory);

		String lang = Locale.getDefault().getLanguage();
		// Example: device language "ru" gives Cp1251, "cs" gives Cp1250, and "de" or any other
		// language keeps Cp1252.
		encoding = "Cp1252"; // "windows-1252"
		if (lang.equals("ru") || lang.equals("uk") || lang.equals("be")) {
			encoding = "Cp1251"; // "windows-1251"
		}
		if (lang.equals("cs")) {
			encoding = "Cp1250"; // "windows-1250"
		}
	}

	/**
	 * Example: 'A' or 'K' gives plain text without suggestions, 'H' or '1' gives a decimal number
	 * field, and every other letter gets an email-address text field without suggestions.
	 */
	public static int getInputTypeByTransport(char transport) {
		int inputType = android.text.InputType.TYPE_CLASS_TEXT | android.text.InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS
				| android.text.InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS;
		if (transport == 'A' || transport == 'K') {
			inputType = android.text.InputType.TYPE_CLASS_TEXT | android.text.InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS;
		} else if (transport == 'H' || transport == '1') {
			inputType = android.text.InputType.TYPE_CLASS_NUMBER | android.text.InputType.TYPE_NUMBER_FLAG_DECIMAL;
		}
		return inputType;
	}

	/**
	 * Returns the raw extra, which may be null, and records non-null values in extraValues under
	 * the same key.
	 */
	private String getPropertyFromExtras(Bundle extras, String key) {
		String value = extras.getString(key);
		if (value != null) {
			extraValues.put(key, value);
		}
		return value;
	}

	/**
	 * A missing key reads as false and is still recorded, as "false".
	 */
	public static boolean getBoolPropertyFromExtrasextras(Bundle extras, String key) {
		boolean value = extras.getBoolean(key);
		extraValues.put(key, value ? "true" : "false");
		return value;
	}

	/**
	 * Builds an authorize URL with response_type=token, a fixed state of 999 and the device
	 * language as locale. The client id, scope and redirect URI come from push preferences with
	 * the shown defaults, and are appended as stored, without the URL encoding that
	 * makeTokenParams applies.
	 */
	public static String makeAuthRequest() {
		String skypeoauthclientidstring = "?client_id=" + PushPreferences.getString("skype_oauth2_clientId", "YOUR_CLIENT_ID");
		String skypeoauthscope = "&scope=" + PushPreferences.getString("skype_oauth2_scope", "service::skype.com::MBI_SSL");
		String skypeoauthcode = "&response_type=token";
		String skypeoauthredirecturl = "&redirect_uri="
				+ PushPreferences.getString("skype_oauth2_redirect_url", "https://login.live.com/oauth20_desktop.srf");
		String skypeoauthstate = "&state=999";
		String lang = Locale.getDefault().getLanguage();
		String skypelocalestring = "&locale=" + lang;

		String skypeauthrequest = "https://login.live.com/oauth20_authorize.srf" + skypeoauthclientidstring + skypeoauthscope + skypeoauthcode
				+ skypeoauthredirecturl + skypeoauthstate + skypelocalestring;
		return skypeauthrequest;
	}

	/**
	 * Builds the form body for a refresh-token grant, passing each preference value through
	 * encodeParam. The refresh token comes from PushPreferences.getToken for "skype_refreshtoken",
	 * with the caller's value passed along.
	 */
	public static String makeTokenParams(String refreshToken) {
		String clientId = "client_id=" + encodeParam(PushPreferences.getString("skype_oauth2_clientId", "YOUR_CLIENT_ID"));
		String redirectUrl = "&redirect_uri="
				+ encodeParam(PushPreferences.getString("skype_oauth2_redirect_url", "https://login.live.com/oauth20_desktop.srf"));
		String refreshTokenParam = "&refresh_token=" + encodeParam(PushPreferences.getToken("skype_refreshtoken", refreshToken));
		String grantTypeParam = "&grant_type=refresh_token";
		// Resulting order: client_id=…&redirect_uri=…&grant_type=refresh_token&refresh_token=….
		String tokenParams = clientId + redirectUrl + grantTypeParam + refreshTokenParam;
		return tokenParams;
	}

	private static String encodeParam(String value) {
		// String.valueOf turns a null value into the text "null" before encoding. If UTF-8 were
		// unsupported, the raw text is returned.
		String text = String.valueOf(value);
		try {
			return URLEncoder.encode(text, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			return text;
		}
	}

	/**
	 * Posts the refresh-token form to the token endpoint synchronously on the calling thread, so
	 * Android forbids calling it from the main thread. Any failure is logged and swallowed,
	 * including an HTTP error status raised by getInputStream.
	 */
	public static void tokenUpdate(String refreshToken) {
		String tokenRequestParams = makeTokenParams(refreshToken);
		try {
			// The body is URL-encoded ASCII, so the byte count from getBytes equals the character
			// count sent as Content-Length.
			byte[] bytes = tokenRequestParams.getBytes();
			int contentLength = bytes.length;
			URL url = new URL("https://login.live.com/oauth20_token.srf");

			HttpsURLConnection httpConn = (HttpsURLConnection) url.openConnection();
			httpConn.setRequestMethod("POST");
			httpConn.setDoOutput(true);
			httpConn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
			httpConn.setRequestProperty("Content-Length", String.valueOf(contentLength));
			httpConn.connect();
			BufferedOutputStream os = new BufferedOutputStream(httpConn.getOutputStream());
			os.write(bytes);
			os.flush();
			// The body must be written and flushed before getInputStream, which completes the
			// request and waits for the reply.
			InputStream respIs = httpConn.getInputStream();
			// the response carries tokens, so only its arrival is logged
			readResponce(respIs);
			Logger.info("Token response received");
		} catch (Exception e) {
			Logger.error("Exception while updating token", e);
		}
	}

	/**
	 * Reads the stream as UTF-8 line by line and appends "\n" after each line, so "a\r\nb" comes
	 * back as "a\nb\n". An IO error stops reading and returns what was read so far, and the stream
	 * is closed in every case.
	 */
	public static String readResponce(InputStream is) throws UnsupportedEncodingException {
		BufferedReader rdr = new BufferedReader(new InputStreamReader(is, "UTF-8"));
		StringBuilder strBuilder = new StringBuilder();
		String inline = "";
		try {

			while ((inline = rdr.readLine()) != null) {
				strBuilder.append(inline + "\n");
			}
		} catch (IOException ioe) {
			Logger.error("--> read io error: ", ioe);
		} finally {
			try {
				is.close();
			} catch (IOException e) {
				Logger.error("read error: ", e);
			}
		}
		return strBuilder.toString();
	}

	/**
	 * Id 0 saves only and id 1 saves and connects, matching the menu item ids; any other id falls
	 * through the switch without saving.
	 */
	final void save(int id) {
		// Confirmation is asked only when an existing login was edited and the old login still has
		// offline messages. The && means the message store is opened only for a changed login.
		if (wasLoginChanged() && wasMessageTable()) {
			showConfirmationOnEdit(id);
		} else {
			switch (id) {
			case 0:
				saveOnly();
				break;
			case 1:
				saveAndConnect();
				break;
			}
		}
	}

	/**
	 * Opens OfflineStorage and counts the stored messages for the account's current login; a new
	 * account has no stored login.
	 */
	private boolean wasMessageTable() {
		de.evrizo.im.net.Account account = IMplusApp.getAccountManager().getAccount(transport, accountName);
		String oldLogin = (account == null) ? null : account.getLogin();
		if (a.a.a.a.f.m(oldLogin)) {
			OfflineStorage.open();
			int count = OfflineStorage.countMessages(transport, oldLogin);
			if (count > 0) {
				return true;
			}
		}
		return false;
	}

	private boolean wasLoginChanged() {
		de.evrizo.im.net.Account account = IMplusApp.getAccountManager().getAccount(transport, accountName);
		String oldLogin = (account == null) ? null : account.getLogin();
		String newLogin = loginBox.getText().toString().trim();
		// Example: stored "alice" and typed " bob " trims to "bob" and counts as changed. For a
		// new account oldLogin is null, so this is always false.
		return oldLogin != null && !newLogin.equals(oldLogin);
	}

	final void saveOnly() {
		// The screen closes with RESULT_OK only after a successful save. On a validation or
		// duplicate failure it stays open with the toast shown.
		final boolean saveResult = saveAccount();
		if (saveResult) {
			setResult(Activity.RESULT_OK);
			finish();
		}
	}

	final void saveAndConnect() {
		final boolean saveResult = saveAccount();
		if (saveResult) {
			setResult(Activity.RESULT_OK);

			final Map<String, String> metrics = new HashMap<String, String>();
			metrics.put("source", this.getClass().getSimpleName());
			metrics.put("tr", transport + "");
			// Tracks the connect event, then connects using the accountName that saveAccount has
			// just set to the saved login.
			Tracker.trackEvent("connect-acc", metrics);

			IMplusApp.getAccountManager().connectAccount(transport, accountName);
			finish();
		}
	}

	/**
	 * Dereferences the stored account directly. This works because save reaches here only when
	 * wasLoginChanged found a stored login.
	 */
	private void showConfirmationOnEdit(final int btnId) {
		new ConfirmDialog(this, "Edit account")
				.setMessage(
						IMplusApp.getApp().getResources()
								.getString(R.string.edit_account_confirmation, IMplusApp.getAccountManager().getAccount(transport, accountName).getLogin()))
				.setPositiveButton(R.string.yes, new EditConfirmListener(this, btnId)).setNegativeButton(R.string.no, new EditCancelListener()).show();
	}

	/**
	 * Validates the form, removes or replaces the stored entry as needed, writes the settings to
	 * AccountStorage and the account manager, and returns whether storage reported success.
	 */
	private boolean saveAccount() {
		boolean res = false;

		String password = passwordBox.getText().toString();
		String login = loginBox.getText().toString().trim();
		de.evrizo.im.net.Account account = IMplusApp.getAccountManager().getAccount(transport, accountName);
		boolean saveExecuted = false;
		// Login and password are both required for new accounts and for existing non-OAuth
		// accounts; existing OAuth accounts may leave both empty. Example: a new account with
		// login "x" and an empty password shows the empty-fields toast and returns false.
		if ((account == null && !(login.length() > 0 && password.length() > 0)) || (account != null && !account.isOauth() && !(login.length() > 0 && password.length() > 0))) {
			toast = ToastHelper.makeToast(SkypeConfigurationActivity.this, toast, getString(R.string._login_and_pass_cantbe_empty), Toast.LENGTH_SHORT,
					Gravity.BOTTOM, 0);
		} else {
			// When a stored account's name differs from the typed login and its id is non-zero,
			// the old entry is deleted before the new one is saved.
			if (account != null && !accountName.equals(login) && account.getId() != 0) {
				IMplusApp.getAccountManager().deleteAccount(account.getTransportId(), account.getLogin());
			}
			// New and renamed accounts are checked against existing ones with the same transport
			// and login. A duplicate returns false at once, leaving saveExecuted false and
			// extraValues untouched.
			if (account == null || accountName == null || !accountName.equals(login)) {
				if (IMplusApp.getAccountManager().accountExists(transport, login)) {
					toast = ToastHelper.makeToast(SkypeConfigurationActivity.this, toast, getString(R.string.duplicate_account), Toast.LENGTH_SHORT,
							Gravity.BOTTOM, 0);
					return res;
				}
				if (account != null) {
					if (AccountStorage.exists(transport, accountName)) {
						IMplusApp.getAccountManager().removeAccount(transport, accountName);
					}
				}
			}
			// From here the save counts as executed, so the block at the end clears extraValues
			// and flags the account list for refresh even if storage fails.
			saveExecuted = true;
			String screen = screenBox.getText().toString().trim();

			// All values are strings, and each key is copied unchanged into the ContentValues
			// below.
			Hashtable settings = new Hashtable();
			settings.put("tr", String.valueOf(transport));
			settings.put("login", login);
			settings.put("screen", screen);
			settings.put("password", password);

			settings.put("autoconn", String.valueOf(autoConnectBox.isChecked()));
			settings.put("encoding", encoding);

			boolean isEarlierSet = ((CheckBox) findViewById(R.id.earlier_messages)).isChecked();
			settings.put("earliermessages", String.valueOf(isEarlierSet));
			settings.put("savehistory", String.valueOf(saveHistoryBox.isChecked()));
			// Keeps an existing account's OAuth flag; a new account saved here is always stored as
			// non-OAuth.
			settings.put("isoauth", String.valueOf(account != null && account.isOauth()));

			ContentValues cv = new ContentValues();

			for (Enumeration patameters = settings.keys(); patameters.hasMoreElements();) {
				String propertyName = (String) patameters.nextElement();
				cv.put(propertyName, (String) settings.get(propertyName));
			}
			// beginUpdate is called before save, the same pairing that SkypeOauth2Activity uses.
			AccountStorage.beginUpdate();
			res = AccountStorage.save(cv, null);
			if (res) {
				// The group update, the changed-parameter toast and the history setting run only
				// when the account manager accepts the login update.
				if (IMplusApp.getAccountManager().updateAccountLogin(transport, login)) {

					updateCLGroupName(account, screen);

					if (account != null) {
						final Hashtable oldSettings = account.getTransportParams();
						// If any key in AccountStorage.transportKeys changed value, a long
						// notification toast is shown.
						if (!compareTransportParams(oldSettings, settings, AccountStorage.transportKeys)) {
							toast = ToastHelper.makeToast(SkypeConfigurationActivity.this, toast, getString(R.string.upply_account_chages_notification),
									Toast.LENGTH_LONG, Gravity.BOTTOM, 0);
						}
					}
					if (account != null) {
						IMplusApp.getAccountManager().setSaveHistory(saveHistoryBox.isChecked(), transport, login);
					}
				}
				IMplusApp.getAccountManager().saveAccountParams(settings);
				// Later saves and saveAndConnect look the account up under the new login.
				this.accountName = login;

			}

		}
		if (saveExecuted) {
			AccountsFragment.needsRefresh = true;
			extraValues.clear();
		}
		return res;
	}

	/**
	 * Acts only in group mode 2 and for an existing account. The screen name may be replaced by
	 * the account's nickname, and when it then differs from the current group name, the main
	 * screen's contacts adapter is re-initialised.
	 */
	private void updateCLGroupName(de.evrizo.im.net.Account account, String screen) {
		if ((PushPreferences.getGroupMode() == 2) && account != null) {
			final String oldGroupName = account.getGroupName();
			if (a.a.a.a.f.l(screen)) {
				screen = account.getNickname();
			}
			if (a.a.a.a.f.m(screen) && !a.a.a.a.f.equals(oldGroupName, screen)) {
				if (IMplusApp.getMainScreen() != null && IMplusApp.getMainScreen().getContactsAdapter() != null) {
					IMplusApp.getMainScreen().getContactsAdapter().initAdapter();
				}
			}
		}
	}

	/**
	 * Returns true when every listed key present in both tables has equal values. Keys missing on
	 * either side and null values are skipped, and any null argument gives false. Example: a
	 * listed key with old value "true" and new value "false" gives false.
	 */
	private boolean compareTransportParams(Hashtable oldSettings, Hashtable settings, final String... transportKeys) {
		boolean isOldParamsEquals = false;
		if (transportKeys != null && oldSettings != null && settings != null) {
			isOldParamsEquals = true;
			for (int i = 0; i < transportKeys.length; i++) {
				String paramKey = transportKeys[i];
				if (paramKey != null && oldSettings.containsKey(paramKey) && settings.containsKey(paramKey)) {
					String oldValue = (String) oldSettings.get(paramKey);
					String newValue = (String) settings.get(paramKey);
					if (oldValue != null && newValue != null && !oldValue.equals(newValue)) {
						isOldParamsEquals = false;
						break;
					}
				}
			}
		}
		return isOldParamsEquals;
	}

	/**
	 * Shows a confirmation dialog only when an account matches the transport and name. The
	 * clearing itself is left to ClearHistoryConfirmListener.
	 */
	public static void clearHistory(final Activity activity, char tr, final String accountName) {
		final de.evrizo.im.net.Account account = IMplusApp.getAccountManager().getAccount(tr, accountName);
		if (account != null) {
			new ConfirmDialog(activity, "Clear history").setMessage(activity.getString(R.string.clear_history_alert))
					.setPositiveButton(R.string.ok, new ClearHistoryConfirmListener(account))
					.setNegativeButton(R.string.cancel, new ClearHistoryCancelListener()).show();
		}
	}

	@Override
	public boolean onCreateOptionsMenu(final Menu menu) {
		super.onCreateOptionsMenu(menu);
		// Item ids 0, 1 and 2 are the values that onOptionsItemSelected dispatches on, and 0 and 1
		// are passed on to save.
		menu.add(Menu.NONE, 0, Menu.NONE, R.string.save).setIcon(R.drawable.save_btn);
		if (!trConnected) {
			menu.add(Menu.NONE, 1, Menu.NONE, R.string.save_and_connect).setIcon(R.drawable.save_btn);
		}
		if (accountName != null) {
			menu.add(Menu.NONE, 2, Menu.NONE, R.string.clear_history_btn_title).setIcon(R.drawable.clear_history_btn);
		}
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean res = true;
		switch (item.getItemId()) {
		case 0:
			Tracker.trackAction("save-account", "SkypeConfActivity");
			save(0);
			break;
		case 1:
			Tracker.trackAction("save-connect-account", "SkypeConfActivity");
			save(1);
			break;
		case 2:
			clearHistory(this, transport, accountName);
			break;
		// The action bar home button closes the screen without saving.
		case android.R.id.home:
			finish();
			break;
		default:
			res = false;
			break;
		}
		return res;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// On RESULT_OK for request 20, the returned extras replace the transport, names and login,
		// and the layout is rebuilt. Without data, the layout is rebuilt with the old values.
		if (requestCode == 20) {
			if (resultCode == RESULT_CANCELED) {
				Logger.info("Empty response");
			} else if (resultCode == RESULT_OK) {
				Logger.info("Account was added. Remove wlm button.");
				if (data != null) {
					transport = 'K';
					this.accountName = data.getStringExtra("accnametoconfigure");
					this.transportName = data.getStringExtra("trnametoconfigure");
					this.login = data.getStringExtra("lgntoconfigure");
				}
				configureActivityLayout();
			}
		}
	}
}
