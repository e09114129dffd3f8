/*
 * Shows the settings screen for the Beep account ('B' transport): the current number, the last
 * contact-list sync time, a save-history checkbox, options for hidden contacts, and buttons to
 * resync or deactivate. onCreate picks a tablet or phone layout, copies the first 'B' descriptor
 * into tr and accname, and attaches listeners that call the transport obtained from IMplusApp.
 * Syncing and deactivating store a dialog id (7 or 6) in mCurrentDialogOnScreen and show one
 * shared progress spinner. The spinner closes when the net listener sees the Beep contact list
 * end, when setError posts a failure, or when unregisterBeepAccount runs while id 6 is set. The
 * listener is registered in onStart and removed in onStop, and the static lastVisualInstance lets
 * outside code reach the most recently created instance.
 */
package de.evrizo.im.newvisual;

import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.text.SpannableString;
import android.text.style.UnderlineSpan;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewStub;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import de.evrizo.im.base.IMplusApp;
import de.evrizo.im.net.NetListener;
import de.evrizo.im.net.TransportDescriptor;
import de.evrizo.im.newvisual.components.SafeAlertDialog;
import de.evrizo.im.newvisual.components.SafeProgressDialog;
import de.evrizo.im.util.Informer;
import de.evrizo.im.util.Logger;
import de.evrizo.im.util.ThemeUtils;
import de.evrizo.im.util.UIUtils;
import de.evrizo.im.util.managers.SettingsManager;
import de.evrizo.im.util.managers.TransportSettings;
import de.evrizo.implusfull.R;

import java.text.DateFormat;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import org.apache.commons.lang.StringUtils;

public class BeepInfoActivity extends BaseFragmentActivity {
	
    /**
     * Id of the spinner currently on screen: 6 while deactivating, 7 while syncing, -1 when none.
     * It is saved in the instance state so a recreated screen can show the spinner again.
     */
    private int mCurrentDialogOnScreen;
    private SafeProgressDialog mSpinner;
    /**
     * Transport id and login of the account shown. Both are copied from the descriptor in onCreate
     * and stay '?' and null when no Beep account exists.
     */
    protected char tr = '?';
    protected String accname = null;
    private TextView errorFieldSync;
    private TextView currentNumber;
    /**
     * Assigned at the end of every onCreate and not reset by this class when the screen stops,
     * which is why isDisplayed also checks isActive.
     */
    private static BeepInfoActivity lastVisualInstance;
	/**
	 * Registered only between onStart and onStop. Its callback posts the spinner dismissal to
	 * IMplusApp.mHandler, so the dialog is touched on that handler's thread.
	 */
	private NetListener netListener = new NetListener() {

		@Override
		public void contactListElementEndReceived(final TransportDescriptor td) {
		    Logger.d("Beep contacts received.");
			// Only the end of the Beep contact list closes the sync spinner; list ends from other
			// transports are ignored.
			if (td.getTrID() == 'B') {
				IMplusApp.mHandler.post(new Runnable() {
					@Override
					public void run() {
						dismissProgressBar();
					}
				});
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        ThemeUtils.onActivityCreateSetTheme(this);
        // No dialog at first; a saved state further down may replace this value.
        mCurrentDialogOnScreen = -1;
        mSpinner = new SafeProgressDialog(this);
        mSpinner.requestWindowFeature(Window.FEATURE_NO_TITLE);
        mSpinner.setMessage("Loading...");
        // Cancelling the spinner during deactivation (id 6) also finishes the latest visual
        // instance. In every case the dialog id goes back to -1.
        mSpinner.setOnCancelListener(new DialogInterface.OnCancelListener() {
            public void onCancel(DialogInterface dialog) {
                if(mCurrentDialogOnScreen == 6) getLastVisualInstance().finish();
                mCurrentDialogOnScreen = -1;
            }
        });

        // Tablets reuse the shared transport-configuration layout: the Beep section is inflated
        // into its stub and the controls that belong to other transports are hidden. Phones use a
        // layout made for Beep.
        if (IMplusApp.isTabletUI()){
            setContentView(R.layout.tablet_transport_config_layout);
            ViewStub layoutViewStub = (ViewStub)findViewById(R.id.beep_conf_view_stub);
            if (layoutViewStub!=null){
                layoutViewStub.inflate();
            }
            //these buttons and view will be invisible, we dont need it here
            findViewById(R.id.accountAvatarLayout).setVisibility(View.GONE);
            findViewById(R.id.transport_inner_container).setVisibility(View.GONE);
            findViewById(R.id.tr_save_btn).setVisibility(View.GONE);
            findViewById(R.id.tr_save_and_connect_btn).setVisibility(View.GONE);
        } else {
            setContentView(R.layout.ver5_beep_configuration);
        }

        // Creating toolbar
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setTitle(getString(de.evrizo.R.string._configuring,
                getString(de.evrizo.R.string.service_detailed_name_beep)));
        setSupportActionBar(toolbar);

        errorFieldSync = (TextView) findViewById(R.id.errorsync);
        currentNumber = (TextView) findViewById(R.id.currentnumber);
        ((TextView) findViewById(R.id.customtitle)).setText(getString(de.evrizo.R.string.beep_account_info));

        // Of the account-settings sections, only the edit section is visible.
        findViewById(R.id.account_settings_main_layout).setVisibility(View.GONE);
        findViewById(R.id.account_settings_verify_layout).setVisibility(View.GONE);
        findViewById(R.id.account_settings_edit).setVisibility(View.VISIBLE);
        findViewById(R.id.account_settings_info).setVisibility(View.GONE);

        final TextView wizard3synccontactsinfo = (TextView) findViewById(R.id.wizard3synccontactsinfo);
        // The whole text is underlined so it reads as a link; clickHandler handles taps on these
        // two ids.
        SpannableString spannString1 = new SpannableString(getString(de.evrizo.R.string.beep_sync_contacts_info));
        UnderlineSpan uSpan = new UnderlineSpan();
        spannString1.setSpan(uSpan, 0, spannString1.length(), 0);
        wizard3synccontactsinfo.setText(spannString1);

        final TextView wizard3HiddenUsersInfo = (TextView) findViewById(R.id.wizard3HiddenUsersInfo);
        SpannableString spannString2 = new SpannableString(getString(de.evrizo.R.string.beep_show_hidden_info));
        uSpan = new UnderlineSpan();
        spannString2.setSpan(uSpan, 0, spannString2.length(), 0);
        wizard3HiddenUsersInfo.setText(spannString2);

        TransportDescriptor td = null;
        // Only the first 'B' descriptor is used. Without a Beep account td stays null, so the
        // number, clear-history and save-history controls are left unset.
        if (IMplusApp.getTransport().isBeepAccountExist()) {
            td = IMplusApp.getTransport().getDescriptorsForTransport('B').firstElement();
        }
        if (td != null) {
            tr = td.getTrID();
            accname = td.getLogin();
            // The login is shown as the current number.
            fillCurrentNumber(td.getLogin()); 

            if (IMplusApp.isTabletUI()) {
                //clear history button
                Button clearHitoryButton = (Button) findViewById(R.id.tr_clear_history_btn);
                clearHitoryButton.setVisibility(View.VISIBLE);
                clearHitoryButton.getBackground()
                        .setColorFilter(getResources().getColor(R.color.clear_history_btn), PorterDuff.Mode.MULTIPLY);
                clearHitoryButton.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View view) {
                        TransportConfActivity.clearHistory(BeepInfoActivity.this, tr, accname);
                    }
                });
            }

            //save history checkbox
            final CheckBox saveHistoryInfo = (CheckBox) findViewById(R.id.save_history_info);
            // The checkbox starts from the descriptor's "savehistory" flag.
            saveHistoryInfo.setChecked(td.getBool("savehistory"));
            saveHistoryInfo.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

                    // The new value is stored before the transport is told about the history
                    // feature; enabling it also shows a note to the user.
                    saveTransportSettings();

                    IMplusApp.getTransport().sendFeaturesForHistory(isChecked, tr, accname);

                    if ( isChecked ) {
                        final BeepInfoActivity a = BeepInfoActivity.this;
                        new SafeAlertDialog.Builder(a, "Save history dialog").
                                setMessage(IMplusApp.getInstance().getResources().getString(de.evrizo.R.string.chat_history_note_for_user)).
                                setPositiveButton(de.evrizo.R.string.ok, new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int whichButton) {
                                        UIUtils.safeDialogCancel(dialog);
                                    }
                                }).
                                show();
                    } 
                }

                // Writes the checkbox state into the live descriptor params as "true" or "false",
                // copies every param into ContentValues, and stores them through
                // TransportSettings. The transport is re-added from the params only when that
                // store reports success. AccountsFragment.reInvalide is set in both cases.
                private void saveTransportSettings() {
                    Hashtable<String, String> params = IMplusApp.getTransport().getDescriptor(tr, accname).getParams();
                    params.put("savehistory", String.valueOf(saveHistoryInfo.isChecked()));
                    ContentValues valsPut = new ContentValues();
                    Enumeration<String> keys = params.keys();
                    while ( keys.hasMoreElements() ) {
                        String key = keys.nextElement();
                        String value = params.get(key);
                        Logger.i("Put:: key: " + key + ";value: " + value);
                        valsPut.put(key, value);
                    }

                    if (TransportSettings.getInstance().addOrUpdateAccount(valsPut, null)) {
                        IMplusApp.getTransport().addNewTransport(params);
                    }
                    AccountsFragment.reInvalide = true;

                }
            });
            // With the history service disabled, the checkbox and its explanation are hidden, but
            // its listener stays attached.
            if (SettingsManager.isHistoryServiceDisabled()) {
                saveHistoryInfo.setVisibility(View.GONE);
                findViewById(R.id.save_history_comment_info).setVisibility(View.GONE);
            }
        }

        View buttonSync = findViewById(R.id.buttonSyncBeepCL);
        buttonSync.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                Logger.d("Resending Beep CL from device");
                BeepInfoActivity a = BeepInfoActivity.this;
                // Sync runs only while the Beep transport is connected; otherwise the tap is only
                // logged. The spinner (id 7) opens before the list is sent, and the net listener
                // or setError closes it later. The last-sync label is refreshed immediately after
                // sending.
                if (IMplusApp.getTransport().isConnected('B')) {
                    a.createDialog(7);
                    Vector<TransportDescriptor> v = IMplusApp.getTransport().getDescriptorsForTransport('B');
                    TransportDescriptor td = v.firstElement();
                    String login = td.getLogin();
                    IMplusApp.getTransport().sendBeepContactList(login, false,"BeepInfoActivity");
                    BeepInfoActivity.this.fillLastSyncField();
                } else{
                    Logger.d("Connected BEEP transport not found.");
                }
            }
        }); 
        View buttonDeactivate = findViewById(R.id.buttonDeactivate);
        buttonDeactivate.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                Logger.d("Remove Beep from device");
                BeepInfoActivity a = BeepInfoActivity.this;
                a.deactivateBeepAccount();
            }
        }); 

        CheckBox checkboxShowHiddenDeviceCLgroups = (CheckBox) findViewById(R.id.checkBoxShowHidden);
        // A global setting, not a per-account one; every toggle is written to SettingsManager at
        // once.
        checkboxShowHiddenDeviceCLgroups.setChecked(SettingsManager
                .getShowHiddenDeviceCLGroups());
        checkboxShowHiddenDeviceCLgroups.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                SettingsManager.setShowHiddenDeviceCLGroups(isChecked);
            }
        });       
        final BeepInfoActivity act = this;
        View buttonViewHidden = findViewById(R.id.buttonViewHidden);
        buttonViewHidden.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                // Opens the list of hidden device contacts, with this activity as the parent.
                BeepHiddenDeviceContactsActivity.show(act);
            }
        });

        fillLastSyncField();
        // On recreation, reads back the dialog id and the "errsync" text. setSyncError leaves the
        // label unchanged when the text is empty or null.
        if (savedInstanceState != null) {
            mCurrentDialogOnScreen = savedInstanceState.getInt("activedialog");
            String errorSyncString = savedInstanceState.getString("errsync");
            setSyncError(errorSyncString);

        }

        // createDialog shows a spinner only for ids 6 and 7; for other values, such as -1, it only
        // stores the id.
        if (mCurrentDialogOnScreen != 0) {
            createDialog(mCurrentDialogOnScreen);
        }
		
		lastVisualInstance = this;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {		
		super.onPrepareOptionsMenu(menu);

		// The menu is rebuilt on every call. Phones get deactivate (id 0) and clear-history (id 1)
		// only when a descriptor exists for tr and accname. Returning false hides the menu, which
		// is always the case on tablets, where clear-history is a button in the layout.
		menu.clear();
        boolean shouldShow = !IMplusApp.isTabletUI();
        if (shouldShow) {
            TransportDescriptor td = IMplusApp.getTransport().getDescriptor(tr, accname);
            if (td != null) {
                menu.add(Menu.NONE, 0, Menu.NONE, de.evrizo.R.string.beep_deactivate_account).setIcon(R.drawable.remove_btn);
                menu.add(Menu.NONE, 1, Menu.NONE, de.evrizo.R.string.clear_history).setIcon(R.drawable.clear_history_btn);
            } else  {
                shouldShow = false;
            }
        }

		return shouldShow;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = true;
		final BeepInfoActivity mf = BeepInfoActivity.this;
		// Ids 0 and 1 match the items added in onPrepareOptionsMenu, and home finishes the screen.
		// Any other id returns false so it is handled elsewhere.
		switch (item.getItemId()) {
			case 0:
				deactivateBeepAccount();
				break;
			case 1:
				TransportConfActivity.clearHistory(mf, tr, accname);
				break;
            case android.R.id.home:
                finish();
                break;
			default:
				result = false;
		}
		return result;
	}

    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // onCreate reads this key back to reopen the spinner after recreation.
        outState.putInt("activedialog", mCurrentDialogOnScreen);
    }

    private void fillCurrentNumber(String phone) {
    	currentNumber.setText(phone);
    }
    private void fillLastSyncField() {
    	// Tablets use a different template string. A stored sync time above 0 is formatted with
    	// the device's long date format and time format, joined as "date, time". A value of 0 or
    	// less shows "-".
    	int templateStringId = IMplusApp.isTabletUI()
    			? de.evrizo.R.string.beep_last_sync_account_tablet
    					: de.evrizo.R.string.beep_last_sync_account;
    			String lastSyncDateTime = "-";
    			long lastBeepSyncCL = SettingsManager.getLastBeepSyncCL();
    			Logger.d("getLastBeepSyncCL = " + lastBeepSyncCL);
    			if (lastBeepSyncCL > 0) {
    				final Context appCtx = getApplicationContext();
    				java.text.DateFormat df = android.text.format.DateFormat.getLongDateFormat(appCtx);
    				java.text.DateFormat tf = android.text.format.DateFormat.getTimeFormat(appCtx);
    				lastSyncDateTime = df.format(lastBeepSyncCL) + ", " + tf.format(lastBeepSyncCL);
    			}
    			final TextView lastSyncStr = (TextView) findViewById(R.id.lastsync);
    			lastSyncStr.setText(getString(templateStringId, lastSyncDateTime));
    }

    /**
     * Stores the id even when no spinner matches it. Id 6 shows the deactivation message and id 7
     * the sync message.
     */
    protected void createDialog(int id) {
    	mCurrentDialogOnScreen = id;
    	switch (id) {
    	case 6:
    		showProgressBar(getString(de.evrizo.R.string.beep_deactivating_progress));
    		break;
    	case 7:
    		showProgressBar(getString(de.evrizo.R.string.beep_sync_contacts_progress));
    		break;
    	}

    }

    /**
     * Returns without doing anything when there is no Beep descriptor. The login is captured
     * before the confirmation dialog opens, so the confirm handler uses it.
     */
    private void deactivateBeepAccount() {
        Vector<TransportDescriptor> trList = IMplusApp.getTransport().getDescriptorsForTransport('B');
        if(trList.size() < 1) {
        	Logger.d("Ignoring call for deactivate BEEP because trList is empty");
        	return;
        }
        final String login = trList.firstElement().getLogin();

        final BeepInfoActivity m = BeepInfoActivity.this;
        new SafeAlertDialog.Builder(m, "Delete account").
        setMessage(IMplusApp.getInstance().getResources().getString(de.evrizo.R.string.beep_delete_account_confirmation)).
        setPositiveButton(de.evrizo.R.string.beep_delete_account_yes, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                // On confirmation: cancels the error notification for this Beep login, sets the
                // hide-Beep-panel setting, shows the deactivation spinner (id 6), and asks the
                // transport to unregister. unregisterBeepAccount finishes the screen if it is
                // called while id 6 is still set.
                Informer.getInformer().cancelErrorNotif(4370, "B", login);
                SettingsManager.setHideBeepPanel(true);
            	createDialog(6);
                IMplusApp.getTransport().unregBeepAccount('B', login);
            }
        }).
        setNegativeButton(de.evrizo.R.string.beep_delete_account_cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                UIUtils.safeDialogCancel(dialog);
            }
        }).
        show();
    }

    /**
     * Opens the FAQ page that matches the tapped info text; other ids are ignored.
     */
    public void clickHandler(View target) {
        switch (target.getId()) {
        	case R.id.wizard3synccontactsinfo:
        		IMplusActivity.openURL("http://www.vendor.example/en/faq/beep/#whatssync", this);
        		break;
        	case R.id.wizard3HiddenUsersInfo:
        		IMplusActivity.openURL("http://www.vendor.example/en/faq/beep/#androidcontactsmissing", this);
        		break;
        }
    }

	@Override
	protected void onStop() {
		super.onStop();
		// Stopping removes the listener, resets the dialog id, and dismisses any spinner.
		IMplusApp.getTransport().removeNetListener(netListener);
		mCurrentDialogOnScreen = -1;
		dismissProgressBar();
	}

	@Override
	protected void onStart() {
		super.onStart();
		IMplusApp.getTransport().addNetListener(netListener);
	}
    private void showProgressBar(String msg) {
        try {
            // The spinner is not shown while the activity is finishing, and any exception from
            // showing or dismissing it is swallowed.
            if (!isFinishing()) {
                mSpinner.setMessage(msg);
                mSpinner.show();
            }
        } catch (Exception e) {
            // ignored
        }
    }
    private void dismissProgressBar() {
        try {
            UIUtils.safeDialogCancel(mSpinner);
        } catch (Exception e) {
            // ignored
        }
    }
	/**
	 * Public entry point for a sync failure. It posts to IMplusApp.mHandler so the label update,
	 * dialog reset and spinner dismissal run on that handler's thread.
	 */
	public void setError(final String errorText) {
		IMplusApp.mHandler.post(new Runnable() {
			@Override
			public void run() {
				setSyncError(errorText);
				mCurrentDialogOnScreen = -1;
				dismissProgressBar();

			}
		});
	}

    private void setSyncError(String errorText) {
        // Empty or null text leaves the label unchanged, so an earlier error stays visible.
        if (StringUtils.isNotEmpty(errorText)) {
            errorFieldSync.setVisibility(View.VISIBLE);
            errorFieldSync.setText(errorText);
        }

    }
	/**
	 * Acts only while the deactivation spinner (id 6) is up: it closes the spinner, sets
	 * AccountsFragment.reInvalide and finishes the screen. Calls at any other time are ignored.
	 */
	public void unregisterBeepAccount() {
		if(mCurrentDialogOnScreen == 6) {
			dismissProgressBar();
			mCurrentDialogOnScreen = -1;
			AccountsFragment.reInvalide = true;
			finish();
		}
	}
	public static BeepInfoActivity getLastVisualInstance() {
		return lastVisualInstance;
	}

    public static boolean isDisplayed() {
        // False when no instance was created yet or the latest one is not active.
        return lastVisualInstance != null && lastVisualInstance.isActive();
    }
}
