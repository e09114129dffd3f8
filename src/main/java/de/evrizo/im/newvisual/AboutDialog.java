/*
 * Shows the About screen as a dialog for tablet layouts, built from the tablet About layout. Every
 * clickable view is wired to onClickHandler, which passes the click to AboutActivity.processClick
 * together with this dialog's debug button and version view. The dialog uses AboutActivity's
 * static state and helpers: onStart hides the debug button and refreshes the version text through
 * startEntity, and onStop clears the shared buffer and hides the button again. So the hidden tap
 * sequence and the version cache behave as on the phone screen.
 */
package de.evrizo.im.newvisual;

import android.app.Activity;
import android.support.v4.app.FragmentActivity;
import android.text.SpannableString;
import android.text.style.UnderlineSpan;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import de.evrizo.im.base.IMplusApp;
import de.evrizo.im.newvisual.components.SafeDialog;
import de.evrizo.im.util.ThemeUtils;
import de.evrizo.im.util.managers.SettingsManager;
import de.evrizo.implusfull.R;

public class AboutDialog extends SafeDialog {
    /**
     * Passed to processClick, which makes it visible when the tap sequence completes; hidden again
     * on every start and stop.
     */
    private Button debugButton = null;
    /**
     * Kept for startEntity's string lookups and for processClick, which needs a FragmentActivity
     * for the invitation screen and the like task.
     */
    private FragmentActivity currentActivity;
    private TextView txtVersion;
    public AboutDialog(FragmentActivity activity) {
        super(activity, R.style.HoneyCombDialog, "About dialog");
        currentActivity = activity;
        // The layout is inflated with the themed inflater from ThemeUtils, and findViewById below
        // depends on it being set first.
        this.setContentView(ThemeUtils.getInflater( activity ).inflate( R.layout.ver5_tablet_about, null ));

        debugButton = (Button) this.findViewById(R.id.about_debug_button);
        debugButton.setOnClickListener(new View.OnClickListener() {

            public void onClick(View target) {
                onClickHandler( target );
            }
        });

        final TextView tv = (TextView)findViewById(R.id.website_link);
        tv.setOnClickListener(new View.OnClickListener() {
            public void onClick(View target) {
                onClickHandler( target );
            }
        });
        final SpannableString content = new SpannableString("www.vendor.example");
        content.setSpan(new UnderlineSpan(), 0, content.length(), 0);
        tv.setText(content);
        View otr = findViewById(R.id.otrLibInfo);
        if(otr != null){
            otr.setVisibility( View.VISIBLE );
        }

        findViewById(R.id.support).setOnClickListener(new View.OnClickListener() {
            public void onClick(View target) {
                onClickHandler( target );
            }
        });

        findViewById(R.id.likebutton).setOnClickListener(new View.OnClickListener() {
            public void onClick(View target) {
                onClickHandler( target );
            }
        });

        Button btn = (Button) findViewById(R.id.facebook);
        // Returns false like the activity's version, so the click listener set below still fires
        // after the resize.
        btn.setOnTouchListener(new View.OnTouchListener() {
            public boolean onTouch( View v, MotionEvent event ) {
                AboutActivity.twitterAndFBButtonsOnTouch( v, event );
                return false;
            }
        });
        btn.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            public void onFocusChange( View v, boolean hasFocus ) {
                AboutActivity.twitterAndFBButtonsOnFocus( v, hasFocus );
            }
        });

        btn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View target) {
                onClickHandler( target );
            }
        });

        btn = (Button) findViewById(R.id.twitter);
        btn.setOnTouchListener(new View.OnTouchListener() {
            public boolean onTouch( View v, MotionEvent event ) {
                AboutActivity.twitterAndFBButtonsOnTouch( v, event );
                return false;
            }
        });
        btn.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            public void onFocusChange( View v, boolean hasFocus ) {
                AboutActivity.twitterAndFBButtonsOnFocus( v, hasFocus );
            }
        });
        btn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View target) {
                onClickHandler( target );
            }
        });

        findViewById( R.id.bigimpluslogo ).setOnClickListener(new View.OnClickListener() {
            public void onClick(View target) {
                onClickHandler( target );
            }
        });
        txtVersion = (TextView) findViewById( R.id.version_text );
        txtVersion.setOnClickListener(new View.OnClickListener() {
            public void onClick(View target){
                onClickHandler(target);
            }
        });
        findViewById( R.id.ratebutton ).setOnClickListener(new View.OnClickListener() {
            public void onClick(View target){
                onClickHandler(target);
            }
        });

        findViewById( R.id.tellAFriend ).setOnClickListener(new View.OnClickListener() {
            public void onClick(View target){
                onClickHandler(target);
                // This listener also removes dialog 11 from the active activity, so the About
                // dialog is dropped when the invitation screen opens.
                Activity currentActivity = IMplusApp.getActiveActivity();
                if (currentActivity!=null){
                    currentActivity.removeDialog(11);
                }
            }
        });


        findViewById( R.id.fullVersion ).setOnClickListener(new View.OnClickListener() {
            public void onClick(View target){
                onClickHandler(target);
            }
        });

        // Uses the same like-button rule as the activity: shown with a 20-pixel left margin only
        // for accounts where isHasFSBAccount is true, hidden otherwise.
        if (IMplusApp.getInstance().isHasFSBAccount()){
            AboutActivity.setMarginsToView( findViewById( R.id.likebutton ), 20, 0, 0, 0 );
        }
        else {
            findViewById( R.id.likebutton ).setVisibility( View.GONE );
        }

        if( IMplusApp.getInstance().isExistUpdate() ) {
            final TextView tvU= ((TextView)findViewById(R.id.updateurl));
            tvU.setOnClickListener(new View.OnClickListener() {
                public void onClick(View target) {
                    onClickHandler( target );
                }
            });
            tvU.setVisibility( View.VISIBLE );
            // Unlike the activity, the dialog always uses the landscape update wording, whatever
            // the orientation.
            SpannableString content1 = new SpannableString(activity.getString(de.evrizo.R.string._update_string_land,
                    SettingsManager.getStringProperty("updateversion", "1.0.0")));
            content1.setSpan(new UnderlineSpan(), 0, content1.length(), 0);
            tvU.setText(content1);
        }

        final TextView tvAppName = (TextView)findViewById(R.id.app_name);
        tvAppName.setText(IMplusApp.APP_NAME);

        if( "market".equals("lite") ){
            TextView supportText = (TextView)findViewById(R.id.supportText);
            supportText.setText(de.evrizo.R.string.feedback_l);
        }

        if( !"market".equals("lite") ){
            LinearLayout mainButtonsLayout = (LinearLayout) findViewById( R.id.about_btn_linear );
            mainButtonsLayout.removeView( findViewById(R.id.fullVersion) );
        }
        ((LinearLayout) findViewById( R.id.about_btn_linear )).removeView( findViewById( R.id.discuss ));
        }

    @Override
    protected void onStop() {
        super.onStop();
        // Clearing the shared buffer makes the next onStart rebuild the version string.
        AboutActivity.clearBuffer();
        debugButton.setVisibility( View.GONE );
    }

    protected void onStart() {
        super.onStart();

        debugButton.setVisibility( View.GONE );
        // Called after hiding the debug button; startEntity also resets showLogState, so each
        // showing of the dialog starts the tap sequence from 0.
        AboutActivity.startEntity( getWindow().getDecorView() , currentActivity, txtVersion );
    }

    private void onClickHandler(View target) {
        AboutActivity.processClick(target,currentActivity,txtVersion,debugButton);
    }
}
