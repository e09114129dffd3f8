/*
 * Coordinates shutting down the app through one shared instance. exit ignores repeat calls after
 * exit has begun, may first show a one-time alert, then sets exitState, shows a progress dialog
 * when an activity is visible and starts a worker thread. That thread stores unread info,
 * disconnects transports and stops receivers, then posts UI teardown to the main handler, which
 * either kills the process after a delay or, with a visible activity, finishes the database and
 * closes the remaining activities. exitState and killingState only ever go from false to true, and
 * other code such as BootUpReceiver reads exitState to refuse work during exit.
 */
package de.evrizo.im.base;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.Bundle;

import de.evrizo.BuildConfig;
import de.evrizo.R;
import de.evrizo.im.newvisual.BaseFragmentActivity;
import de.evrizo.im.newvisual.ChatFragmentActivity;
import de.evrizo.im.newvisual.MainActivity;
import de.evrizo.im.newvisual.components.SafeProgressDialog;
import de.evrizo.im.util.Informer;
import de.evrizo.im.util.Logger;
import de.evrizo.im.util.Utils;
import de.evrizo.im.util.managers.DBManager;
import de.evrizo.im.util.managers.DialogManager;
import de.evrizo.im.util.managers.FlurryManager;
import de.evrizo.im.util.managers.MessageManager;
import de.evrizo.im.util.managers.SettingsManager;

public class ExitApplicationProcessor {

    /**
     * Set in exipAppAndNotifyUI and never cleared.
     */
    private boolean exitState;
	/**
	 * Makes killImplussProcess start at most one kill thread.
	 */
	private boolean killingState;
    /**
     * Created on the main thread by showProgressExitDialog and dismissed in the asynchronous
     * finish path.
     */
    SafeProgressDialog progressDialog;
    private static ExitApplicationProcessor instance;

	private ExitApplicationProcessor() {}

	/**
	 * Synchronized lazy creation, so all threads share one instance and its flags.
	 */
	public static synchronized ExitApplicationProcessor getInstance() {
		if (instance == null) {
			instance = new ExitApplicationProcessor();
		}
		return instance;
	}

	/**
	 * Processing app exit
	 * 
	 * @param sourceDescription
	 *            - for statistics
	 */
	public synchronized void exit(String sourceDescription) {
		// Clears notifications by default.
		exit(sourceDescription, true);
	}

	/**
	 * Processing app exit
	 * 
	 * @param sourceDescription
	 *            - for statistics
	 * @param clearNotifications
	 *            - do we need to clear notification bar
	 */
	public synchronized void exit(final String sourceDescription, final boolean clearNotifications) {

        // exitState is set only once the exit actually begins, not while the alert is waiting for
        // a click.
        if (exitState) {
            // Already called
            return;
        }

        // The alert appears only once: when it has not been shown yet, some transport is connected
        // or connecting, and a visible, non-finishing activity can host it; the exit then proceeds
        // only after the click.
        if (!SettingsManager.getBooleanProperty("exit_alert_shown") && IMplusApp.getTransport().hasConnectedOrInProgress()
                && IMplusApp.getActiveActivity() != null && !IMplusApp.getActiveActivity().isFinishing()) {
            IMplusApp.getInstance().displayInfoAlert(IMplusApp.getInstance().getString(R.string.first_exit_app_alert),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                // The click arrives later on the UI thread, outside the
                                // synchronized exit call, so the singleton is locked again here.
                                synchronized (getInstance()) {
                                    SettingsManager.setBooleanProperty("exit_alert_shown", true);
                                    exipAppAndNotifyUI(sourceDescription, clearNotifications);
                                }
                            }
                        });

        } else {
            exipAppAndNotifyUI(sourceDescription, clearNotifications);
        }
    }

    public synchronized void processGoToBackground(Activity activity, String sourceDescription) {
        // The app exits only when no transport is in push, more than just the beep account is
        // connected, and all transports are disconnected; every other case only sends the task to
        // the background.
        if (IMplusApp.getTransport().isAnyInPush() || IMplusApp.getTransport().isOnlyBeepConnected()) {
            activity.moveTaskToBack(true);
        } else if (IMplusApp.getTransport().alltransportsDisconnected() || IMplusApp.getTransport().isOnlyBeepConnected()) {
            exit(sourceDescription);
        } else {
            activity.moveTaskToBack(true);
        }
    }

	public synchronized boolean exitAvaliable() {
		// True when there is no transport, the poster's session is established, no transport is in
		// push, or only beep is connected.
		return (IMplusApp.getTransport() == null)
                || (IMplusApp.getTransport().getPoster() != null && IMplusApp.getTransport().getPoster().isSessionEstablished())
                || (!IMplusApp.getTransport().isAnyInPush())
                || IMplusApp.getTransport().isOnlyBeepConnected();
	}

    /**
     *  closing app
	 * 
	 * @param sourceDescription
	 *            - for statistics
	 * @param clearNotifications
	 *            - do we need to clear notification bar
	 */
    private void exipAppAndNotifyUI(final String sourceDescription, final boolean clearNotifications) {
        // Set before the worker thread starts, so later exit calls return at once.
        exitState = true;

        boolean activityNotFinishing = IMplusApp.getActiveActivity() != null && !IMplusApp.getActiveActivity().isFinishing();
        // With a visible activity the exit shows progress and later closes activities; without
        // one, the process is killed.
        boolean asynchKillProcess = activityNotFinishing;
        
        if (activityNotFinishing) {
            showProgressExitDialog();
        }

        // exitApp runs off the main thread and holds the singleton's lock while it runs.
        Thread exitThread = new Thread(new Runnable() {public void run() {
            exitApp(sourceDescription, asynchKillProcess, clearNotifications);
        }}, "exit_app");
        
        exitThread.start();
	}

	private synchronized void exitApp(final String sourceDescription, final boolean asynchKillProcess, final boolean clearNotifications) {

        Logger.d("+ IMplusApp.exit(); source: " + sourceDescription + ", upTime: " + IMplusApp.getUpTimeStr() + ", clearNotifs: " + clearNotifications + ", currentDate: " + Utils.getCurrentDateStr());
        FlurryManager.logEvent("app-exit","uptime",IMplusApp.getUpTimeStr());

        DialogManager.storeDialogsWithUnreadInfo();

        // Transports are disconnected only when something is connected and the last broadcast left
        // autostart off.
        if (IMplusApp.getTransport().hasConnectedOrInProgress() && !BootUpReceiver.getShouldStart()) {
            // disconnect transports
            DialogManager.finishAllOTRSessions();
            IMplusApp.getTransport().disconnectAll(false, false, false);
        }

        // Removing receiver from memory, so we won't be notified about
        // connectivity status any longer
        IMplusApp.getTransport().stopConnectivityReceiver();

        // Removing receivers and timers from memory
        IMplusApp.getInstance().stopScreenReceiver();

        // Widget, activity and notification work is posted to the main handler, which these calls
        // need.
        IMplusApp.mHandler.post(new Runnable() {
            public void run() {
                // let widgets know that the app is exiting
                MainActivity.setBundle(null);
                Bundle extras = new Bundle();
                extras.putBoolean("isAppExit", true);
                IMplusApp.getInstance().updateAllWidgets(extras);

                // The billing processor is destroyed only in builds with useBeep set.
                if (BuildConfig.useBeep) {
                    IMplusApp.getInstance().getBillingProcessor().destroy();
                }
                try {

                    IMplusApp.cancelTaskReconnect("Exit");

                    Logger.d("Timer Reconnect was canceled");

                    MessageManager.getInstance().stopWatchBackgroundTimer("exit()");

                    MessageManager.getInstance().closeAllDialogsByExitApp();

                    IMplusApp.stopLockService();

                    ChatFragmentActivity.finishInstance();

                    // message notifications are cleared only when the caller asks for it
                    if (clearNotifications) {
                        Informer.getInformer().clearMessageNotifications();
                        Informer.cancelAll();
                    }
                    Informer.hideIconFromStatusBar();

                } catch (Throwable t) {
                    // Errors are logged so the finishing step below still runs.
                    Logger.e("Some error while exiting app!", t);
                }

                if (asynchKillProcess) {
                    killImplusProcessAcynch();
                } else {
                    killImplusProcessSynch();
                }
            }
        });
    }

    private void killImplusProcessAcynch() {
        (new Thread(new Runnable() {
            public void run() {
                try {
                    // Sleeping on this background thread keeps the 750 ms wait off the main
                    // thread.
                    Thread.sleep(750);
                } catch (InterruptedException e) {
                    Logger.w("Error while sleeping in exit thread", e);
                }

                DBManager.finish();

                IMplusApp.mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (progressDialog != null && progressDialog.isShowing()) {
                            progressDialog.dismiss();
                        }

                        // This path closes the activities but does not kill the process.
                        BaseFragmentActivity.finishUndestroyedActivities();
                    }
                });
            }}, "Exit_db")).start();
    }

    /**
     * Called from the main-handler runnable, so the 750 ms sleep here blocks the main thread
     * before the database is finished and the process killed.
     */
    private void killImplusProcessSynch() {

        try {
            Thread.sleep(750);
        } catch (InterruptedException e) {
            Logger.w("Error while sleeping in exit thread", e);
        }

        DBManager.finish();

        killImplussProcess();
    }


    /**
     * kill whole IM+ process, and stop jvm with it
     *
     * heavy process
     */
    public synchronized void killImplussProcess() {
        
        // A second call returns at once, so the kill thread starts only once.
        if (killingState) {
            return;
        }

        killingState = true;

        /*
         * Each activity started in IM+ will be killed automatically when process is killed
         */
        Thread killThread = new Thread(new Runnable() {
            public void run() {
                // The main looper state is logged before the process ends.
                Logger.dumpMainLooper("Exit", IMplusApp.getInstance());
                int pid = android.os.Process.myPid();
                Logger.i("-------------------- killing IM+ process, pid: " + pid);
                android.os.Process.killProcess(pid);

                // Runs only if the process is still alive for a moment after killProcess.
                Logger.d("..[Testing logger after process kill]..");

            }
        }, "jvm-kill-thread");

        killThread.start();

    }

    /**
     * Built on the main thread; if no activity is active, nothing is shown and progressDialog
     * stays unchanged.
     */
    private void showProgressExitDialog() {
        IMplusApp.mHandler.post(new Runnable() {
            public void run() {
                Activity activity = IMplusApp.getActiveActivity();
                if (activity != null) {
                    progressDialog = new SafeProgressDialog(activity);
                    progressDialog.setIndeterminate(true);
                    progressDialog.setMessage(IMplusApp.getInstance().getString(R.string.msg_signing_out));
                    progressDialog.setCancelable(false);
                    progressDialog.show();
                }
            }
        });
    }

    /**
     * Lets a screen that opens during an exit show the progress dialog and learn that exit is
     * under way.
     */
    public boolean checkExitStateAndShowProgress() {
        if (exitState) {
            showProgressExitDialog();
        }
        return exitState;
    }

    /**
     * Unsynchronized read of the flag, used by callers such as BootUpReceiver.
     */
    public boolean isExitState() {
        return exitState;
    }


}
