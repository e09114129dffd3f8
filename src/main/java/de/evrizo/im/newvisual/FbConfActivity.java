/*
 * Configures one Facebook account for the messenger's transport layer. onCreate decides from the
 * intent extras whether an existing account is being edited or a new one created, registers a
 * Facebook login callback and builds the UI. A successful login triggers a Graph "me" request
 * whose answer arrives in onCompleted, which fills id, name, gender and birthday and leads to
 * addAccount, either directly or after a confirmation dialog. addAccount persists the account
 * through saveTransportSettings, stores the token cache id and starts connecting. The fields id,
 * tr and currentTokenCacheId are shared by all of these steps, and isSessionValid depends on what
 * addAccount and the logout dialog store for the current id.
 */
package de.evrizo.im.newvisual;

import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookSdk;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;

import de.evrizo.im.base.IMplusApp;
import de.evrizo.im.net.NetListener;
import de.evrizo.im.net.TransportDescriptor;
import de.evrizo.im.newvisual.components.SafeAlertDialog;
import de.evrizo.im.newvisual.components.SafeDialog;
import de.evrizo.im.newvisual.components.SafeProgressDialog;
import de.evrizo.im.util.Logger;
import de.evrizo.im.util.ThemeUtils;
import de.evrizo.im.util.UIUtils;
import de.evrizo.im.util.Utils;
import de.evrizo.im.util.avatars.AvatarManager;
import de.evrizo.im.util.managers.FlurryManager;
import de.evrizo.im.util.managers.MessageManager;
import de.evrizo.im.util.managers.SettingsManager;
import de.evrizo.im.util.managers.TransportSettings;
import de.evrizo.implusfull.R;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.json.JSONObject;

/**
 * Implements the Graph JSON callback so the "me" request started after login delivers its result
 * to onCompleted on this same instance.
 */
public class FbConfActivity extends IMplusActivity implements  GraphRequest.GraphJSONObjectCallback {
	
	/**
	 * Recreated on every createUI call, so the spinner belongs to the current layout.
	 */
	private SafeProgressDialog mSpinner;
    /**
     * Empty while a new account has no Graph response yet; saveTransportSettings refuses to store
     * anything while it is empty.
     */
    private String id = "";
    private String name = "";
    private String gender = "";
    private String birthday = "";
	private char tr;

	/**
	 * Requested by onClickLogin when the login flow starts.
	 */
	public static final List<String> READ_PERMISSIONS = Arrays.asList("read_stream", "user_birthday", "publish_stream");
	public static final List<String> PUBLISH_PERMISSIONS = Arrays.asList();
	
	private Button mLoginButton;
	private CheckBox autoconnectbox;
	private CheckBox historyBox;
	private Button saveButton;
    /**
     * Key under which the session token is stored for this account; addAccount writes it to
     * settings for the current id.
     */
    private String currentTokenCacheId;
	/**
	 * True until createAnotherAccount runs; while true, the first Facebook account found after
	 * login is offered in a confirmation dialog instead of being added at once.
	 */
	private boolean useSSO = true;
	
	// Callback for receiving the native login responses
	private CallbackManager callbackManager;

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected( MenuItem item ) {
        // Only the toolbar home item is consumed, and it closes the screen; other items return
        // false.
        boolean consumed = false;
        switch ( item.getItemId() ) {
        case android.R.id.home: {
            consumed = true;
            finish();          
            break;
        }
        default: {
            consumed = false;
            break;
        }
        }
        return consumed;
    }

	/**
	 * Any avatar change reported by the transport refreshes this screen's avatar; the tr and login
	 * arguments are not compared with the account shown. The work is posted to IMplusApp.mHandler
	 * instead of running on the calling thread.
	 */
	private NetListener netListener = new NetListener() {
		@Override
		public void transportAvatarUpdated(final char tr, final String login) {
			IMplusApp.mHandler.post(new Runnable() {
				public void run() {
					updateAvatar();
				}
			});
		}
	};

    @Override
    protected void onResume() {
        super.onResume();
        // Registered only while resumed and removed again in onPause, so avatar callbacks stop
        // once the screen is paused.
        IMplusApp.getTransport().addNetListener(netListener);
    }
    
    @Override
    protected void onPause() {
        super.onPause();
        IMplusApp.getTransport().removeNetListener(netListener);
		// A spinner left showing would otherwise outlive the paused screen.
		dismissProgressBar();
    }

    @Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// The whole layout is rebuilt through setContentView, so configuration-specific resources
		// are loaded again and all listeners are attached anew.
		createUI(true);
	}

	@Override
	protected void onCreate( Bundle savedInstanceState ) {
		super.onCreate( savedInstanceState );
		ThemeUtils.onActivityCreateSetTheme(this);
		
		Bundle extras = null;
		if (getIntent()!=null){
			extras = getIntent().getExtras();
		}

		// No extras means a new account: the token cache id becomes the current millisecond time
		// as decimal text, e.g. "1700000000000".
		if (extras == null){
            // a new account is being created
            currentTokenCacheId = String.valueOf(System.currentTimeMillis());
	    	this.id = "";
		} else {
			// Requires a non-empty "trtoconfigure" extra; an empty string makes charAt(0) throw.
			this.tr = extras.getString("trtoconfigure").charAt(0);
			this.id = extras.getString("accnametoconfigure");
            // Reuses the token cache id stored for this account; when none is stored, a fresh
            // time-based id is used instead.
            currentTokenCacheId = SettingsManager.getSessionTokenId(id);
            if(StringUtils.isEmpty(currentTokenCacheId)){
                currentTokenCacheId = String.valueOf(System.currentTimeMillis());
            }
		}

        // The SDK must be initialized before CallbackManager and LoginManager are used below.
        FacebookSdk.sdkInitialize(getApplicationContext());

        // Creating the callback for receiving the native login responses
        callbackManager = CallbackManager.Factory.create();
        LoginManager.getInstance().registerCallback(callbackManager,
            new FacebookCallback<LoginResult>() {

                @Override
                public void onSuccess(LoginResult loginResult) {
                    System.out.println("onSuccess");
                    // The callback argument is this activity, so the result is delivered to
                    // onCompleted.
                    GraphRequest request = GraphRequest.newMeRequest(
                            loginResult.getAccessToken(),
                            FbConfActivity.this);
                    Bundle parameters = new Bundle();
                    // onCompleted reads gender and birthday with getString, which throws when a
                    // field is absent; the catch there then swallows it and nothing is saved.
                    parameters.putString("fields", "id,name,email,gender, birthday");
                    request.setParameters(parameters);
                    request.executeAsync();
                }

                @Override
                public void onCancel() {
                    Logger.i("Fb > onCancel");
                }

                @Override
                public void onError(final FacebookException error) {
                    // The error message is logged and then shown as a toast posted through the
                    // shared handler.
                    Logger.i("Fb > onError: " + error.getMessage());
                    IMplusApp.mHandler.post(new Runnable() {
                        public void run() {
                            Toast.makeText(FbConfActivity.this, error.getMessage(), Toast.LENGTH_SHORT).show();
                        }
                    });
                }
            });

        createUI( false );
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState( outState );
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Without this forwarding the registered FacebookCallback never sees the login result.
        callbackManager.onActivityResult(requestCode, resultCode, data);
    }
    
    /**
     * Builds the phone or tablet layout and fills it from the existing descriptor, if any. The
     * tablet layout is a shared transport configuration screen, so its login, password, encoding
     * and e-mail fields are hidden here.
     */
    private void createUI(boolean screenRotated){
		mSpinner = new SafeProgressDialog(this);
		mSpinner.requestWindowFeature(Window.FEATURE_NO_TITLE);
		mSpinner.setMessage("Loading...");
    	
    	if (IMplusApp.isTabletUI()){
            setContentView(R.layout.tablet_transport_config_layout);
    		
            findViewById(R.id.transportConfigBottomSeparatorLine).setVisibility(View.VISIBLE);
            findViewById(R.id.fb_login_button).setVisibility(View.VISIBLE);
            findViewById(R.id.tr_save_btn).setVisibility(View.GONE);
            findViewById(R.id.tr_save_and_connect_btn).setVisibility(View.GONE);
            findViewById(R.id.login_layout).setVisibility(View.GONE);
            findViewById(R.id.password_layout).setVisibility(View.GONE);
            findViewById(R.id.description_layout).setVisibility(View.GONE);
            findViewById(R.id.blockauthmessagesbox).setVisibility(View.GONE);
            findViewById(R.id.encodings_label).setVisibility(View.GONE);
            findViewById(R.id.encodings).setVisibility(View.GONE);
            findViewById(R.id.tap_avatar_field).setVisibility(View.GONE);
            findViewById(R.id.notifications_about_email).setVisibility(View.GONE);
            findViewById(R.id.email_notifications_comment).setVisibility(View.GONE);
        } else {
    		setContentView( R.layout.fb_conf );
    	}

	    findViewById(R.id.account_user_name).setVisibility(View.VISIBLE);

	    Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
	    toolbar.setTitle(getString(de.evrizo.R.string._configuring,getString(de.evrizo.R.string.service_detailed_name_facebook)));
	    setSupportActionBar(toolbar);

	    mLoginButton = ( Button ) findViewById( R.id.fb_login_button );
	    // The save button has a different id in the tablet and phone layouts.
	    saveButton = IMplusApp.isTabletUI() ? (Button) findViewById(R.id.tr_save_btn) : (Button) findViewById(R.id.save_btn);
	    autoconnectbox = ( CheckBox ) findViewById( R.id.autoconnectbox );
	    historyBox = (CheckBox) findViewById(R.id.save_history);
	    // When the history service is disabled, both the checkbox and its explanatory text are
	    // hidden.
	    if(SettingsManager.isHistoryServiceDisabled()){
	    	historyBox.setVisibility(View.GONE);
	    	  findViewById(R.id.save_history_comment).setVisibility(View.GONE);
	    }
	    
		Button clearHistoryButton;
		if (IMplusApp.isTabletUI()){
			clearHistoryButton = (Button)findViewById(R.id.tr_clear_history_btn);
		} else {
			clearHistoryButton = (Button)findViewById(R.id.fb_clear_history_button);
		}

	    // Defaults for a new account: autoconnect on, history off.
	    boolean autoConnect = true;
	    boolean saveHistory = false;

	    Logger.i("Edit FB account id=" + id);
	    TransportDescriptor t = IMplusApp.getTransport().getDescriptor(tr,id);
	    // An existing descriptor puts the screen in edit mode. Saving only finishes the activity
	    // because the checkbox listeners already store every change.
	    if (t!=null){
	    	name = t.getTransportDescriptorName();
	    	autoConnect = t.getBool("autoconn");
	    	saveHistory = t.getBool( "savehistory" );

	    	clearHistoryButton.setVisibility (View.VISIBLE);
	    	clearHistoryButton.getBackground().setColorFilter(getResources().getColor(R.color.clear_history_btn), PorterDuff.Mode.MULTIPLY);
			clearHistoryButton.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					TransportConfActivity.clearHistory(FbConfActivity.this,tr,id);
				}
			});
			
			saveButton.setVisibility( View.VISIBLE );
			saveButton.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					finish();
				}
			});
	    } else {
			// For a new account there is nothing to clear or save yet, so those buttons and the
			// avatar row are hidden.
			clearHistoryButton.setVisibility (View.GONE);
			saveButton.setVisibility( View.GONE );
			((LinearLayout) findViewById(R.id.accountAvatarLayout)).setVisibility(View.GONE);
	    }
	    
	    // The checked states are set before the listeners are attached below, so filling the form
	    // does not call saveTransportSettings.
	    autoconnectbox.setChecked(autoConnect);
	    historyBox.setChecked(saveHistory);

	    TextView userName = ( TextView ) findViewById( R.id.account_user_name );
	    userName.setText( name );
	    
		autoconnectbox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener(){
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		    	saveTransportSettings();
			}
		});
		
		// Toggling history sends the history feature flag only for an existing descriptor, stores
		// the settings, and when history is switched on shows an explanatory note.
		historyBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener(){
			public void onCheckedChanged(CompoundButton v,boolean state) {
				TransportDescriptor t = IMplusApp.getTransport().getDescriptor(tr,id);
				if ( t != null ) {
					IMplusApp.getTransport().sendFeaturesForHistory( state, tr, id );
				}
		    	saveTransportSettings();
				if (state){
					new SafeAlertDialog.Builder( FbConfActivity.this, "Save history dialog" )
					.setMessage(IMplusApp.getInstance().getResources().getString(de.evrizo.R.string.chat_history_note_for_user))
					.setPositiveButton(de.evrizo.R.string.ok,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int whichButton) {
								UIUtils.safeDialogCancel(dialog);
							}
						}).show();
				}
			}
		});
		
		updateAvatar();
        
        // The label reflects only whether a token id is stored for the current id.
        mLoginButton.setText( isSessionValid() ? de.evrizo.R.string.fb_logout_button_label : de.evrizo.R.string.fb_login_button_label );
        mLoginButton.setOnClickListener( loginBOnClickListener );
	}
	
	private void updateAvatar(){
        ImageView avatar = ( ImageView )findViewById( R.id.accountAvatar );
        // Skipped when the layout has no avatar view or id is null; the avatar is always looked up
        // for transport 'F'.
        if (avatar != null && id != null){
			avatar.setImageDrawable(AvatarManager.getAvatarForAccount(id, 'F'));
        }
	}
	
    private View.OnClickListener loginBOnClickListener = new View.OnClickListener() {
        public void onClick( View button ) {
            // Only the Facebook login button is handled; a valid session leads to the logout
            // confirmation, otherwise to login.
            switch ( button.getId() ) {
            case R.id.fb_login_button: {
            	if( isSessionValid() ){
            		showLogoutDialog();
            	}else{
            		onClickLogin();
            	}
                break;
            }
            default:
                break;
            }
        }
    };
    

    /**
     * Parses Facebook birthdays in month/day/year form with US locale rules.
     */
    private static final SimpleDateFormat fbBirthdayDateFormat = new SimpleDateFormat("MM/dd/yyyy", Locale.US);

    /**
     * Stores the account with the keys tr, login, autoconn, name, encoding and savehistory,
     * copying them into ContentValues for the settings store. The transport is added only when
     * addOrUpdateAccount reports success. The app-wide Facebook account flag and
     * AccountsFragment.reInvalide are set in either case.
     */
    private void saveTransportSettings(){
		// While id is empty, for example when a checkbox is toggled before login completes,
		// nothing is stored.
		if (StringUtils.isEmpty(id)) {
			Logger.i("Fb Session not valid! Do not save!" + id);
		} else {
			Logger.i("Save FB! id: " + id + "\nname: " + name + "\naccess: " + (AccessToken.getCurrentAccessToken() != null));
			Hashtable<String, String> trParams = new Hashtable<String, String>();
			trParams.put("tr", String.valueOf('F'));
			trParams.put("login", id);
			trParams.put("autoconn", String.valueOf(autoconnectbox.isChecked()));
			trParams.put("name", name);
			trParams.put("encoding", "Cp1252");
			trParams.put("savehistory", String.valueOf(historyBox.isChecked()));

			ContentValues contValues = new ContentValues();

			Enumeration<String> en = trParams.keys();
			while (en.hasMoreElements()) {
				String key = en.nextElement();
				String value = trParams.get(key);
				Logger.i("Put:: key: " + key + ";value: " + value);
				contValues.put(key, value);
			}

			if (TransportSettings.getInstance().addOrUpdateAccount(contValues, null)) {
				IMplusApp.getTransport().addNewTransport(trParams);
			}

			IMplusApp.getInstance().setHasFSBAccount(true);
			AccountsFragment.reInvalide = true;

			onClickLogout();
		}
	}
    
    /**
     * "Yes" clears the stored session token id and the long-lived token for this id, which makes
     * isSessionValid false. It then disconnects the transport and closes the screen; "No" only
     * dismisses the dialog.
     */
    private void showLogoutDialog() {
        new SafeAlertDialog.Builder( this, "Logoout Facebook" )
        .setMessage(getResources().getString(de.evrizo.R.string.facebook_logout_confirm))
        .setPositiveButton(de.evrizo.R.string.yes,
            new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    UIUtils.safeDialogCancel(dialog);
                    onClickLogout();
                   	// reset Facebook button text
                    updateLoginButtonImage();
                    SettingsManager.setSessionTokenId(id, "");
                    SettingsManager.setFBLongLiveToken(id, "");
                    IMplusApp.getTransport().disconnect('F', id);
                    //Dismiss activity
                    FbConfActivity.this.finish();
                }
            })
        .setNegativeButton(de.evrizo.R.string.no,
            new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    UIUtils.safeDialogCancel(dialog);
                    // do nothing, simply dismiss dialog
                }
            }).show();
    }

    private void onClickLogin() {
        // The result comes back through onActivityResult and callbackManager to the onSuccess
        // callback registered in onCreate.
        LoginManager.getInstance().logInWithReadPermissions(this, READ_PERMISSIONS);
    }

    private void onClickLogout(){
    }

    private void showProgressBar(){
    	try {
    		// Not shown while the activity is finishing; any exception from show is swallowed.
    		if (!isFinishing()){
    			mSpinner.show();
        	}
    	} catch ( Exception ignored ) {}
    }

    private void dismissProgressBar(){
    	try { 
    		// Exceptions are swallowed because this also runs from onPause, when the spinner may
    		// already be gone.
    		UIUtils.safeDialogCancel(mSpinner);
    	}
    	catch ( Exception ignored ) { }
    }

    /**
     * Checks only for a non-empty stored token id for the current id; the SDK's current
     * AccessToken is not consulted.
     */
    private boolean isSessionValid(){
        return !StringUtils.isEmpty(SettingsManager.getSessionTokenId(id));
    }

    private void updateLoginButtonImage() {
        // The label is updated from a runnable posted to IMplusApp.mHandler.
        IMplusApp.mHandler.post( new Runnable() {
            public void run() {
                if ( isSessionValid() ) {
                    mLoginButton.setText( de.evrizo.R.string.fb_logout_button_label );
                } else {
                    mLoginButton.setText( de.evrizo.R.string.fb_login_button_label );
                }
            }
        } );
    }

	/**
	 * Refreshes the login label and shows the spinner.
	 */
	public void onComplete(Bundle values) {
		updateLoginButtonImage();
		showProgressBar();
	}

	/**
	 * Builds the "like" prompt from a two-button layout and returns it without showing it; the
	 * caller must call show(). The share button cancels the dialog and calls likeApp. The checkbox
	 * stores "cansellikedialog", which addAccount reads to suppress the prompt later.
	 */
	public SafeDialog showLikeDialog() {
		final String dialogText = getString( de.evrizo.R.string.share_text, IMplusApp.APP_NAME );

		LinearLayout dialog_with_2buttons = (LinearLayout) ThemeUtils.getInflater(this).inflate( R.layout.ver4_dialog_with_2buttons_checkbox, null ); 
        final SafeDialog dialog = new SafeDialog( this, ThemeUtils.getDialogStyle(), dialogText);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

        TextView title = (TextView) dialog_with_2buttons.findViewById(R.id.titleofdialog);
        title.setTextColor( IMplusApp.getInstance().getResources().getColor(R.color.sharetitle));
        title.setText(getString( de.evrizo.R.string.like_title, IMplusApp.APP_NAME));

		TextView mesg = (TextView) dialog_with_2buttons.findViewById(R.id.alerttext);
        mesg.setText(dialogText);
		
        dialog_with_2buttons.findViewById(R.id.button1).setBackgroundResource(R.drawable.share_button_selector);
        dialog_with_2buttons.findViewById(R.id.button1).setOnClickListener(new View.OnClickListener() {
        	public void onClick(View v) {
        		UIUtils.safeDialogCancel(dialog);
        		Logger.i("User choose LIKE dialog");
                FlurryManager.logAction("like-app-fb", "like-dialog");
        		IMplusApp.likeApp();
        	}
        });

        Button buttonCancel = (Button) dialog_with_2buttons.findViewById(R.id.button3);
        buttonCancel.setText(de.evrizo.R.string.later);
        buttonCancel.setOnClickListener(new View.OnClickListener() {
        	public void onClick(View v) {
        		Logger.i("User cancel LIKE dialog");
        		UIUtils.safeDialogCancel(dialog);
        	}
        });

        CheckBox dontShowScreenAgainBox = (CheckBox) dialog_with_2buttons.findViewById(R.id.checkboxdontshow);
        dontShowScreenAgainBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton btn, boolean isChecked) {
                Logger.i("User cancel LIKE dialog, and don't ask again");
                SettingsManager.setBooleanProperty("cansellikedialog", isChecked);
            }
        });

        dialog.setContentView(dialog_with_2buttons);
		return dialog;
    }

	/**
	 * Posts a promotional message to the feed once for every descriptor whose transport id is 'F',
	 * each time with the current AccessToken. executeAndWait performs a synchronous network
	 * request, so callers must be off the UI thread. A failure for one account is logged and the
	 * loop continues.
	 */
	public static void postOnWall() {
		Enumeration<TransportDescriptor> en = IMplusApp.getTransport().getDescriptors().elements();
		while (en.hasMoreElements()) {
			TransportDescriptor desc = en.nextElement();
			if (desc.getTrID() == 'F') {
				final String login = desc.getLogin();

				Logger.d("Login: " + login + ", tokenCacheId: " + SettingsManager.getSessionTokenId(login));

				JSONObject json = new JSONObject();
				try {
					json.put("link", "www.messenger-app.example/implus_android_pro");
					Resources resources = IMplusApp.getInstance().getResources();            
					json.put("name", resources.getString(de.evrizo.R.string.app_name_for_android, IMplusApp.APP_NAME));
					json.put("picture", "http://www.messenger-app.example/android/implus_android_fb.png");
					
					json.put("description",resources.getString(de.evrizo.R.string.facebook_wall_descr, 
	                        IMplusApp.APP_NAME,
	                        resources.getString(de.evrizo.R.string.service_detailed_name_facebook),
	                        resources.getString(de.evrizo.R.string.service_detailed_name_skype),
	                        resources.getString(de.evrizo.R.string.service_detailed_name_gtalk),
	                        resources.getString(de.evrizo.R.string.service_detailed_name_aol),
	                        resources.getString(de.evrizo.R.string.service_detailed_name_msn)
	                ));
					json.put("caption",  " ");
					// The message text includes the descriptor's display name.
					json.put("message", resources.getString(de.evrizo.R.string.facebook_wall_msg, desc.getTransportDescriptorName()));

					GraphRequest request  = GraphRequest.newPostRequest(AccessToken.getCurrentAccessToken(), "me/feed", json, null);
					GraphResponse response = request.executeAndWait();
	                
					Logger.d("responce: " + response.toString());
				} catch (Exception e) {
					Logger.e("error in postOnWall()", e);
				}
			}
		}
	}

    /**
     * Saves ad-targeting values first; a birthday that does not parse is only logged and does not
     * stop the account from being added.
     */
    private void addAccount() {

       try {
            SettingsManager.setStringProperty("ads-fb-gender", gender);
            Logger.d("Fb -> gender = " + gender);

            if(StringUtils.isNotEmpty(birthday)){
                final Date bDate = fbBirthdayDateFormat.parse(birthday);
                SettingsManager.setLongProperty("ads-fb-birthday", bDate.getTime());
                Logger.d("Fb -> birthday = " + birthday + ",  asLong: " + bDate.getTime() + ", age: " + Utils.getAgeFromBirthdate(bDate));
            }

        }catch (Exception ex){
            Logger.w("Can't get targeting params of FB account", ex);
        }
			
    	// Runs after onCompleted has set id, so the settings are actually stored.
    	saveTransportSettings();
			
    	Map<String,String> params = new HashMap<String,String>();
    	params.put("source", this.getClass().getSimpleName());
    	params.put("tr", String.valueOf('F'));

		// Ties the token cache id to the account id, which makes isSessionValid true for it.
		SettingsManager.setSessionTokenId(id, currentTokenCacheId);	
    	FlurryManager.logEvent("connect-acc", params);		
		IMplusApp.getTransport().startConnecting('F', id);
		// Rebuilding the UI now finds the new descriptor, so the screen switches to edit mode with
		// the logout label.
		createUI( false );
		
	   	// Any one of these three conditions suppresses the like prompt.
	   	if(IMplusApp.isNotForShowRateAndLike() || 
	   		SettingsManager.getBooleanProperty("cansellikedialog", false) || 
	   		SettingsManager.getBooleanLikeKey('F', id) ){
	            	
	   		Logger.d("Don't show like dialog");
	   		
	   	}else {
	   		// Otherwise it is shown only when more than one account descriptor exists and at least
	   		// one sent message is stored; it is posted and skipped if the activity is finishing.
	   		if ( IMplusApp.getTransport().getDescriptors().size() > 1
					&& MessageManager.countSendedMessagesInDB() > 0 ) {
	   			IMplusApp.mHandler.post(new Runnable () {
	   				public void run() {
		   				try {
		   					if ( !isFinishing() ) {
		   						showLikeDialog().show();
		   					}
		   				} catch (Exception e) {
		   					Logger.e("Dialog for Post comment on FB wall was not shown.");
		   				}
	   				}
	   			});
	   		}
	   	}
    }

	@Override
	public void onCompleted(JSONObject object, GraphResponse response) {
		 try {
			 Logger.d("Facebook response: " + response.toString());
			 
	             if (object!=null) {      
	                 name = object.getString("name");
	                 tr = 'F';
	                 id = object.getString("id"); 
                     gender = object.getString("gender");
                     birthday = object.getString("birthday");

                 	 // The spinner is dismissed before deciding whether to ask or to add.
                 	 dismissProgressBar();

	                 // Only when no Facebook descriptor exists yet and useSSO is still true is the
	                 // user asked whether to add the logged-in account or log in with another one;
	                 // otherwise the account is added directly.
	                 if(useSSO && IMplusApp.getTransport().getCountDescriptorsForTransport('F') == 0) {
	                	 Logger.d("Facebook account not existed: " + id);
		            	
		            	AlertDialog dialog = new SafeAlertDialog.Builder ( this, "Use native Facebook account" )
		                .setMessage(getResources().getString( de.evrizo.R.string.facebook_account_found, IMplusApp.APP_NAME, name ))
		                .create();

		                dialog.setButton( AlertDialog.BUTTON_POSITIVE, getResources().getString( de.evrizo.R.string.add_this_facebook_account ),
		                    new DialogInterface.OnClickListener() {
		                    public void onClick( DialogInterface dialog, int whichButton ) {
		                        UIUtils.safeDialogCancel( dialog );
		                        addAccount();
		                    }
		                } );

		                dialog.setButton( AlertDialog.BUTTON_NEGATIVE, getResources().getString( de.evrizo.R.string.add_another_facebook_account ),
		                    new DialogInterface.OnClickListener() {
		                    public void onClick( DialogInterface dialog, int whichButton ) {
		                        UIUtils.safeDialogCancel( dialog );
		                        createAnotherAccount();
		                    }
		                } );

		                dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
		                    public boolean onKey(DialogInterface dialog, int keyCode, final KeyEvent event) {
		                        // The back key closes the dialog and the screen without adding the
		                        // account; returning false leaves the key event unconsumed.
		                        if(event != null && event.getKeyCode() == KeyEvent.KEYCODE_BACK){
		                            UIUtils.safeDialogCancel( dialog );
		                            onClickLogout();
		                            finish();
		                        }
		                        
		                        return false;
		                        }
		                    });

		                dialog.show();

	                } else {
	                    Logger.d("Facebook account existed: " + id);
	                    addAccount();
	                }

	             } else {
	            	 Logger.d("Facebook user is null");
	                 finish();  	 
	             }
	        } catch( Throwable t) {		
	            // errors while handling the response are ignored
	        } 
		
	}//onCompleted

	/**
	 * Creates a new token cache id so a different account gets its own key, and starts the login
	 * flow again. useSSO is cleared so the next response goes straight to addAccount without the
	 * confirmation dialog.
	 */
	private void createAnotherAccount() {
        onClickLogout();

        currentTokenCacheId = String.valueOf(System.currentTimeMillis());

        onClickLogin();
        useSSO = false;
	}
}
