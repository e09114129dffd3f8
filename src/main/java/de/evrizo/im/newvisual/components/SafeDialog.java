/*
 * Dialog whose show and dismiss log exceptions instead of propagating them, labelling each log
 * line with an optional name. Menu item selections are forwarded to the activity passed at
 * construction.
 */
package de.evrizo.im.newvisual.components;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.MenuItem;

import de.evrizo.im.util.Logger;

public class SafeDialog extends Dialog{
	
	Activity caller;

	/**
	 * Null unless the naming constructor is used, in which case log lines read "null".
	 */
	private String name;
	
	@SuppressWarnings("deprecation")
	public SafeDialog(Context context, boolean cancelable,
			DialogInterface.OnCancelListener cancelListener) {
		super(context, cancelable, cancelListener);
	}

	public SafeDialog(Activity context, int theme) {
		super(context, theme);
		caller = context;
	}

	/**
	 * name only labels the log lines.
	 */
	public SafeDialog(Activity context, int theme, String name) {
		super(context, theme);
		caller = context;
		this.name = name;
	}

	public SafeDialog(Activity context) {
		super(context);
		caller = context;
	}
	
	@Override
	public void dismiss() {
		try {
		    super.dismiss();
		}catch (Exception e) {
			Logger.e("Safe dialog dismiss exception " + name, e);
		}
	}
	
	@Override
	public void show(){
		try {
			Logger.i("Try to show dialog " + name);
			super.show();
		}catch (Exception e){
			Logger.e("Safe dialog show exception " + name, e);
		}
	}
	
	@Override
	public boolean onMenuItemSelected(int featureId, MenuItem item) {
		// Hands menu selections to the owning activity so its handlers also serve this dialog's
		// menu; caller is set only by the constructors taking an Activity.
		return caller.onMenuItemSelected(featureId, item);
	}

}
