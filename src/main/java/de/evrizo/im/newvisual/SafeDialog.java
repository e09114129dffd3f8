package de.evrizo.im.newvisual;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.MenuItem;

import de.evrizo.im.util.Logger;

/**
 * show and dismiss log and swallow any exception instead of passing it on.
 */
public class SafeDialog extends Dialog{
	
	Activity caller;
	
	@SuppressWarnings("deprecation")
	public SafeDialog(Context context, boolean cancelable,
			DialogInterface.OnCancelListener cancelListener) {
		super(context, cancelable, cancelListener);
	}

	public SafeDialog(Activity context, int theme) {
		super(context, theme);
		caller = context;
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
			Logger.e("Safe dialog dismiss exception", e);
		}
	}
	
	@Override
	public void show(){
		try {
			super.show();
		}catch (Exception e){
			Logger.e("Safe dialog show exception", e);
		}
	}
	
	@Override
	public boolean onMenuItemSelected(int featureId, MenuItem item) {
		// Menu selections in the dialog are handed to the activity given to the constructor.
		return caller.onMenuItemSelected(featureId, item);
	}

}
