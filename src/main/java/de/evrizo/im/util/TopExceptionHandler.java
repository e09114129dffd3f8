/*
 * Logs a crashing thread's exception in detail and then hands it to the handler that was the
 * default when this one was built. Before logging, an emergency procedure records the crash time,
 * dumps settings, marks every account disconnected and saves the messages of each opened dialog. A
 * static volatile flag keeps a crash during that procedure from starting it again. The report
 * covers the active activity, tablet fragments, uptime and version, then the stack trace of the
 * exception and of each cause in turn.
 */
package de.evrizo.im.util;

import android.app.Activity;

import de.evrizo.im.base.IMplusApp;
import de.evrizo.im.net.TransportManager;
import de.evrizo.im.newvisual.FragmentTransactionHelper;
import de.evrizo.im.newvisual.model.DialogContent;
import de.evrizo.im.util.managers.DialogManager;
import de.evrizo.im.util.managers.SettingsManager;

import java.util.ArrayList;

public class TopExceptionHandler implements Thread.UncaughtExceptionHandler {
	
	/**
	 * Default handler captured in the constructor; every crash is passed on to it once logging is
	 * done.
	 */
	private Thread.UncaughtExceptionHandler defaultUEH;

	//Guards against running the emergency procedure again while it is in progress.
	private static volatile boolean isEmergencyProcedureRunning = false;
	
	public TopExceptionHandler() {
		defaultUEH = Thread.getDefaultUncaughtExceptionHandler(); 
	}

	@Override
	public void uncaughtException(Thread t, Throwable e) {

		// Any failure inside the procedure is caught and logged so that the crash report below is
		// still written.
		if (!isEmergencyProcedureRunning) {
			try {
				emergencyProcedure();
			}
			catch (Throwable emergencyException) {
				Logger.e("!!! Fatal exception in emergencyProcedure() method! " +
						"Some data may be lost", emergencyException);
			}
			
		}
		
		//Record last active activity
		
		Activity act = IMplusApp.getActiveActivity();
		String actStr = null; 
		if (act != null) {
			actStr = act.getClass().getName();
		}
		
		// On the tablet UI, lists the fragments recorded for the active activity's class name,
		// which is null when no activity is active.
		if (IMplusApp.isTabletUI()) {
			for (String activeFragment : FragmentTransactionHelper.getActiveFragmentsForActivity(actStr)) {
				Logger.e("uncaughtException, displayable fragment: " + activeFragment);
			}
		}
		
		Logger.e("uncaughtException, current activity: " + actStr, e);
		Logger.i("upTime: " + IMplusApp.getUpTimeStr() + ",  appVer: " + Utils.getApplicationVersion());
		
		Logger.e("exception thread: "+t);
		StackTraceElement[] arr = e.getStackTrace();
		StringBuilder builder = new StringBuilder(2000);
		
		builder.append("\n\n").append(e.toString()).append("\n\n");
		builder.append("--------- Stack trace ---------\n");
		
		int i;
		for ( i = 0; i < arr.length; i++) {
			builder.append("    ").append(arr[i].toString()).append("\n");
		}
		builder.append("-------------------------------\n\n");
		
		
		Logger.e(builder.toString());
		
		// loop over all "causes" reporting them as well
		Throwable cause = e.getCause();
		// Each cause gets its own block and log call, and the walk ends when getCause returns
		// null.
		while(cause != null) {
			builder = new StringBuilder(2000);
			
			builder.append("--------- Cause ---------\n\n");
			builder.append(cause.toString()).append("\n");
			arr = cause.getStackTrace();
			for ( i = 0; i < arr.length; i++) {
				builder.append("    ").append(arr[i].toString()).append("\n");
			}
			builder.append("-------------------------------\n\n");
			
			Logger.e(builder.toString());
			
			
			cause = cause.getCause();
		}
		
	    defaultUEH.uncaughtException(t, e);

	}
	
	private void emergencyProcedure()
	{
		// Set first so that a crash raised by the steps below skips the procedure; it is cleared
		// only when every step returns normally.
		isEmergencyProcedureRunning = true;
		
		// Stored as whole seconds since the epoch, for example 1700000000123 ms becomes
		// 1700000000.
		SettingsManager.setLongProperty("last_app_srash_time", System.currentTimeMillis() / 1000);
			
			
			
			
			Logger.d("Starting emergency procedure...");
		
			//print all settings to log so we can find issue
			try {
				// A failure while dumping settings is logged and does not stop the disconnect and
				// save steps.
				SettingsManager.printAllSettingsToLog();
			}
			catch (Throwable ignored) {
				Logger.e("error printAllSettingsToLog in crush", ignored);
			}
			
			//Mark all accounts as disconnected
			Logger.d("Disconnecting all accounts");
			TransportManager.setAllAccountsDisconnected();
			
			
			//Persist the messages of all opened dialogs
			Logger.d("Flushing message buffers in all opened dialogs ");
			ArrayList<String> openedDialogIds = DialogManager.getOpenedDialogKeys();
			// Keys that no longer resolve to a dialog are skipped.
			for (int i = 0; i < openedDialogIds.size(); i++) {
				DialogContent dialog = DialogManager.getDialogByKey(openedDialogIds.get(i));
				if (dialog != null) {
					dialog.saveMessages();
				}
			}
			
			Logger.d("... emergency procedure completed");
			
		isEmergencyProcedureRunning = false;
	}
	
}
