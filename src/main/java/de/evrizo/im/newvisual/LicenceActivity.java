package de.evrizo.im.newvisual;

import android.content.Context;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import de.evrizo.im.base.ExitApplicationProcessor;
import de.evrizo.im.base.IMplusApp;
import de.evrizo.im.net.NetListener;
import de.evrizo.im.newvisual.components.SafeProgressDialog;
import de.evrizo.im.util.Informer;
import de.evrizo.im.util.Logger;
import de.evrizo.im.util.ThemeUtils;
import de.evrizo.im.util.UIUtils;
import de.evrizo.im.util.Utils;
import de.evrizo.im.util.managers.FlurryManager;
import de.evrizo.im.util.managers.SettingsManager;
import de.evrizo.implusfull.R;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class LicenceActivity extends IMplusActivity {

	private Toast shownToast;
	private EditText licenceCodeBox;
	private SafeProgressDialog registerProgressDialog;

	/**
	 * Success and error are handled the same way: the dialog closes and the activity finishes. A
	 * connectivity change only closes the dialog and leaves the user on the form.
	 */
	private NetListener netListener = new NetListener() {

		public void registrationSuccesful() {
			cancelProgressDialog();
			finish();
		}

		public void registrationErrorOccured(String errMessage) {
			cancelProgressDialog();
			finish();
		}

		public void connectivityStateChange(boolean newState) {
			cancelProgressDialog();
		}
	};

	@Override
	public void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		ThemeUtils.onActivityCreateSetTheme(this);
		setContentView(R.layout.licenceactivity);

		IMplusApp.getTransport().addNetListener(netListener);

		licenceCodeBox = (EditText) findViewById(R.id.licenceCodeBox);
		Button registerlicence_btn = (Button) findViewById(R.id.registerlicence_btn);
		Button download_lite_btn = (Button) findViewById(R.id.download_lite_btn);

		TextView errTextView = (TextView) findViewById(R.id.licence_errortext);

		// An optional errMsg extra is shown above the form. When the extras, the key or the text
		// are missing or empty, the error view is set to GONE and takes no layout space.
		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			String errMsg = extras.getString("errMsg");

			if (errMsg != null && !errMsg.equals(""))
				errTextView.setText(errMsg);
			else
				errTextView.setVisibility(View.GONE);
		} else {
			errTextView.setVisibility(View.GONE);
		}

		registerlicence_btn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				FlurryManager.logAction("use-licence", "LicenceActivity");
				Logger.d("register licence_btn onClick()");
				String licence = licenceCodeBox.getText().toString();

				if (licence != null) {
					// Input is trimmed and lower-cased before the checks, so ' ABCDE12345FGHIJ '
					// becomes 'abcde12345fghij': 15 characters of [a-z0-9], so it passes. 'abc-1'
					// has length 5 and gets the 'incorrect' toast.
					licence = licence.trim().toLowerCase();

					String patternStr = "[a-z0-9]+";
					Pattern pattern = Pattern.compile(patternStr);
					Matcher matcher = pattern.matcher(licence);
					boolean matchFound = matcher.matches();

					// Check for licence length && licence content
					if ((licence.length() == 15) && matchFound) {
						// The normalised key is stored under LICENCE_KEY before the session
						// starts. startGateSession is called with no arguments.
						SettingsManager.setStringProperty("LICENCE_KEY", licence);
						IMplusApp.getTransport().startGateSession();

						// The dialog is created on the first valid tap and reused after that. On
						// reuse it is cancelled first if showing and then shown again, so only one
						// instance exists.
						if (registerProgressDialog == null) {
							registerProgressDialog = new SafeProgressDialog(LicenceActivity.this);
							registerProgressDialog.setMessage(getString(de.evrizo.R.string._registering));
							registerProgressDialog.show();
						} else {
							cancelProgressDialog();
							registerProgressDialog.show();
						}
					} else if (licence.length() == 0) {
						// An empty field gets its own message. Informer is given the previous
						// toast and its return value is kept, so each call works on the most
						// recently shown toast.
						shownToast = Informer.showNormalToast(LicenceActivity.this, shownToast,
								getString(de.evrizo.R.string._lic_cant_be_empty), 0, 0, 0, 0);
					} else {
						shownToast = Informer.showNormalToast(LicenceActivity.this, shownToast,
								getString(de.evrizo.R.string._lic_incorrect_pls_check_input), 0, 0, 0, 0);
					}
				}
			}
		});

		download_lite_btn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				FlurryManager.logAction("try-free", "LicenceActivity");
				openURL("market://details?id=de.evrizo.impluslite", LicenceActivity.this);
				LicenceActivity.this.finish();
			}
		});
	}

	/**
	 * Can be called at any time. It does nothing before the first registration attempt or when the
	 * dialog is already hidden.
	 */
	private void cancelProgressDialog() {
		if (registerProgressDialog != null && registerProgressDialog.isShowing()) {
			UIUtils.safeDialogCancel(registerProgressDialog);
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		menu.add(0, 0, 0, de.evrizo.R.string.close).setIcon(R.drawable.close_btn);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case 0:
			// Item 0 is the close entry added in onCreateOptionsMenu. It calls the exit
			// processor's exit before finishing this screen.
			ExitApplicationProcessor.getInstance().exit("LicenceActivity->onKeyDown");
			finish();
			return true;

		case android.R.id.home:
			finish();

		default:
			return super.onOptionsItemSelected(item);
		}
	}

	public void onResume() {
		super.onResume();
		// Restores the text that onPause saved under licenceFieldValue. A null result means
		// nothing was saved yet, and the field is left as inflated.
		String restoredText = SettingsManager.getStringProperty("licenceFieldValue", null);
		if (restoredText != null) {
			licenceCodeBox.setText(restoredText, TextView.BufferType.EDITABLE);
		}
		// show the keyboard unless in landscape orientation
		if (getScreenOrientation() != Configuration.ORIENTATION_LANDSCAPE) {
			licenceCodeBox.requestFocus();
			final InputMethodManager mgr = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
			// SHOW_FORCED opens the keyboard without waiting for a tap on the field. onPause hides
			// it again through the field's window token.
			mgr.toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.HIDE_IMPLICIT_ONLY);
		}
	}

	public void onPause() {
		super.onPause();
		// Saved on every pause, even when empty, so onResume then restores an empty field.
		SettingsManager.setStringProperty("licenceFieldValue", licenceCodeBox.getText().toString());
		InputMethodManager mgr = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		mgr.hideSoftInputFromWindow(licenceCodeBox.getWindowToken(), 0);
	}

	/**
	 * Handles clicks by view id. Only buy_online is acted on: it logs the action and opens the
	 * buy-online URL through Utils. Other ids are ignored.
	 */
	public void onClick(View target) {
		switch (target.getId()) {
		case R.id.buy_online:
			FlurryManager.logAction("buy-online", "LicenceActivity");
			Utils.openBuyOnlineURL(this);
			break;
		}
	}

	/**
	 * Reads the orientation from the application's resources, not the activity's, and returns a
	 * Configuration.ORIENTATION_* value.
	 */
	private int getScreenOrientation() {
		return IMplusApp.getInstance().getResources().getConfiguration().orientation;
	}

	public boolean onKeyDown(final int keyCode, final KeyEvent event) {
		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Paired with addNetListener in onCreate, so the transport stops calling back into a
		// destroyed activity.
		IMplusApp.getTransport().removeNetListener(netListener);
	}
}
