/*
 * Shows an error screen whose text depends on a byte error type and an optional message read from
 * the launching intent's extras. Only the connection-error type shows the reconnect button. Clicks
 * either just close the screen or first ask the app transport to log on again. On start it calls
 * Informer.cancel with a fixed id.
 */
package de.evrizo.im.newvisual;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import de.evrizo.im.base.IMplusApp;
import de.evrizo.im.util.Informer;
import de.evrizo.implusfull.R;

public class GateConnectErrorAlert extends IMplusActivity{
	
	public static final byte CONNECTION_ERROR_DIALOG = 1;
	public static final byte TRIAL_LIMIT_EXCEED_DIALOG = 2;
	public static final byte SOME_EXIT_ERROR_DIALOG = 3;
	public static final byte UNKNOWN_ERROR_DIALOG = 4;
	
	@Override
	public void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		setContentView(R.layout.gate_conn_err);
		Bundle iBundle = null;
		if(getIntent() != null)
			iBundle = getIntent().getExtras();
		// With no extras there is nothing to show, so the activity finishes and the view setup in
		// the else branch is skipped.
		if(iBundle == null)
			finish();
		else {
			String errText = iBundle.getString("errmsg");
			// getByte returns 0 when the key is missing, so such intents reach the default branch.
			Byte type = iBundle.getByte("errtype");
			String message;
			switch(type) {
				case CONNECTION_ERROR_DIALOG:
					message = getString(R.string._cant_connect_to_server);
				break;
				case TRIAL_LIMIT_EXCEED_DIALOG:
					message = getString(R.string._buy_full_functionalver_at);
				break;
				case SOME_EXIT_ERROR_DIALOG:
					message = errText;
				break;
				// Covers UNKNOWN_ERROR_DIALOG and any unlisted type; for example, type 4 with an
				// empty errmsg shows the fixed fallback text.
				default:
					if(errText == null || errText.equals("")) {
						message = "Unknown critical error";						
					} else {
						message = errText;						
					}
			}
			TextView tv = (TextView)findViewById(R.id.msg_text);
			tv.setText(message);
			Button reconnect_btn = (Button)findViewById(R.id.reconnect_but);
			if(type == CONNECTION_ERROR_DIALOG)
				reconnect_btn.setVisibility(View.VISIBLE);
			else
				reconnect_btn.setVisibility(View.GONE);
				
		}
	}
	
	

	/**
	 * Views with any other id fall through the switch and leave the screen open.
	 */
	public void clickHandler(View target) {
		switch(target.getId()) {
			case R.id.ok_but:
				finish();
			break;
			case R.id.reconnect_but:
				IMplusApp.getTransport().relogon();
				finish();
			break;			
		}
	}
	
	public void onStart(){
		super.onStart();
		Informer.cancel(4370);
	}
}
