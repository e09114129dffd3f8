/*
 * Hosts the status picker in widget mode as this activity's whole content, and creates the
 * numbered dialogs that the picker asks the activity to show. Id 5 asks for location-sharing
 * agreement, id 6 offers the location settings, and ids 7 and 9 warn about unsupported invisible
 * and do-not-disturb statuses. Whether MainActivity existed at creation is remembered and decides
 * on destroy whether the widgets are refreshed.
 */
package de.evrizo.im.newvisual;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.LocationManager;
import android.os.Bundle;
import android.provider.Settings;
import android.view.KeyEvent;
import android.widget.ScrollView;
import android.widget.TextView;

import de.evrizo.im.base.IMplusApp;
import de.evrizo.im.util.Logger;
import de.evrizo.im.util.Utils;
import de.evrizo.im.util.managers.SettingsManager;
import de.evrizo.implusfull.R;

public class StatusWidgetActivity extends Activity 
{
	/**
	 * started is in widgetPush session
	 */
	private boolean startedInPush;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		Logger.d("+++ " + getClass().getSimpleName() + ".onCreate();");
		
		// No MainActivity means the widget was tapped while the main UI is not running.
		if (MainActivity.getInstance() == null) {
			
			startedInPush = true;
		} else {
			
			startedInPush = false;
		}

		// Cancels pending reconnect work while the picker is open.
		IMplusApp.cancelTaskReconnect("StatusWidgetActivity-onCreate");

		setContentView(new StatusDialogLayout(this, true));
	}

	@Override
	protected Dialog onCreateDialog(int id) 
	{
		Logger.d("Show dialog " + id + " in " + getClass().getSimpleName());
		Dialog dialog;
		
		switch (id) {
			case 7: // invisible status notification
				dialog = IMplusActivity.createInformDialogForUser(this, 
						R.string.invisible_status_notif, getString(R.string.st_invisible), 
						getString(R.string.invisible_status_service_list), 
						"DONNOT_SHOW_INV_STATUS_NOTIF");
				break;
			case 9: // do-not-disturb status notification
				dialog = IMplusActivity.createInformDialogForUser(this, 
						R.string.invisible_status_notif, getString(R.string.st_dnd), 
						getString(R.string.dnd_status_service_list), 
						"DONNOT_SHOW_DND_STATUS_NOTIF");
				break;
			case 5: // location sharing agreement
				final ScrollView scrollView = new ScrollView(this);
		        TextView editText = new TextView(this);
		        editText.setVerticalScrollBarEnabled(true);	        
		        scrollView.addView(editText);
		        
		        editText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
		            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
		                return true;
		            }
		        });
		        
		        editText.setText(R.string.google_map_agree);
		        
		        // The positive button is labelled cancel and stores refusal; the negative button
		        // is labelled agree and stores consent.
		        dialog = new AlertDialog.Builder(this).setView(scrollView).
				setPositiveButton(getString(R.string.cancel),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int whichButton) {
								SettingsManager.setBooleanProperty("AGREED_LOCATION_SHARE", false);
							}
						}).setNegativeButton(getString(R.string.i_agree), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						SettingsManager.setBooleanProperty("AGREED_LOCATION_SHARE", true);
						boolean isProviderEnabled = false;
						try {
							// Only the GPS provider is checked here.
							isProviderEnabled = Utils.lm.isProviderEnabled(LocationManager.GPS_PROVIDER);
						} catch (Exception psmEx) {
							Logger.w("LocationManager.isProviderEnabled(); ", psmEx);
						}
						
						// With GPS on, listeners start and the activity closes; otherwise dialog 6
						// is posted and shown only if the activity is not already finishing.
						if (isProviderEnabled) {
							// enable gps and network location listeners
							Utils.enableLocationListeners();
							finish();
						} else {
							IMplusApp.mHandler.post(new Runnable() {
								public void run() {
									if (!StatusWidgetActivity.this.isFinishing()) {
										StatusWidgetActivity.this.showDialog(6);
									}
								}
							});
						}
					}
				}).create();
				break;
			case 6: // gps is disabled
				dialog = new AlertDialog.Builder(this).setMessage(R.string.gps_is_disable).setPositiveButton(
						R.string.gps_settings_l, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								try {
									startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
								} catch (ActivityNotFoundException e) {
									Logger.d("Activity not found: GPS settings");
								}
								
								// The activity closes after the settings screen is launched, even
								// when no settings activity was found; cancel leaves it open.
								finish();
							}
						}).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								// nothing make
							}
						}).create();
				break;
			default:
				dialog = super.onCreateDialog(id);
		}
		
		return dialog;
	}
	
	@Override
	protected void onDestroy()
	{		
		super.onDestroy();
		
		Logger.d("+++ " + getClass().getSimpleName() + ".onDestroy();");
			
		// Sends the task to the back so the home screen with the widget shows again.
		moveTaskToBack(true);
		
		// Widgets are refreshed only when MainActivity existed at creation.
		if (!startedInPush) {
            IMplusApp.getInstance().updateAllWidgets(null);
        }
	}
}
