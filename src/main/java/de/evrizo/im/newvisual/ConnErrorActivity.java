/*
 * Shows the error text passed in the intent extras, with one button that either starts a reconnect
 * of the given transport and login one second later or takes the user to the accounts list. For
 * transport 'F' a second button opens FbConfActivity to configure that account. Both buttons close
 * this screen. Each time the screen starts, the Informer entry with id 4370 is cancelled.
 */
package de.evrizo.im.newvisual;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import de.evrizo.im.base.IMplusApp;
import de.evrizo.im.net.TransportManager;
import de.evrizo.im.util.Informer;
import de.evrizo.im.util.ThemeUtils;
import de.evrizo.im.util.managers.FlurryManager;
import de.evrizo.implusfull.R;

import java.util.HashMap;
import java.util.Map;

/**
 * Connection error screen
 */
public class ConnErrorActivity extends  IMplusActivity {
	
	/** True if it is necessary to show "Reconnect" button, otherwise it shows the ("Ok") button */
    private boolean reconnect = false;
    private String login;
    /**
     * First character of the "trtoconfigure" extra; it stays '\0' when the extra is absent, which
     * keeps the 'F' button hidden.
     */
    private char tr;
    private String fbLogin;
    
	@Override
	public void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		ThemeUtils.onActivityCreateSetTheme(this);
		
		setContentView(R.layout.conn_err);

	 	Bundle extras = null;
	 	
	 	if (this.getIntent() != null) {
			extras = getIntent().getExtras();
	 	}
	 	
	 	String errText = "";

		if (extras != null) {			
			errText = extras.getString("errtext");
			if (extras.containsKey("reconnect"))
				reconnect = extras.getBoolean("reconnect");
			if (extras.containsKey("login"))
				login = extras.getString("login");
			if (extras.containsKey("trtoconfigure"))
				tr = extras.getString("trtoconfigure").charAt(0);
			if (extras.containsKey("fbLogin"))
					fbLogin= extras.getString("fbLogin");
		}

		// Error screen shows error text as it was passed from caller
		TextView tv = (TextView)findViewById(R.id.error_msg_textview);
		tv.setText(errText);

		// Setup Ok/Reconnect button
		Button button = (Button)findViewById(R.id.ok_but);
		
		// The same button reads "Reconnect" or keeps its layout label, and its click handler
		// branches on the same flag.
		if (reconnect) {
			button.setText(de.evrizo.R.string.reconnect);
		}
		
	    button.setOnClickListener(new View.OnClickListener() {
	    	public void onClick(View v) {    		
	    		if(reconnect) {	    			
	    			// The connect runs 1000 ms later through the app handler, after finish() has
	    			// already closed this screen; it first logs a "connect-acc" event with the
	    			// source class and transport.
	    			IMplusApp.mHandler.postDelayed(new Runnable() {
	    				public void run() {
	    					Map<String, String> params = new HashMap<String, String>();
	    		            params.put("source", ConnErrorActivity.this.getClass().getSimpleName());
	    		            params.put("tr", String.valueOf(tr));
	    		            FlurryManager.logEvent("connect-acc", params);
	    					//Start connecting with delay
	    		    		IMplusApp.getTransport().startConnecting(tr, login);
	    				}        				
	    			}, 1000);
	    		}else {
	    			// Tablets open the accounts activity, while phones ask MainActivity to show
	    			// its accounts tab.
	    			if (IMplusApp.isTabletUI()) {
	    				// open accounts list
	    				Intent intent = new Intent(ConnErrorActivity.this, AccountsFragmentActivity.class);
	    	    		startActivity(intent);
	    			}else {
		    			MainActivity.setForcedTab("accounts", null);
	    			}
	    		}

    			finish();
	    	}
		});
	    
	    if (tr=='F') {
			Button fbSetUpButton = (Button)findViewById(R.id.config_fb_acc_but);
			fbSetUpButton.setVisibility(View.VISIBLE);
			fbSetUpButton.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					MainActivity activity = MainActivity.getInstance();
					// With no MainActivity instance, the button only closes this screen.
					if (activity != null) {
						// start fbconfactivity
						Intent intent = new Intent(activity, FbConfActivity.class);
						intent.putExtra("istrconnected", false);	
						intent.putExtra("trtoconfigure", String.valueOf(tr));	
						intent.putExtra("accnametoconfigure", fbLogin);
						intent.putExtra("trnametoconfigure", TransportManager.getTransportName(tr));
						startActivity(intent);
					}				
					finish();
				}
			});
		}
	}
	

	@Override
	public void onStart() {
		super.onStart();
		
		Informer.cancel(4370);
	}

}
