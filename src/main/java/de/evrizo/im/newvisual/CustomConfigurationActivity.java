/*
 * Edits the login, password and auto-connect settings of one account for a transport picked by the
 * inherited character tr, and saves them. configureActivityLayout fills the screen from the layout
 * and the current descriptor, and hides the encoding picker. saveAccount then checks the input and
 * handles a renamed or duplicate login. It stores the values through TransportSettings and
 * registers the account with the app transport. Both methods rely on the inherited tr, accname and
 * widget fields, and saveAccount needs the widgets that configureActivityLayout looks up.
 */
package de.evrizo.im.newvisual;

import android.content.ContentValues;
import android.os.Bundle;
import android.text.InputType;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.StyleSpan;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import de.evrizo.im.base.IMplusApp;
import de.evrizo.im.net.TransportDescriptor;
import de.evrizo.im.util.managers.TransportSettings;
import de.evrizo.implusfull.R;

import java.util.Enumeration;
import java.util.Hashtable;

public class CustomConfigurationActivity extends TransportConfActivity {

	/**
	 * Domain suffixes shown after the login box, one for each of the transports 'V', 'X' and 'Q'.
	 */
	private static final String VK_COM = "vk.com";
	private static final String MA_COM = "mail.ru";
	private static final String YX_COM = "yandex.ru";
	
	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle icicle) {
		super.onCreate(icicle);
	}

	protected void configureActivityLayout(Bundle savedInstanceState) {
		setContentView(R.layout.ver4_customtransport_activity);

		// Customizing layout
		View v = findViewById(R.id.topbar);
		v.setBackgroundResource(R.drawable.gray_back);
		v = findViewById(R.id.customtitle);
		v.setBackgroundResource(R.drawable.gray_back);
		
		// Any tr other than these three leaves the domain and id views as the layout defines them.
		if (tr == 'V') {
			((TextView)findViewById(R.id.domainview)).setText("@" + VK_COM);
			TextView example = ((TextView)findViewById(R.id.exampleview));
			example.setVisibility(View.VISIBLE);
			String text = this.getString(R.string.vk_example);
			Spannable span = new SpannableString(text);
			// The bold span covers the seven characters right after the first "id" in the example
			// text; with "id" at index 10 it spans indices 12 to 19.
			int pos = text.indexOf("id") + 2;
			span.setSpan(new StyleSpan(android.graphics.Typeface.BOLD), pos, pos + 7, 0);
			example.setText(span);
		} else if (tr == 'X') {
			((TextView)findViewById(R.id.domainview)).setText("@" + YX_COM);
			((TextView)findViewById(R.id.idview)).setVisibility(View.GONE);
		} else if (tr == 'Q') 	{
			((TextView)findViewById(R.id.domainview)).setText("@" + MA_COM);
			((TextView)findViewById(R.id.idview)).setVisibility(View.GONE);
		}
		
		loginbox = (EditText) findViewById(R.id.loginbox);
		loginbox.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);

		passwordbox = (EditText) findViewById(R.id.passwordbox);
		autoconnectbox = (CheckBox) findViewById(R.id.autoconnectbox);
		encodings = (Spinner) findViewById(R.id.encodings);
		encodingsLabel = (TextView) findViewById(R.id.encodings_label);
		
		// The encoding picker stays hidden here, so saveAccount normally reads its default
		// position.
		encodings.setVisibility(View.GONE);
		encodingsLabel.setVisibility(View.GONE);

		TransportDescriptor atd = IMplusApp.getTransport().getDescriptor(tr, accname);
		setGeneralSettings(atd);
	}

	protected boolean saveAccount() {
		String password = passwordbox.getText().toString();

		// A position of -1 (nothing selected) is treated as 0, which maps to Cp1252.
		int position = encodings.getSelectedItemPosition();
		if (position < 0) {
			position = 0;
		}

		// Positions 1, 2 and 3 map to Cp1251, Cp1250 and ISO8859_1, and any other position keeps
		// Cp1252.
		String encoding = "Cp1252";
		if (position == 1) {
			encoding = "Cp1251";
		} else if (position == 2) {
			encoding = "Cp1250";
		} else if (position == 3) {
			encoding = "ISO8859_1";
		}

		String login = loginbox.getText().toString();
		
		if (tr == 'V') {
			// Transport 'V' logins get an "id" prefix unless they already contain "id" anywhere,
			// so "12345" becomes "id12345".
			if (login.length() > 0 && login.indexOf("id") == -1) {
				login = "id" + login;
			}
		}
		
		// For 'V' the prefix is added before this check, but an empty login stays empty.
		if (login.length() > 0 && password.length() > 0) {
			TransportDescriptor otd = 
				IMplusApp.getTransport().getDescriptor(tr, accname);
			// When an existing account is saved under a new login, its old session is closed first
			// if its state is non-zero.
			if (otd != null && !accname.equals(login)) {
				if (otd.getState() != 0) {
					IMplusApp.getTransport().disconnect(otd.getTrID(),
							otd.getLogin());
				}
			}

			// A new account, or a renamed one, must not clash with an account already stored for
			// this transport. The old entry is removed only after that check passes.
			if (otd == null || accname == null || !accname.equals(login)) {
				if (IMplusApp.getTransport().hasAccount(tr, login)) {

					Toast.makeText(this, R.string.duplicate_account,
							Toast.LENGTH_SHORT).show();
					return false;
				}
				if (otd != null) {
					if (TransportSettings.getInstance().deleteAccount(tr,
							accname)) {
						IMplusApp.getTransport()
								.removeTransport(tr, accname);
					}
				}
			}

			// The old password and encoding are read before saving, so they can be compared
			// afterwards to decide whether to warn about a reconnect.
			String oldPass = "";
			if (otd != null) {
				oldPass = otd.getString("password");
			}
			String oldEncoding = "";
			if (otd != null) {
				oldEncoding = otd.getString("encoding");
			}

			Hashtable<String, String> params = new Hashtable<String, String>();	


			params.put("tr", tr + "");
			params.put("login", login);
			params.put("password", password);
			params.put("autoconn", autoconnectbox.isChecked() + "");
			params.put("encoding", encoding);

			boolean status = false;
			ContentValues vals = new ContentValues();
			// Every entry of the Hashtable is copied into ContentValues for storage, and the same
			// table is then passed to addNewTransport.
			Enumeration<String> en = params.keys();
			String key = null;
			String value = null;
			while (en.hasMoreElements()) {
				key = en.nextElement();
				value = params.get(key);
				vals.put(key, value);
			}
			status = TransportSettings.getInstance().addOrUpdateAccount(vals);

			if (status) {
				if (IMplusApp.getTransport().isConnected(tr, login)) {
					// The warning shows only for a connected account whose stored password was
					// non-empty and has changed. It also shows if the encoding changed while the
					// picker is visible.
					if ((!oldPass.equals("") && !oldPass.equals(password))
							|| (encodings.getVisibility() == View.VISIBLE && !oldEncoding
									.equals("") && !oldEncoding
									.equals(encoding))) {
						Toast.makeText(
								this,
								R.string._reconnect_acc_changes,
								Toast.LENGTH_SHORT).show();
					}
				}
				IMplusApp.getTransport().addNewTransport(params);
				// From here on, accname holds the saved login, so the next save counts as an
				// update and not a rename.
				accname = login;
			}
			// The accounts list is flagged for refresh even when storing failed.
			AccountsActivity.reInvalide = true;

			return status;
		} else {
			Toast.makeText(this, R.string._login_and_pass_cantbe_empty,
					Toast.LENGTH_SHORT).show();
			return false;
		}

	}
}
