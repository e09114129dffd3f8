/*
 * Runs the Beep account setup screen as a small wizard. Step 0 shows an info panel, step 1 takes a
 * country and phone number, and step 2 takes the activation code. mWizardStep picks the visible
 * panel in setView. mCurrentDialogOnScreen records which dialog or progress state is open, and the
 * gate callbacks setRealLogin, registrationFailed and unregisterBeepAccount act only when it holds
 * the id they expect. Registration data builds up in the static trParams table, is sent by
 * sendRegRequestToGate and stored by saveAccount, while a static countdown limits SMS resends and
 * netListener, registered from onStart to onStop, handles connection results.
 */
package de.evrizo.im.newvisual;

import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.support.v7.app.AlertDialog;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewStub;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import de.evrizo.R;
import de.evrizo.im.base.IMplusApp;
import de.evrizo.im.model.CountryDescriptor;
import de.evrizo.im.net.NetListener;
import de.evrizo.im.net.TransportDescriptor;
import de.evrizo.im.newvisual.components.SafeAlertDialog;
import de.evrizo.im.newvisual.components.SafeDialog;
import de.evrizo.im.newvisual.components.SafeProgressDialog;
import de.evrizo.im.newvisual.model.CountryAdapter;
import de.evrizo.im.util.Informer;
import de.evrizo.im.util.Logger;
import de.evrizo.im.util.TelephonyManagerAssistant;
import de.evrizo.im.util.ThemeUtils;
import de.evrizo.im.util.UIUtils;
import de.evrizo.im.util.managers.ContactListStore;
import de.evrizo.im.util.managers.FlurryManager;
import de.evrizo.im.util.managers.ResourceManager;
import de.evrizo.im.util.managers.SettingsManager;
import de.evrizo.im.util.managers.TransportSettings;

import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;
import java.util.Vector;

import org.apache.commons.lang.StringUtils;

public class BeepConfActivity extends BaseFragmentActivity {

	private EditText phonenumber;
	private EditText countryCode;
	private Spinner countrys;
	private TextView errorFieldRegistration;
	private TextView errorFieldConfirm;
	private EditText activationCode;
	private SafeDialog dialog;
	private AlertDialog alertDialog;
	private CountryAdapter adapter;
	private CheckBox historyBox;
	/**
	 * Current wizard panel: 0 info, 1 number entry, 2 code entry. setView switches on it, and
	 * setError uses it to pick which error field to fill.
	 */
	private int mWizardStep = 1;
	/**
	 * Step shown before the last move to step 2. onKeyDown goes back to step 1 only when this is
	 * 1, which setRealLogin records when it moves to code entry.
	 */
	private int mPreviousStep = -1;
	/**
	 * Id last passed to createDialog, or -1 when nothing is open. 2 and 5 are dialogs, 3, 4 and 6
	 * are progress states, and 7 is the welcome alert.
	 */
	private int mCurrentDialogOnScreen;
	private SafeProgressDialog mSpinner;
	/**
	 * Static so a running resend countdown outlives a recreated activity; onCreate creates it only
	 * once.
	 */
	private static CustomCountDownTimer timer;
	/**
	 * Transport id and account name of the account being configured. They come from the bundle or
	 * the intent and are used to look up its descriptor.
	 */
	protected char tr = '?';
	protected String accname = null;

	/**
	 * Static parameter table filled by onCreate, sendRegRequestToGate, setRealLogin and
	 * connectionSuccessful, then written by saveAccount. Its login entry is what createDialog(3)
	 * confirms and what connectionSuccessful matches against.
	 */
	private static final Hashtable<String, String> trParams = new Hashtable<String, String>();

	/**
	 * Set at the end of onCreate. The static timer and the contact list callback reach the screen
	 * through it.
	 */
	private static BeepConfActivity lastVisualInstance;

	static public BeepConfActivity getLastVisualInstance(){
		return lastVisualInstance;
	}

	/**
	 * True only while an instance exists and it reports itself active; the timer checks this
	 * before touching any views.
	 */
	public static boolean isDisplayed() {
		return (lastVisualInstance != null && lastVisualInstance.isActive());
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
	}

	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		ThemeUtils.onActivityCreateSetTheme(this);

		mCurrentDialogOnScreen = -1;

		// 300000 ms with 1000 ms ticks, so resends are held off for five minutes with one update
		// per second.
		if (timer == null) timer = new CustomCountDownTimer(300000, 1000);

		mSpinner = new SafeProgressDialog(this);
		mSpinner.requestWindowFeature(Window.FEATURE_NO_TITLE);
		mSpinner.setMessage("Loading...");
		// Cancelling the spinner clears the dialog state, so later gate callbacks keyed on 3, 4 or
		// 6 are ignored.
		mSpinner.setOnCancelListener(new DialogInterface.OnCancelListener() {
			public void onCancel(DialogInterface dialog) {
				mCurrentDialogOnScreen = -1;
			}
		});

		// On tablets the generic transport config screen is reused: the Beep panel is inflated
		// into its stub and the generic controls are hidden.
		if (IMplusApp.isTabletUI()) {
			setContentView(de.evrizo.implusfull.R.layout.tablet_transport_config_layout);
			ViewStub layoutViewStub = (ViewStub) findViewById(de.evrizo.implusfull.R.id.beep_conf_view_stub);
			if (layoutViewStub != null) layoutViewStub.inflate();
			findViewById(de.evrizo.implusfull.R.id.transportConfigBottomSeparatorLine).setVisibility(View.GONE);
			findViewById(de.evrizo.implusfull.R.id.accountAvatarLayout).setVisibility(View.GONE);
			findViewById(de.evrizo.implusfull.R.id.transport_inner_container).setVisibility(View.GONE);
			findViewById(de.evrizo.implusfull.R.id.tr_save_btn).setVisibility(View.GONE);
			findViewById(de.evrizo.implusfull.R.id.tr_save_and_connect_btn).setVisibility(View.GONE);
			findViewById(de.evrizo.implusfull.R.id.tr_clear_history_btn).setVisibility(View.GONE);
		} else setContentView(de.evrizo.implusfull.R.layout.ver5_beep_configuration);

		((ImageView) findViewById(de.evrizo.implusfull.R.id.transporticon)).setVisibility(View.VISIBLE);
		((ImageView) findViewById(de.evrizo.implusfull.R.id.transporticon)).setImageResource(ResourceManager.getTransportIconByStatus('B', 1));
		((TextView) findViewById(de.evrizo.implusfull.R.id.customtitle)).setText(getString(R.string._configuring, IMplusApp.getInstance().getResources().getString(R.string.service_detailed_name_beep)));

		phonenumber = (EditText) findViewById(de.evrizo.implusfull.R.id.phonenumber);
		countryCode = (EditText) findViewById(de.evrizo.implusfull.R.id.countrycode);
		countrys = (Spinner) findViewById(de.evrizo.implusfull.R.id.countryslist);
		activationCode = (EditText) findViewById(de.evrizo.implusfull.R.id.activationcode);
		errorFieldRegistration = (TextView) findViewById(de.evrizo.implusfull.R.id.errorregister);
		errorFieldConfirm = (TextView) findViewById(de.evrizo.implusfull.R.id.error);
		historyBox = (CheckBox) findViewById(de.evrizo.implusfull.R.id.save_history_beep);
		// With the history service off, the checkbox and its comment are hidden, but the checkbox
		// is still read when the request is sent.
		if (SettingsManager.isHistoryServiceDisabled()) {
			historyBox.setVisibility(View.GONE);
			findViewById(de.evrizo.implusfull.R.id.save_history_comment_beep).setVisibility(View.GONE);
		}

		findViewById(de.evrizo.implusfull.R.id.buttonDeactivate).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Logger.d("Remove Beep from device");
				deactivateBeepAccount();
			}
		});

		findViewById(de.evrizo.implusfull.R.id.buttonChangeNumber).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				mWizardStep = 1;
				setView();
			}
		});

		findViewById(de.evrizo.implusfull.R.id.buttonDone).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				createDialog(2);
			}
		});

		findViewById(de.evrizo.implusfull.R.id.buttonNext).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				mWizardStep = 1;
				setView();
			}
		});

		// While the countdown runs, a resend shows the minutes left and switches the button to
		// countdown text from the next tick on. Otherwise it reopens the number confirmation
		// dialog, which sends a new request.
		findViewById(de.evrizo.implusfull.R.id.buttonResend).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (timer != null && timer.isTimerActive()) {
					SafeAlertDialog.Builder builder = new SafeAlertDialog.Builder(getLastVisualInstance(), "Beep alert for Resend");
					builder.setMessage(getResources().getString(R.string.beep_spam_notification, timer.getTimeUntilFinished())).setPositiveButton(getResources().getString(R.string.ok), null);
					builder.show();
					timer.startReplaceText();
				} else {
					FlurryManager.logAction("beep-resend-sms-requested", "BeepConfActivity");

					Logger.i("Resend sms for Beep confirmation");
					createDialog(2);
				}
			}
		});

		((EditText) findViewById(de.evrizo.implusfull.R.id.activationcode)).addTextChangedListener(new TextWatcher() {
			// A fourth character triggers confirmation at once through createDialog(3), which
			// sends the code and shows progress.
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				if (s.length() == 4) createDialog(3);
			}

			public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

			public void afterTextChanged(Editable s) {}
		});

		findViewById(de.evrizo.implusfull.R.id.buttonEditNumber).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				mWizardStep = 1;
				setView();
			}
		});

	String iso = "";

		// Country order: the stored usercountry setting, defaulting to the SIM ISO code, then the
		// system locale when that is empty. If the telephony helper is null, iso stays empty and
		// the locale is used.
		TelephonyManagerAssistant telephonyManagerAssistant = IMplusApp.getTelephonyManagerAssistant();
		if (telephonyManagerAssistant != null) iso = SettingsManager.getStringProperty("usercountry", telephonyManagerAssistant.getDeviceSimCountryIso());
		Logger.d("Iso country code from SIM card " + iso);

		if (StringUtils.isEmpty(iso)) {
			String jSystemIso = getResources().getConfiguration().locale.getCountry();
			iso = jSystemIso;
		}

		adapter = new CountryAdapter(iso.toUpperCase(), this);
		countrys.setAdapter(adapter);
		countrys.setSelection(adapter.getPosition());
		// The first selection callback is not logged. manualUpdate turns true after it, so only
		// later selections are counted as manual.
		countrys.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			boolean manualUpdate = false;

			public void onItemSelected(AdapterView<?> parent, View v, int position, long id) {
				if (manualUpdate) FlurryManager.logAction("beep-country-manual-choosed", "BeepConfActivity");
				// A selectable country rewrites the dial code field and then strips that code
				// again from the current number.
				if (adapter.isPositionSelectable(position)) {
					adapter.setSelected(position);
					fillCodeField();
					fillPhoneNumber(phonenumber.getText().toString());
				}
				manualUpdate = true;
			}

			public void onNothingSelected(AdapterView<?> parent) {}
		});

		fillCodeField();

		// Recreation path: restores the fields that onSaveInstanceState wrote under the same keys.
		if (savedInstanceState != null) { //Recover any data here
			mCurrentDialogOnScreen = savedInstanceState.getInt("activedialog");
			mWizardStep = savedInstanceState.getInt("step");
			mPreviousStep = savedInstanceState.getInt("previousstep");

			fillPhoneNumber(savedInstanceState.getString("phonenumber"));
			setRegistrationError(savedInstanceState.getString("errregister"));
			setConfirmationError(savedInstanceState.getString("errconfirm"));

			tr = savedInstanceState.getChar("tr");
			accname = savedInstanceState.getString("acc");
		} else {
			Bundle extras = null;
			if (getIntent() != null) extras = getIntent().getExtras();
			if (extras != null) {
				// An info extra opens the promo panel (step 0) with the SIM number prefilled.
				if (extras.containsKey("info")) {
					mWizardStep = 0;
					fillPhoneNumber(getSimPhoneNumber(telephonyManagerAssistant));
				} else {
					// In this branch trtoconfigure must be a non-empty string, because its first
					// char is read.
					tr = extras.getString("trtoconfigure").charAt(0);
					accname = extras.getString("accnametoconfigure");

					TransportDescriptor t = null;
					// When a Beep account exists, its first descriptor supplies the login, country
					// and phone. States 8 and 11 jump straight to code entry with trParams primed,
					// so the confirm call has a login.
					if (IMplusApp.getTransport().isBeepAccountExist()) t = IMplusApp.getTransport().getDescriptorsForTransport(tr).firstElement();

					if (t != null) {
						accname = t.getLogin();
						adapter.setSelected(t.getBeepCountryCode());
						fillCodeField();
						fillPhoneNumber(t.getBeepPhone());

						if (t.getBeepState() == 8 || t.getBeepState() == 11) {
							mWizardStep = 2;
							trParams.put("tr", "" + tr);
							trParams.put("login", accname);
							trParams.put("screen", "Beep");
						}
					} else fillPhoneNumber(extras.getString("reallogin"));

					// Error codes passed in by the caller: 8 and 14 show their text on the number
					// panel, and 43 sets up the account-already-exists dialog reopened below.
					int errorCode = extras.getInt("errorcode");
					if (errorCode == 8) setRegistrationError(extras.getString("errtext"));
					if (errorCode == 14) setRegistrationError(extras.getString("errtext"));
					if (errorCode == 43) mCurrentDialogOnScreen = 5;
				}
			} else fillPhoneNumber(getSimPhoneNumber(telephonyManagerAssistant));
		}

		historyBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if (isChecked) new SafeAlertDialog.Builder(
						BeepConfActivity.this, "Save history dialog")
						.setMessage(IMplusApp.getInstance().getResources().getString(R.string.chat_history_note_for_user))
						.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int whichButton) {UIUtils.safeDialogCancel(dialog);}
						}).show();
			}
		});

		// Reopens the restored or requested dialog. With -1, createDialog matches no case and
		// shows nothing.
		if (mCurrentDialogOnScreen != 0) {
			createDialog(mCurrentDialogOnScreen);
		}

		setView();

		lastVisualInstance = this;
	}

	@Override
	public boolean onPrepareOptionsMenu(final Menu menu) {
		super.onPrepareOptionsMenu(menu);
		menu.clear();
		boolean result = false;
		if (!IMplusApp.isTabletUI()) {
			TransportDescriptor t = IMplusApp.getTransport().getDescriptor(tr, accname);
			if (t != null) {
				menu.add(0, 0, 0, R.string.beep_deactivate_account).setIcon(de.evrizo.implusfull.R.drawable.remove_btn);
				result = true;
			}
		}
		return result;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Id 0 is the deactivate item added in onPrepareOptionsMenu.
		switch (item.getItemId()) {
			case 0:
				deactivateBeepAccount();
				break;
			case android.R.id.home:
				finish();
				break;
			default:
				return false;
		}
		return true;
	}

	/**
	 * These keys must match the ones read in onCreate's restore branch.
	 */
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putInt("activedialog", mCurrentDialogOnScreen);
		outState.putInt("step", mWizardStep);
		outState.putString("phonenumber", phonenumber.getText().toString());
		outState.putString("errregister", errorFieldRegistration.getText().toString());
		outState.putString("errconfirm", errorFieldConfirm.getText().toString());
		outState.putInt("previousstep", mPreviousStep);
		outState.putChar("tr", tr);
		outState.putString("acc", accname);
	}

	private void setListenerForRemoveBeepButton(View view) {
		view.setVisibility(View.VISIBLE);
		view.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Logger.d("Remove Beep from device");
				deactivateBeepAccount();
			}
		});
	}

	private String getSimPhoneNumber(TelephonyManagerAssistant telephonyManagerAssistant) {
		String simPhoneNumber = "";

		if (telephonyManagerAssistant != null) simPhoneNumber = telephonyManagerAssistant.getPhoneLine1Number();
		Logger.d("Number from sim card " + simPhoneNumber);
		return simPhoneNumber;
	}

	private void fillPhoneNumber(String phone) {
		// Escapes each plus sign so the dial code can be used as a regex. With code +49 and phone
		// +491701234, replaceFirst leaves 1701234. An empty or null phone leaves the field
		// unchanged.
		String codeExpr = countryCode.getText().toString().replaceAll("\\+", "\\\\+");
		Logger.d("Set phone number " + phone);
		if (StringUtils.isNotEmpty(phone)) {
			phonenumber.setText(phone.replaceFirst(codeExpr, ""));
			phonenumber.setSelection(phonenumber.length());
		}
	}

	private void fillCodeField() {
		countryCode.setText(getSelectedCountry());
	}

	/**
	 * Also stores the selected country's ISO code as usercountry, which onCreate prefers next
	 * time. Returns the dial code, or an empty string when nothing is selected.
	 */
	private String getSelectedCountry() {
		Object trObj = countrys.getSelectedItem();
		String countryCode = "";

		if (trObj != null) {
			SettingsManager.setStringProperty("usercountry", ((CountryDescriptor) trObj).getISOCountryCode());
			countryCode = ((CountryDescriptor) trObj).getCountryCode();
		}
		return countryCode;
	}

	/**
	 * Shows one of the four panels for the current step and sets the title; step 2 uses the full
	 * number as its title. Any other step value leaves the panels as they are.
	 */
	private void setView() {
		switch (mWizardStep) {
			case 0:
				((TextView) findViewById(de.evrizo.implusfull.R.id.customtitle)).setText(getString(R.string.beep_new_service_promo_title));
				findViewById(de.evrizo.implusfull.R.id.account_settings_main_layout).setVisibility(View.GONE);
				findViewById(de.evrizo.implusfull.R.id.account_settings_verify_layout).setVisibility(View.GONE);
				findViewById(de.evrizo.implusfull.R.id.account_settings_edit).setVisibility(View.GONE);
				findViewById(de.evrizo.implusfull.R.id.account_settings_info).setVisibility(View.VISIBLE);
				break;

			case 1:
				((TextView) findViewById(de.evrizo.implusfull.R.id.customtitle)).setText(getString(R.string._configuring, IMplusApp.getInstance().getResources().getString(R.string.service_detailed_name_beep)));
				findViewById(de.evrizo.implusfull.R.id.account_settings_main_layout).setVisibility(View.VISIBLE);
				findViewById(de.evrizo.implusfull.R.id.account_settings_verify_layout).setVisibility(View.GONE);
				findViewById(de.evrizo.implusfull.R.id.account_settings_edit).setVisibility(View.GONE);
				findViewById(de.evrizo.implusfull.R.id.account_settings_info).setVisibility(View.GONE);
				showKeyboard(phonenumber);
				break;
			case 2:
				((TextView) findViewById(de.evrizo.implusfull.R.id.customtitle)).setText(getPhoneNum());
				findViewById(de.evrizo.implusfull.R.id.account_settings_main_layout).setVisibility(View.GONE);
				findViewById(de.evrizo.implusfull.R.id.account_settings_verify_layout).setVisibility(View.VISIBLE);
				findViewById(de.evrizo.implusfull.R.id.account_settings_edit).setVisibility(View.GONE);
				findViewById(de.evrizo.implusfull.R.id.account_settings_info).setVisibility(View.GONE);
				showKeyboard(activationCode);
				break;
		}

		// Tablet only: the step 1 deactivate button appears only with an existing Beep account,
		// while step 2's appears every time.
		if (IMplusApp.isTabletUI()) {
			if (IMplusApp.getTransport().isBeepAccountExist()) setListenerForRemoveBeepButton(findViewById(de.evrizo.implusfull.R.id.buttonDeactivateStep1));
			setListenerForRemoveBeepButton(findViewById(de.evrizo.implusfull.R.id.buttonDeactivateStep2));
		}
	}

	/**
	 * Returns the ISO country code rather than the dial code, or an empty string when nothing is
	 * selected.
	 */
	private String getSelectedCountryCode() {
		Object trObj = countrys.getSelectedItem();
		String isoCountryCode = "";
		if (trObj != null) {
			isoCountryCode = ((CountryDescriptor) trObj).getISOCountryCode();
			if (StringUtils.isEmpty(isoCountryCode)) isoCountryCode = "";
		}
		return isoCountryCode;
	}

	/**
	 * Dial code plus local part, so +49 and 1701234 give +491701234. This string is what gets
	 * compared, sent and saved.
	 */
	private String getPhoneNum() {
		return countryCode.getText().toString() + phonenumber.getText().toString();
	}

	private String getSecretCode() {
		return activationCode.getText().toString();
	}

	/**
	 * The id is recorded before the switch, so every call, even one that matches no case, replaces
	 * the tracked dialog state.
	 */
	protected void createDialog(int id) {
		String dialogText = "";
		mCurrentDialogOnScreen = id;
		LinearLayout layout = (LinearLayout) ThemeUtils.getInflater(this).inflate(de.evrizo.implusfull.R.layout.ver5_beep_registration_dialog, null);

		switch (id) {
			// Number confirmation: button1 sends the SMS request, and button2 goes back to
			// editing.
			case 2:
				dialogText = getString(R.string.beep_is_number_correct);
				dialog = new SafeDialog(this, ThemeUtils.getDialogStyle(), dialogText);
				dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

				((TextView) layout.findViewById(de.evrizo.implusfull.R.id.alerttext)).setText(dialogText);
				((TextView) layout.findViewById(de.evrizo.implusfull.R.id.alertadditionalfield)).setText(getPhoneNum());

				Button btn1 = (Button) layout.findViewById(de.evrizo.implusfull.R.id.button1);
				btn1.setText(getString(R.string.beep_number_confirm_dialog_send_sms_btn));
				btn1.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						Logger.i("Starting beep registration");
						UIUtils.safeDialogDismiss(dialog);

						boolean continueRegistration = true;
						TransportDescriptor t = IMplusApp.getTransport().getDescriptor(tr, accname);

						// If the configured account already has this number and state 9 (what
						// setRealLogin stores on activation), the screen just closes. A different
						// number first unregisters the old account and stops the countdown, so the
						// new request is not blocked by it.
						if (t != null) {
							if (StringUtils.equals(t.getBeepPhone(), getPhoneNum()) && t.getBeepState() == 9) continueRegistration = false;
							else {
								if (!StringUtils.equals(t.getBeepPhone(), getPhoneNum())) {
									IMplusApp.getTransport().unregBeepAccount(tr, accname);
									if (timer != null && timer.isTimerActive()) timer.stopTimer();
								}

								continueRegistration = true;
							}
						}

						if (continueRegistration) sendRegRequestToGate(false);
						else finish();
					}
				});

				layout.findViewById(de.evrizo.implusfull.R.id.button2).setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						Logger.i("Edit phone number");
						UIUtils.safeDialogCancel(dialog);
						mCurrentDialogOnScreen = -1;
						// The wizard returns to step 1 only when the dialog was opened from the
						// code panel.
						if (mWizardStep == 2) {
							mWizardStep = 1;
							setView();
						}
					}
				});
				dialog.setContentView(layout);
				dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					public void onCancel(DialogInterface dialog) {
						Logger.i("Close confirm number dialog");
						// Clears the state only if no other dialog has replaced this one in the
						// meantime.
						if (mCurrentDialogOnScreen == 2) mCurrentDialogOnScreen = -1;
					}
				});
				dialog.show();
				break;

			// Sends the entered code for the login in trParams and waits. connectionFailed or the
			// contact list callback ends the wait.
			case 3:
				IMplusApp.getTransport().confirmBeepRegistration(trParams.get("login"), getSecretCode());
				showProgressBar(getString(R.string.beep_confirm_account));
				break;

			// Progress while the gate answers the registration request. setRealLogin and
			// registrationFailed act only while this id is set.
			case 4:
				showProgressBar(getString(R.string.beep_sending_sms_progress));
				break;

			// Shown for error code 43: button1 repeats the request with reasign set, and button2
			// just closes.
			case 5:
				dialogText = getString(R.string.beep_account_already_exist);
				dialog = new SafeDialog(this, ThemeUtils.getDialogStyle(), dialogText);
				dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

				((TextView) layout.findViewById(de.evrizo.implusfull.R.id.alerttext)).setText(dialogText);
				((TextView) layout.findViewById(de.evrizo.implusfull.R.id.alertadditionalfield)).setText(getPhoneNum());

				layout.findViewById(de.evrizo.implusfull.R.id.button1).setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						Logger.i("Starting beep registration with reasign, on view: " + v + ", with dialog: " + dialog);
						UIUtils.safeDialogDismiss(dialog);
						sendRegRequestToGate(true);
					}
				});

				layout.findViewById(de.evrizo.implusfull.R.id.button2).setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						Logger.i("Edit phone number");
						UIUtils.safeDialogCancel(dialog);
						mCurrentDialogOnScreen = -1;
					}
				});
				dialog.setContentView(layout);
				dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					public void onCancel(DialogInterface dialog) {
						Logger.i("Close confirm reasign number dialog");
						if (mCurrentDialogOnScreen == 5) mCurrentDialogOnScreen = -1;
					}
				});
				dialog.show();
				break;

			// Progress while unregistering. unregisterBeepAccount finishes the screen only in this
			// state.
			case 6:
				showProgressBar(getString(R.string.beep_deactivating_progress));
				break;

			// Welcome alert after a registration that came back already activated. Both OK and
			// cancel close the screen.
			case 7:
				SafeAlertDialog.Builder db = new SafeAlertDialog.Builder(this, "Welcome back to Beep");
				db.setMessage(getString(R.string.beep_welcome_back));
				db.setOnCancelListener(new DialogInterface.OnCancelListener() {
					public void onCancel(DialogInterface dialog) {
						if (mCurrentDialogOnScreen == 7) {
							mCurrentDialogOnScreen = -1;
							finish();
						}
					}
				});
				db.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						UIUtils.safeDialogCancel(dialog);
						mCurrentDialogOnScreen = -1;
						finish();
					}
				});
				alertDialog = db.show();
				break;
		}
	}

	/**
	 * Copies each entry into ContentValues for the settings store and, only if the store accepts
	 * them, adds the live transport. It returns true whatever the store reports and flags the
	 * accounts list for a refresh.
	 */
	public static boolean saveAccount(Hashtable<String, String> params) {
		ContentValues contValues = new ContentValues();
		Enumeration<String> en = params.keys();
		while (en.hasMoreElements()) {
			String key = en.nextElement();
			String value = params.get(key);
			contValues.put(key, value);
		}
		boolean save = TransportSettings.getInstance().addOrUpdateAccount(contValues, null);
		if (save) IMplusApp.getTransport().addNewTransport(params);

		AccountsFragment.reInvalide = true;

		return true;
	}

	/**
	 * Fills trParams for a new, not yet activated account (beepstate 8, autoconn false, empty
	 * password) and sends the request with reasign passed through. It then restarts the resend
	 * countdown and enters progress state 4.
	 */
	private void sendRegRequestToGate(boolean reasign) {
		trParams.put("tr", "B");
		trParams.put("reallogin", getPhoneNum());
		trParams.put("countrycode", getSelectedCountryCode());
		trParams.put("password", "");
		trParams.put("autoconn", "false");
		trParams.put("screen", "Beep");
		trParams.put("beepstate", "8");
		trParams.put("savehistory", String.valueOf(historyBox.isChecked()));

		IMplusApp.getTransport().sendBeepRegisterRequest('B', getPhoneNum(), getSelectedCountryCode(), reasign);

		if (timer != null) timer.startTimer();

		createDialog(4);
	}

	/**
	 * Gate callback after a registration reply, acted on only while progress state 4 is shown; UI
	 * work is posted to the main handler. An activated account is saved with state 9, connected
	 * and greeted with dialog 7. Otherwise it keeps state 8 from the request, and the wizard moves
	 * to code entry, remembering the previous step for back navigation.
	 */
	public void setRealLogin(final String realLogin, final boolean isActivated) {
		if (mCurrentDialogOnScreen == 4) {
			FlurryManager.logAction("beep-registered", "BeepConfActivity");

			IMplusApp.mHandler.post(new Runnable() {
				@Override
				public void run() {
					clearErrorMessages();
				}
			});

			trParams.put("login", realLogin);
			if (isActivated) {
				trParams.put("autoconn", "true");
				trParams.put("beepstate", "9");
				trParams.put("reallogin", getPhoneNum());
			}

			saveAccount(trParams); //add account to transport and db

			// The contact table is created before the contact list is sent below.
			ContactListStore.getInstance().createBeepTable();

			tr = 'B';
			accname = realLogin;

			// Hide error notification
			Informer.getInformer().cancelErrorNotif(4370, "B", "");
			IMplusApp.getTransport().sendBeepContactList(realLogin, false, "registration");

			IMplusApp.mHandler.post(new Runnable() {
				public void run() {
					if (isActivated) {
						IMplusApp.getTransport().startConnecting(tr, accname);
						dismissProgressBar();
						hideKeyboard(phonenumber);
						createDialog(7);
					} else {
						errorFieldRegistration.setVisibility(View.GONE);
						dismissProgressBar();
						mCurrentDialogOnScreen = -1;
						mPreviousStep = mWizardStep;
						mWizardStep = 2;
						setView();
					}
				}
			});
		}
	}

	private void clearErrorMessages() {
		errorFieldConfirm.setVisibility(View.GONE);
		errorFieldRegistration.setVisibility(View.GONE);
	}

	/**
	 * Gate callback after unregistration; it closes the screen only while deactivation progress
	 * (6) is showing.
	 */
	public void unregisterBeepAccount() {
		if (mCurrentDialogOnScreen == 6) {
			dismissProgressBar();
			mCurrentDialogOnScreen = -1;
			AccountsFragment.reInvalide = true;
			finish();
		}
	}

	/**
	 * Skipped while the activity is finishing. Any exception from showing is swallowed, so the
	 * caller carries on.
	 */
	private void showProgressBar(String message) {
		try {
			if (!isFinishing()) {
				mSpinner.setMessage(message);
				mSpinner.show();
			}
		} catch (Exception e) {
			//no need to do anything... mSpinner is unavailable
		}
	}

	private void dismissProgressBar() {
		UIUtils.safeDialogCancel(mSpinner);
	}

	/**
	 * Dismisses everything that is open. mCurrentDialogOnScreen is not reset, so saved state can
	 * reopen the dialog when the activity is recreated.
	 */
	protected void onPause() {
		super.onPause();
		dismissProgressBar();
		UIUtils.safeDialogDismiss(dialog);
		UIUtils.safeDialogDismiss(alertDialog);
	}

	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean result = true;

		// Back from code entry returns to number entry only when setRealLogin moved there from
		// step 1; otherwise it closes the screen.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (mWizardStep == 2 && mPreviousStep == 1) {
				mWizardStep = 1;
				setView();
			} else finish();
		} else result = super.onKeyDown(keyCode, event);

		return result;
	}

	/**
	 * Force hide keyboard
	 * @param afield opened keyboard instance
	 */
	public void hideKeyboard(View afield) {
		InputMethodManager imm = (InputMethodManager) getSystemService(
				INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(afield.getWindowToken(), 0);
	}

	/**
	 * Force show keyboard
	 * @param afield field for which we want to show keyboard
	 */
	public void showKeyboard(final View afield) {
		// Runs 100 ms later on the app handler, focusing the field before asking for the keyboard.
		IMplusApp.mHandler.postDelayed(new Runnable() {
			public void run() {
				afield.requestFocus();
				InputMethodManager mgr = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
				if (mgr != null) mgr.showSoftInput(afield, 0);
			}
		}, 100);
	}

	/**
	 * Every failure is logged. The UI reacts only for Beep while progress 4 is shown: code 43
	 * opens the reassign dialog, and any other code shows the reason on the number panel.
	 */
	public void registrationFailed(char tr, final String login, String reason, final byte code) {
		Map<String, String> params = new HashMap<String, String>();
		params.put("reason", reason);
		params.put("code", "" + code);
		FlurryManager.logEvent("beep-registration-failed", params);

		if (tr == 'B' && mCurrentDialogOnScreen == 4) {
			final String errorText = getString(R.string.beep_registration_failed, login) + " " + reason;
			IMplusApp.mHandler.post(new Runnable() {
				public void run() {
					dismissProgressBar();
					if (code == 43) createDialog(5);
					else setRegistrationError(errorText);
				}
			});
		}
	}

	/**
	 * Empty text leaves the field unchanged, so an empty restored value keeps it hidden.
	 */
	private void setRegistrationError(String errorText) {
		if (StringUtils.isNotEmpty(errorText)) {
			errorFieldRegistration.setVisibility(View.VISIBLE);
			errorFieldRegistration.setText(errorText);
		}
	}

	private void setConfirmationError(String errorText) {
		if (StringUtils.isNotEmpty(errorText)) {
			errorFieldConfirm.setVisibility(View.VISIBLE);
			errorFieldConfirm.setText(errorText);
		}
	}

	/**
	 * Works on the first Beep descriptor only. Confirming cancels its error notification, hides
	 * the Beep panel, enters progress 6 before unregistering, and rebuilds the accounts grid when
	 * both the fragment and an active activity exist.
	 */
	private void deactivateBeepAccount() {
		Vector<TransportDescriptor> trsList = IMplusApp.getTransport().getDescriptorsForTransport('B');
		if (trsList.size() < 1) Logger.d("Ignoring call for deactivate BEEP because trList is empty");
		else {
			final String login = trsList.firstElement().getLogin();
			new SafeAlertDialog.Builder(getLastVisualInstance(), "Delete account").setMessage(IMplusApp.getInstance().getResources().getString(R.string.beep_delete_account_confirmation)).setPositiveButton(R.string.beep_delete_account_yes, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					if (Informer.getInformer() != null) Informer.getInformer().cancelErrorNotif(4370, "B", login);
					SettingsManager.setHideBeepPanel(true);
					createDialog(6);
					if (IMplusApp.getTransport() != null) IMplusApp.getTransport().unregBeepAccount('B', login);
					if (AccountsFragment.getInstance() != null && IMplusApp.getActiveActivity() != null) AccountsFragment.getInstance().setUpGridViews(IMplusApp.getActiveActivity());
				}
			}).setNegativeButton(R.string.beep_delete_account_cancel, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {UIUtils.safeDialogCancel(dialog);}
			}).show();
		}
	}

	@Override
	protected void onStop() {
		super.onStop();
		// Paired with addNetListener in onStart, so callbacks stop while the screen is not
		// visible.
		IMplusApp.getTransport().removeNetListener(netListener);
	}

	private NetListener netListener = new NetListener() {

		// The end of the Beep contact list closes the screen, which ends the wait for
		// confirmation.
		public void contactListElementEndReceived(TransportDescriptor t) {
			Logger.d("Beep contacts received.");
			if (t.getTrID() == 'B') IMplusApp.mHandler.post(new Runnable() {
				public void run() {
					dismissProgressBar();
					hideKeyboard(activationCode);
					BeepConfActivity.getLastVisualInstance().finish();
				}
			});
		}

		public void connectionFailed(char trID, String login, String reason, boolean allowUserToReconnect, int code, String url) {
			if (trID == 'B') {
				Map<String, String> params = new HashMap<String, String>();
				params.put("reason", reason);
				params.put("allowUserToReconnect", "" + allowUserToReconnect);
				params.put("code", "" + code);
				FlurryManager.logEvent("beep-connection-failed", params);

				// Codes 3 and 44 show an error on the code panel, 14 shows the SMS limit on both
				// panels, and 11 and 43 only close the progress. Each handled code clears the
				// dialog state, while other codes change nothing.
				switch (code) {
					case 3:

						final String errorText = reason;

						IMplusApp.mHandler.post(new Runnable() {
							public void run() {
								setConfirmationError(errorText);
								mCurrentDialogOnScreen = -1;
								dismissProgressBar();
							}
						});
						break;

					case 11:
						IMplusApp.mHandler.post(new Runnable() {
							public void run() {
								mCurrentDialogOnScreen = -1;
								dismissProgressBar();
							}
						});
						break;

					case 43:

						IMplusApp.mHandler.post(new Runnable() {
							public void run() {
								mCurrentDialogOnScreen = -1;
								dismissProgressBar();
							}
						});
						break;

					case 14:
						IMplusApp.mHandler.post(new Runnable() {
							public void run() {
								setRegistrationError(getString(R.string.beep_sms_limit_error));
								setConfirmationError(getString(R.string.beep_sms_limit_error));
								mCurrentDialogOnScreen = -1;
								dismissProgressBar();
							}
						});
						break;

					case 44:

						final String errorTA = getString(R.string.beep_activation_failed);

						IMplusApp.mHandler.post(new Runnable() {
							public void run() {
								setConfirmationError(errorTA);
								mCurrentDialogOnScreen = -1;
								dismissProgressBar();
							}
						});
						break;
				}
			}
		}

		public void connectionSuccessful(char trID, String login, byte stat) {
			// Only for the login being set up. If its stored state is not yet 9, it is marked
			// activated and saved again.
			if (trID == 'B' && StringUtils.equals(login, trParams.get("login"))) {
				TransportDescriptor td = IMplusApp.getTransport().getDescriptor(trID, login);
				if (td.getBeepState() != 9) {
					trParams.put("autoconn", "true");
					trParams.put("beepstate", "9");
					trParams.put("reallogin", getPhoneNum());
					saveAccount(trParams);
				}

				Informer.getInformer().cancelErrorNotif(4370, "" + trID, login);
				IMplusApp.mHandler.post(new Runnable() {
					public void run() {
						errorFieldConfirm.setVisibility(View.GONE);
					}
				});
			}
		}

		// Losing connectivity shows the connection error on whichever step is current.
		public void connectivityStateChange(boolean newState) {
			if (!newState) IMplusApp.mHandler.post(new Runnable() {
				public void run() {
					BeepConfActivity.this.setError(IMplusApp.getInstance().getResources().getString(R.string.conn_err_msg));
				}
			});
		}
	};

	/**
	 * Step 0 gets no error text, but the dialog state and spinner are still cleared.
	 */
	public void setError(final String errorText) {
		IMplusApp.mHandler.post(new Runnable() {
			public void run() {
				if (mWizardStep == 1) setRegistrationError(errorText);
				else if (mWizardStep == 2) setConfirmationError(errorText);
				mCurrentDialogOnScreen = -1;
				dismissProgressBar();
			}
		});
	}

	@Override
	protected void onStart() {
		super.onStart();
		IMplusApp.getTransport().addNetListener(netListener);
	}

	/**
	 * Static nested timer that reaches the screen only through lastVisualInstance, so it keeps
	 * working across recreated activities.
	 */
	private static class CustomCountDownTimer extends CountDownTimer {
		/**
		 * True from startTimer until onFinish; the resend button checks it.
		 */
		boolean isActive;
		/**
		 * When true, each tick disables the resend button and writes the countdown on it.
		 */
		boolean replaceFieldText;
		private String timeInMinutes;

		public CustomCountDownTimer(long millisInFuture, long countDownInterval) {super(millisInFuture, countDownInterval);}

		@Override
		public void onTick(long millisUntilFinished) {
			// Prints the minute and second fields of the value taken as a date, so 125000 ms shows
			// as 02:05 in a zone offset by whole hours.
			String str = String.format("%1$TM:%1$TS", millisUntilFinished);
			// Whole minutes rounded up for the spam notice: 125000 ms gives 2 + 1 = 3.
			timeInMinutes = (millisUntilFinished / 60000 + 1) + "";

			if (isDisplayed() && replaceFieldText) {
				lastVisualInstance.findViewById(de.evrizo.implusfull.R.id.buttonResend).setEnabled(false);
				((Button) lastVisualInstance.findViewById(de.evrizo.implusfull.R.id.buttonResend)).setText(str);
			}
		}

		/**
		 * Clears both flags and, if the screen is shown, restores the enabled Resend button text.
		 */
		@Override
		public void onFinish() {
			isActive = false;
			replaceFieldText = false;

			if (isDisplayed()) {
				lastVisualInstance.findViewById(de.evrizo.implusfull.R.id.buttonResend).setEnabled(true);
				((Button) lastVisualInstance.findViewById(de.evrizo.implusfull.R.id.buttonResend)).setText(R.string.beep_resend);
			}
		}

		//Start count down timer
		private void startTimer() {
			isActive = true;
			replaceFieldText = false;
			start();
		}

		//Start replace text "Resend" on beep window screen
		private void startReplaceText() {
			replaceFieldText = true;
		}

		//Check is timer active or not;
		private boolean isTimerActive() {
			return isActive;
		}

		public void stopTimer() {
			isActive = false;
			replaceFieldText = false;

			// cancel does not call onFinish, so it is called directly to reset the flags and the
			// button.
			cancel();
			onFinish();
		}

		/**
		 * Holds the value from the latest tick, or null before the first tick.
		 */
		public String getTimeUntilFinished() {
			return timeInMinutes;
		}
	}
}
