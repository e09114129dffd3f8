package de.evrizo.inappbilling;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.RemoteException;

import com.google.android.vending.licensing.ILicenseResultListener;
import com.google.android.vending.licensing.ILicensingService;
import com.google.android.vending.licensing.util.Base64;
import com.google.android.vending.licensing.util.Base64DecoderException;

import de.evrizo.im.util.Logger;

/**
 * Performs checks of the Market license for the current user's account. The
 * {@link #checkAccess} method sends a request to the Market licensing service
 * and waits for the result. Received responses and errors are reported
 * through {@link ImplusLicenseCheckerCallback}.
 */
public class ImplusLicenseChecker implements ServiceConnection {

	// The context to use for permissions and intents.
	private final Context mContext;

	// The user package name to use for the request.
	private final String mPackageName;

	// The raw ILicensingService handle.
	private ILicensingService mService;

	// A handler for running tasks on a background thread. We don't want license
	// processing to block the UI thread.
	private Handler mHandler;

	// A nonce sent with each license check request.
	private long nonce;

	// The callback notified when a result or an error is received.
	ImplusLicenseCheckerCallback callback;

	/**
	 * The handler's thread only runs the timeout task. The same nonce is sent with every request
	 * from this checker.
	 */
	public ImplusLicenseChecker(Context context, long nonce) {
		this.nonce = nonce;
		mContext = context;
		mPackageName = mContext.getPackageName();
		HandlerThread handlerThread = new HandlerThread("background thread");
		handlerThread.start();
		mHandler = new Handler(handlerThread.getLooper());
	}

	/**
	 * Checks to make sure that the application is properly licensed. The
	 * callback is invoked with the response data
	 *
	 * @param callback
	 *            The callback, must not be null.
	 */
	public synchronized void checkAccess(ImplusLicenseCheckerCallback callback) {
		if (callback == null) {
			throw new IllegalArgumentException("callback");
		}
		// Stored before binding because the connection callbacks report through it later. A new
		// call replaces the callback of any earlier call.
		this.callback = callback;
		// On the first call the check runs only once binding completes, from onServiceConnected.
		// Later calls reuse the bound handle directly.
		if (mService == null) {
			Logger.i("Binding to licensing service.");
			try {
				boolean bindResult = mContext.bindService(new Intent(new String(
								Base64.decode("Y29tLmFuZHJvaWQudmVuZGluZy5saWNlbnNpbmcuSUxpY2Vuc2luZ1NlcnZpY2U="))), this,
						Context.BIND_AUTO_CREATE);

				if (!bindResult) {
					Logger.e("Could not bind to license service.");
				}
			} catch (SecurityException e) {
				// Code 1 means binding was refused for lack of permission. Code 0 is used for
				// remote failures and disconnects.
				callback.errorOcures(1);
			} catch (Base64DecoderException e) {
				e.printStackTrace();
			}
		} else {
			runChecks();
		}

	}

	/*
	* Sends the license check request to the bound service
	 */
	private void runChecks() {
		try {
			Logger.i("Calling checkLicense");
			// Each request gets a new listener, and each listener starts its own timeout.
			mService.checkLicense(nonce, mPackageName, new ResultListener());
		} catch (RemoteException e) {
			Logger.e("RemoteException in checkLicense call.", e);
			handleServiceConnectionError();
		}
	}

	// For the ServiceConnection interface
	@Override
	public synchronized void onServiceConnected(ComponentName name, IBinder service) {
		mService = ILicensingService.Stub.asInterface(service);

		// Every connection runs a check, so a reconnect reruns it with the stored callback.
		runChecks();

	}

	@Override
	public synchronized void onServiceDisconnected(ComponentName name) {
		Logger.w("License service unexpectedly disconnected.");
		// A null handle makes the next checkAccess bind again.
		mService = null;
		callback.errorOcures(0);
	}

	/**
	 * Generic handler for connection errors. Reports the error through
	 * {@link ImplusLicenseCheckerCallback#errorOcures}.
	 */
	private synchronized void handleServiceConnectionError() {
		callback.errorOcures(0);
	}

	/**
	 * Unbinds the licensing service and drops its handle.
	 */
	private void cleanupService() {
		// Unbinds only while a handle is held. After a disconnect the handle is already null, so
		// nothing is unbound.
		if (mService != null) {
			try {
				mContext.unbindService(this);
			} catch (IllegalArgumentException e) {
				// Somehow we've already been unbound. This is a non-fatal
				// error.
				Logger.e("Unable to unbind from licensing service (already unbound)");
			}
			mService = null;
		}
	}

	/**
	 * Inner class to handle result
	 */
	private class ResultListener extends ILicenseResultListener.Stub {

		/**
		 * Runs after the timeout unless verifyLicense clears it first. It unbinds without
		 * notifying the callback.
		 */
		private Runnable mOnTimeout = new Runnable() {
			@Override
			public void run() {
				Logger.i("Check license timed out.");
				cleanupService();
			}
		};

		public ResultListener() {
			startTimeout();
		}

		@Override
		public void verifyLicense(int responseCode, String signedData, String signature) {

			// The response code is not passed on. The callback is invoked before the timeout is
			// cleared.
			callback.responseReceived(signedData, signature);
			clearTimeout();
		}

		/**
		 * starts the timeout monitor
		 */
		private void startTimeout() {
			Logger.i("Start monitoring license timeout.");
			// 10000 ms is a 10 second wait.
			mHandler.postDelayed(mOnTimeout, 10000L);
		}

		/**
		 * clears the timeout
		 */
		private void clearTimeout() {
			Logger.i("Clearing license timeout.");
			mHandler.removeCallbacks(mOnTimeout);
		}

	}

}
