/*
 * Builds alert dialogs that are shown only while the calling activity is not finishing, logging
 * rather than throwing when showing fails.
 */
package de.evrizo.im.newvisual;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;

import de.evrizo.im.util.Logger;

public class SafeAlertDialog extends  AlertDialog{
	
	protected SafeAlertDialog(Context context) {
		super(context);
	}

	public static class Builder extends  AlertDialog.Builder{
		
		Activity mCaller;
		String mName;
		
		
		
		public Builder(Activity context,String name) {
			super(context);
			mCaller = context;
			mName = name;
		}
		
		
		@Override public AlertDialog show() {
			AlertDialog ret = null;
			try {
				Logger.i("Try to show dialog " + mName);	
				if (!mCaller.isFinishing()) ret = super.show();
			}catch (Exception e){
				Logger.e("Exception while showing dialog "+mName,e);
			}
			// Null when the activity was finishing or show threw, so callers must check it before
			// using the dialog.
			return ret;
		}
	}
}
