package de.evrizo.im.newvisual.components;

import android.app.ProgressDialog;
import android.content.Context;

import de.evrizo.im.util.Logger;

/*
 * We use it to catch exceptions. There are cases when show or dismiss called when it shouldn't, for example, after pause.
 * 
 */
public class SafeProgressDialog extends ProgressDialog {

	private String mMessage;

	public SafeProgressDialog(Context context) {
		super(context);
	}

	@Override
	public void dismiss() {
		try {
			super.dismiss();
		} catch( Exception e ) {
			Logger.e("Safe progress dialog dismiss exception", e);
		}
	}
	
	@Override
	public void cancel() {
		try {
			super.cancel();
		} catch( Exception e ) {
			Logger.e("Safe progress dialog dismiss exception", e);
		}
	}

	@Override
	public void show() {
		try {
			Logger.d("Try to show progressdialog: " + mMessage);
			super.show();
		} catch( Exception e ) {
			Logger.e("Safe progress dialog show exception", e);
		}
	}

	@Override
	public void setMessage(CharSequence message) {
		super.setMessage(message);
		// The message must be non-null, since toString is called on it. The stored copy only feeds
		// the log line in show.
		mMessage = message.toString();
	}
	
}
