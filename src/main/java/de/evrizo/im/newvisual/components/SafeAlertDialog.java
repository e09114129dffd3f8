package de.evrizo.im.newvisual.components;

import android.app.Activity;
import android.content.Context;
import android.support.v7.app.AlertDialog;

import de.evrizo.im.util.Logger;

public class SafeAlertDialog extends AlertDialog {

	protected SafeAlertDialog(Context context) {
		super(context);
	}

	/**
	 * Own AlertDialog Builder for displaying alert dialogs.<br>
	 * We don't want to get exception when try to show dialog on finished Activity instance (getWindow() returns null).<br>
	 * */
	public static class Builder extends AlertDialog.Builder {

		private Activity mCaller;

		private String mName;

		/**
		 * nameDialog only labels the log lines.
		 */
		public Builder(Activity context, String nameDialog) {
			super(context);
			mCaller = context;
			mName = nameDialog;
		}

		@Override
		public AlertDialog show() {
			AlertDialog dialog = null;
			try {
				Logger.i("Try to show dialog " + mName);
				if (!mCaller.isFinishing()) {
					dialog = super.show();
				} 
			}catch (Exception e) {
				Logger.e("Exception while showing dialog " + mName, e);
			}
			return dialog;
		}

	}

}
