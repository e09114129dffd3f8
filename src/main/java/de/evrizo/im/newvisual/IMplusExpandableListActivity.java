/*
 * Base list activity that adds shared lifecycle behaviour to ExpandableListActivity. onStart opens
 * a FlurryManager session and onStop ends it. onStart may also raise the crash-report dialog once
 * for the whole app through the IMplusApp.isCrashDialogShow flag. onResume checks the master
 * password and registers the activity as active. onCreateDialog maps numeric dialog ids to dialogs
 * built by IMplusActivity or held in IMplusApp.
 */
package de.evrizo.im.newvisual;

import android.app.Dialog;
import android.app.ExpandableListActivity;
import android.graphics.PixelFormat;
import android.os.Bundle;
import android.view.Window;

import de.evrizo.im.base.IMplusApp;
import de.evrizo.im.util.Logger;
import de.evrizo.im.util.Utils;
import de.evrizo.im.util.managers.FlurryManager;

public class IMplusExpandableListActivity extends ExpandableListActivity {
	
	/**
	 * True from onResume until onPause, and read through isActive().
	 */
	private boolean isActive = false;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {		Logger.d("+++ " + this.getClass().getSimpleName() + ".onCreate();");
		super.onCreate(savedInstanceState);
	}
	
	
	@Override
	protected void onStart() {
		super.onStart();
		FlurryManager.startOrContinueFlurrySession(this, true);
		if (Utils.isCrashed() && !IMplusApp.isCrashDialogShow) {
			// The flag is set before the isFinishing check, so an activity that is finishing still
			// uses up the single crash-dialog chance.
			IMplusApp.isCrashDialogShow = true;
			if (!isFinishing()) {
				// send mail dialog
				showDialog(102);
			}
		}
	}	
	
	
	@Override
	protected void onRestart() {
		super.onRestart();
	}


	@Override
	protected void onResume() {
		Logger.d("+++ " + this.getClass().getSimpleName() + ".onResume();");
		super.onResume();
		// Either the master password screen is shown or its timer is reset, never both.
		if (MasterPasswordActivity.isNeeded()) {
			MasterPasswordActivity.show(this);
		} else {
			// Reset timer if no needed to enter master password
			MasterPasswordActivity.resetTimer();
		}
		IMplusApp.setActiveActivity(this);
		isActive = true;
	}


	@Override
	protected void onSaveInstanceState(Bundle outState) {
		Logger.d("+++ " + this.getClass().getSimpleName() + ".onSaveInstanceState();");
		super.onSaveInstanceState(outState);
	}


	@Override
	protected void onPause() {
		Logger.d("+++ " + this.getClass().getSimpleName() + ".onPause();");
		super.onPause();
		isActive = false;
	}	
	
	@Override
	protected void onStop() {
		super.onStop();
		FlurryManager.endFlurrySession(this);
	}


	@Override
	protected void onDestroy() {
		Logger.d("+++ " + this.getClass().getSimpleName() + ".onDestroy();");
		super.onDestroy();
	}
	
	
	@Override
	protected Dialog onCreateDialog(int id) {		
		Logger.d("Show dialog " + id + " in " + this.getLocalClassName());
		Dialog d = null;
		// Ids other than these six return null.
		switch (id) {
			case 9: {
				d = IMplusActivity.getCloseMSNDialog(this);
				break;
			}
			case 27: {
				d = IMplusActivity.createExitConfirmationDialog(this);
				break;
			}
			case 102: {
				d = IMplusActivity.createSendMailDialog(this);
				break;
			}
			case 101: {
				d = IMplusActivity.createAuthFailDialog(this);
				break;
			}
			case 26: {
				// Ids 26 and 25 return dialog objects stored in IMplusApp, so one instance is
				// shared across activities.
				d = IMplusApp.progressdialog;
				break;
			}
			case 25: {
				d = IMplusApp.dialog;
				break;
			}
		}
		return d;
	}
	
	@Override
	public void onAttachedToWindow() {
		super.onAttachedToWindow();
		Window window = getWindow();
		// Asks for a 32-bit RGBA surface for the window.
		window.setFormat(PixelFormat.RGBA_8888);
	}	
	
	public boolean isActive() {
		return isActive;
	}
}
