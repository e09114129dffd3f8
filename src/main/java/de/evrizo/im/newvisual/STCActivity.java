/*
 * Runs a network-dependent check in the background and shows a progress dialog meanwhile. On
 * success it switches the main screen to the contacts tab and finishes; on failure it shows an
 * error alert whose OK, like cancelling the progress, finishes the activity and exits the app. The
 * work lives in a static nested AsyncTask that is handed across configuration changes via
 * onRetainNonConfigurationInstance and re-attached in onCreate, so rotation neither restarts the
 * check nor loses its result. Two static flags are shared: whether the progress dialog is showing
 * and whether the checks passed, read through isPassedAllChecks.
 */
package de.evrizo.im.newvisual;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;

import de.evrizo.im.base.ExitApplicationProcessor;
import de.evrizo.im.base.IMplusApp;
import de.evrizo.im.newvisual.components.SafeProgressDialog;
import de.evrizo.im.util.Logger;
import de.evrizo.im.util.STCServiceAPI;
import de.evrizo.im.util.managers.FlurryManager;
import de.evrizo.implusfull.R;

public class STCActivity extends Activity implements DialogInterface.OnCancelListener,
        DialogInterface.OnClickListener {
	
	private RotationAwareTask task = null;
	private String errorMessage;
	
	private static boolean isProgressShown = false;
	private static boolean isPassAllChecks = false;

	/**
	 * Registered as the positive button of the error alert (dialog 2), so confirming any error
	 * closes this screen and exits the whole app.
	 */
	public void onClick(DialogInterface dialog, int which) {
		finish();
        ExitApplicationProcessor.getInstance().exit("STCActivity->onClick");
    }

    /**
     * Registered on the progress dialog (dialog 1), so cancelling the check also exits the app.
     */
    public void onCancel(DialogInterface dialog) {
        finish();
        ExitApplicationProcessor.getInstance().exit("STCActivity->onCancel");
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Logger.d("+++ " + this.getClass().getSimpleName() + ".onCreate();");
        super.onCreate(savedInstanceState);

        setContentView(R.layout.stc_dialog);
        // Without a connection no task is started; the network error goes straight into the alert.
        if (!isOnline()) {
            errorMessage = getString(de.evrizo.R.string.stc_network_problems);

            if (!isFinishing()) {
                showDialog(2);
            }
        } else {
            // A task survives from the previous instance after a configuration change. If it is
            // still running, the progress dialog is shown again on this instance.
            task = (RotationAwareTask) getLastNonConfigurationInstance();
            if (task == null) {
        		task = new RotationAwareTask(this);
        		task.execute();
        	} else {
        		if (task.getStatus() != AsyncTask.Status.FINISHED) {
					if (!isFinishing()) {
		                showDialog(1);
        			}
        			isProgressShown = true;
				}
        		
        		// Attaching also delivers the result at once if the task finished while no
        		// activity was attached.
        		task.attach(this);
        	}
        }

    }

    @Override
    protected void onStart() {
        Logger.d("+++ " + this.getClass().getSimpleName() + ".onStart();");
        super.onStart();
        FlurryManager.startOrContinueFlurrySession(this, true);
    }

    @Override
    protected void onRestart() {
        Logger.d("+++ " + this.getClass().getSimpleName() + ".onRestart();");
        super.onRestart();
    }

    @Override
    protected void onResume() {
        Logger.d("+++ " + this.getClass().getSimpleName() + ".onResume();");
        super.onResume();
    }

    @Override
    protected void onPause() {
        Logger.d("+++ " + this.getClass().getSimpleName() + ".onPause();");
        super.onPause();
    }

    @Override
    protected void onStop() {
        Logger.d("+++ " + this.getClass().getSimpleName() + ".onStop();");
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
        Logger.d("Show dialog " + id + " in " + this.getClass().getSimpleName());
        AlertDialog dialog = null;
        // Id 1 is the progress dialog and id 2 the error alert; any other id returns null.
        switch (id) {
            case 1:
                dialog = getConnectionProgresDialog();
                break;
            case 2:
                dialog = displayInfoAlert();
                break;
            default:
                break;
        }
        return dialog;
    }

    @Override
    public Object onRetainNonConfigurationInstance() {
    	RotationAwareTask userData = null;
    	// Detaching drops the task's reference to this dying instance. The progress flag is reset
    	// because its dialog goes with this instance.
    	if (task != null) {
    		task.detach();
    		
    		isProgressShown = false;
    		userData = task;
    	}
    	
        return (userData);
    }
    
    private SafeProgressDialog getConnectionProgresDialog() {

        SafeProgressDialog dialog = null;
        // If building the dialog throws, the failure is logged and null is returned, so
        // showDialog(1) shows nothing.
        try {
            dialog = new SafeProgressDialog(this);
            dialog.setIndeterminate(true);
            dialog.setCancelable(true);
            dialog.setOnCancelListener(this);
            dialog.setMessage(IMplusApp.getInstance().getResources()
			        .getString(de.evrizo.R.string.connecting_wait));
        } catch (Exception e) {
            Logger.w("STCActivity.getConnectionProgresDialog()", e);
            dialog = null;
        }
        return dialog;
    }

    private AlertDialog displayInfoAlert() {
    	// Not cancelable, so the only way out is OK, which exits through onClick.
    	return new AlertDialog.Builder(this).setMessage(errorMessage)
        .setCancelable(false).setPositiveButton(
                IMplusApp.getInstance().getResources().getString(de.evrizo.R.string.ok),this).create();	
    }

    public boolean isOnline() {
        ConnectivityManager cm = (ConnectivityManager) this.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = cm.getActiveNetworkInfo();
        // A connection that is still being set up also counts as online.
        return (netInfo != null && netInfo.isConnectedOrConnecting());
    }

    /**
	 * Invoked when async task completed
	 * @param message empty string in case `error` is false, otherwise error message
	 * @param error indicated STC checks result 
	 */
    private void onTaskComplete(String message, boolean error) {
    	
    	// dismissDialog throws IllegalArgumentException for a dialog id never shown on this
    	// instance, which the empty catch ignores.
    	if (isProgressShown) {
	    	try {
	            dismissDialog(1);
	        } catch (IllegalArgumentException e) {
	            ;
	        }
    	}
		
		if (error) {
			errorMessage = message;

			if (!isFinishing()) {
				showDialog(2);
			}

		} else {
			// On success the main screen, if it exists, is switched to the contacts tab before
			// this activity closes.
			if (MainActivity.getInstance() != null) {
	            MainActivity.getInstance().setTab("contacts", null);
	        }

	        finish();
		}
	}
    
    public static boolean isPassedAllChecks() {
		// Set only by the background task on a successful status check and never reset in this
		// code.
		return (isPassAllChecks);
	}
    
    /**
	 * Class separates all STC checks code and it's result
	 */
	static class RotationAwareTask extends AsyncTask<Void, Void, Void> {
		
		/**
		 * Null while detached between activity instances; the result is then held in error and
		 * message until attach.
		 */
		STCActivity activity = null;
		Context appContext = null;
		
		// set async task completion params
		boolean error = false;
		String message = "";
		
		/**
		 * Ctor
		 * @param activity parent activity
		 */
		public RotationAwareTask(STCActivity activity) {
			this.activity = activity;
			// The application context is used for string lookups in the background, so they do not
			// depend on a live activity.
			this.appContext = activity.getApplicationContext();
		}
		
		/**
		 * Called at the beginning of a new task
		 */
		@Override
		protected void onPreExecute() {
			// Marks the progress dialog as shown only if the dialog was actually requested.
			if (!activity.isFinishing()) {
	            activity.showDialog(1);
	            isProgressShown = true;
	        }
		}

		/**
		 * Do all needed calculation in backgroud
		 */
		@Override
		protected Void doInBackground(Void... params) {
			String msisdn = STCServiceAPI.getMSISDN();

	        // Only a one-character value that parses to zero is rejected here. For example "0"
	        // yields the invalid-number message, while a longer value goes on to the status check.
	        if (((msisdn.length() == 1) && (Integer.parseInt(msisdn) == 0))) {

	            message = appContext.getString(de.evrizo.R.string.stc_invalid_msisdn);
	            error = true;
	        } else {

	            // The status reply is parsed as an integer, and STCServiceAPI.isCodeError decides
	            // whether it is a failure.
	            int responseCode = Integer.parseInt(STCServiceAPI.checkStatus(msisdn));

	            Logger.i("Response code: " + responseCode);
	            if (STCServiceAPI.isCodeError(responseCode)) {
	                message = appContext.getString(de.evrizo.R.string.stc_invalid_code);
	                error = true;
	            } else {
	            	isPassAllChecks = true;
	            }
	        }
			return null;
		}

		/**
		 * Used for notify main thread about async task end
		 */
		@Override
		protected void onPostExecute(Void param) {
			// While detached, the result is not delivered here; attach delivers it later.
			if (activity != null) {
				notifyActivityTaskCompleted();
			}
		}
		
		private void detach() {
			activity = null;
		}
		
		private void attach(STCActivity activity) {
			this.activity = activity;
			// Covers a task that completed while detached: the newly attached activity receives
			// its stored result at once.
			if (getStatus() == Status.FINISHED) {
				notifyActivityTaskCompleted();
			}
		}
		
		private void notifyActivityTaskCompleted() {
			if (activity != null) {
				activity.onTaskComplete(message, error);
			}
		}
	}
}
