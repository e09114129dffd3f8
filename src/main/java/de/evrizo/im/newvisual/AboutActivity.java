/*
 * Shows the app's About screen, as a full-screen activity on phones or as dialog 11 on tablet
 * layouts, and holds the static helpers that AboutDialog reuses. Both screens send clicks through
 * processClick, which opens links, feedback and invitation screens and runs a hidden tap sequence:
 * show the build date, tap the logo three times, then tap the version text. The static fields
 * showLogState, isShownDate, date and buffer are shared by both screens. startEntity rebuilds the
 * version text on resume or start, and clearBuffer empties it on pause or stop.
 */
package de.evrizo.im.newvisual;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.text.SpannableString;
import android.text.style.UnderlineSpan;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import de.evrizo.im.base.IMplusApp;
import de.evrizo.im.net.URLProvider;
import de.evrizo.im.util.FeedbackUtility;
import de.evrizo.im.util.ThemeUtils;
import de.evrizo.im.util.Utils;
import de.evrizo.im.util.managers.FlurryManager;
import de.evrizo.im.util.managers.SettingsManager;
import de.evrizo.implusfull.R;

public  class AboutActivity extends BaseFragmentActivity {
    /**
     * Menu item id for the debug entry, added at runtime in onPrepareOptionsMenu and matched in
     * onOptionsItemSelected.
     */
    private final int DEBUGID = 105;
    /**
     * Progress through the hidden tap sequence: 0 is idle, the logo taps raise it to 3, and the
     * final version-text tap makes it 4. A 4 unlocks the debug menu item or the dialog's debug
     * button. Static, so activity and dialog share it.
     */
    public static int showLogState = 0;
    /**
     * True while the version text shows the version string, false while it shows the build date;
     * switchDate flips it.
     */
    public static boolean isShownDate = true;
    /**
     * Cached version string ("about_app_version" text, a space, then the application version). It
     * is filled lazily by startEntity and emptied by clearBuffer, so it is rebuilt each time a
     * screen comes back into view.
     */
    private static final StringBuffer buffer = new StringBuffer();
    /**
     * Build date fetched once by switchDate and kept for the process; while it is empty the date
     * is never shown and logo taps never count.
     */
    private static  String date = "";

    /**
     * Set in onResume rather than onCreate because startEntity and clickHandler both need it after
     * each resume.
     */
    private TextView txtVersion;

    /**
     * On tablet layouts the passed activity is not used: dialog 11 is shown on whatever activity
     * is active, and nothing happens if none is. Otherwise AboutActivity is started from the given
     * activity.
     */
    public static void show( Activity activity ) {
        if (IMplusApp.isTabletUI()){
            Activity activeActivity = IMplusApp.getActiveActivity();
            if (activeActivity!=null){
                // Removing the dialog first discards any cached instance, so showDialog builds a
                // new one instead of reusing old state.
                activeActivity.removeDialog(11);
                activeActivity.showDialog(11);
            }
        } else {
            final Intent intent = new Intent(activity,AboutActivity.class);
            activity.startActivity( intent);
        }
    }

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate( savedInstanceState );
            ThemeUtils.onActivityCreateSetTheme(this);
        setContentView( R.layout.ver4_about );

        final TextView tv = (TextView)findViewById(R.id.website_link);
        // The link text is underlined by hand with a span over its whole length, so it looks like
        // a hyperlink; the click itself is routed through processClick.
        final SpannableString content = new SpannableString("www.vendor.example");
        content.setSpan(new UnderlineSpan(), 0, content.length(), 0);
        tv.setText(content);
        View otr = findViewById(R.id.otrLibInfo);
        if(otr != null){
            otr.setVisibility( View.VISIBLE );
        }
        // set width twitterbutton and facebookbutton
        Button btn = (Button) findViewById(R.id.facebook);
        // Returning false leaves the event unconsumed, so the button's normal click handling still
        // runs after the size change.
        btn.setOnTouchListener(new View.OnTouchListener() {
            public boolean onTouch( View v, MotionEvent event ) {
                twitterAndFBButtonsOnTouch( v, event );
                return false;
            }
        });
        btn.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            public void onFocusChange( View v, boolean hasFocus ) {
                twitterAndFBButtonsOnFocus( v, hasFocus );
            }
        });
         btn = (Button) findViewById(R.id.twitter);
        btn.setOnTouchListener(new View.OnTouchListener() {
            public boolean onTouch( View v, MotionEvent event ) {
                twitterAndFBButtonsOnTouch( v, event );
                return false;
            }
        });
        btn.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            public void onFocusChange( View v, boolean hasFocus ) {
                twitterAndFBButtonsOnFocus( v, hasFocus );
            }
        });

        // The like button is shown and given a 20-pixel left margin only when isHasFSBAccount is
        // true; otherwise it is hidden.
        if (IMplusApp.getInstance().isHasFSBAccount()){
            setMarginsToView( findViewById( R.id.likebutton ), 20, 0, 0, 0 );
        }
        else {
            findViewById( R.id.likebutton ).setVisibility( View.GONE );
        }

        if( IMplusApp.getInstance().isExistUpdate() ) {
            final TextView tvU = ((TextView)findViewById(R.id.updateurl));
            tvU.setVisibility( View.VISIBLE );
            // The landscape wording is built first and replaced with the portrait wording unless
            // the screen is landscape. Both are formatted with the stored "updateversion", falling
            // back to "1.0.0".
            SpannableString content1 = new SpannableString( getString( de.evrizo.R.string._update_string_land, SettingsManager.getStringProperty( "updateversion", "1.0.0" )));
            if (getScreenOrientation() != Configuration.ORIENTATION_LANDSCAPE){
                content1 = new SpannableString(getString(de.evrizo.R.string._update_string, SettingsManager.getStringProperty("updateversion", "1.0.0")));
            }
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

    /**
     * Widens the view by half on gaining focus and shrinks it back by two thirds on losing it. For
     * example, width 100 becomes 150, then back to 100. Integer division can lose a pixel: 101
     * becomes 151, then 100. The new LayoutParams keep only the top and bottom margins, so left
     * and right margins become 0 and other LinearLayout settings are dropped.
     */
    public static void twitterAndFBButtonsOnFocus(View v, boolean hasFocus) {
        LinearLayout.LayoutParams llp = (LinearLayout.LayoutParams) v.getLayoutParams();
        int topMargin = llp.topMargin;
        int bottomMargin = llp.bottomMargin;
        if ( hasFocus ){
            llp = new LinearLayout.LayoutParams( v.getWidth() * 3 / 2, v.getHeight() );
            llp.setMargins( 0, topMargin, 0, bottomMargin );
            v.setLayoutParams( llp );
            v.invalidate();
        }
        else{
            llp = new LinearLayout.LayoutParams( v.getWidth() * 2 / 3, v.getHeight() );
            llp.setMargins( 0, topMargin, 0, bottomMargin );
            v.setLayoutParams( llp );
            v.invalidate();
        }
    }

    /**
     * Uses the same resize as the focus handler: 3/2 on ACTION_DOWN and 2/3 on ACTION_UP. A
     * cancelled touch is left at the enlarged width because ACTION_CANCEL does nothing.
     */
    public static void twitterAndFBButtonsOnTouch( View v, MotionEvent event ) {
        LinearLayout.LayoutParams llp = (LinearLayout.LayoutParams) v.getLayoutParams();
        int topMargin = llp.topMargin;
        int bottomMargin = llp.bottomMargin;
        switch ( event.getAction() ) {
            case MotionEvent.ACTION_DOWN:
                llp = new LinearLayout.LayoutParams( v.getWidth() * 3 / 2, v.getHeight() );
                llp.setMargins( 0, topMargin, 0, bottomMargin );
                v.setLayoutParams( llp );
                v.invalidate();
                break;
            case MotionEvent.ACTION_UP:
                llp = new LinearLayout.LayoutParams( v.getWidth() * 2 / 3, v.getHeight() );
                llp.setMargins( 0, topMargin, 0, bottomMargin );
                v.setLayoutParams( llp );
                v.invalidate();
                break;   
            case MotionEvent.ACTION_CANCEL:
            default:
                break;
        }
    }

    protected void onPause() {
        super.onPause();
        // Emptying the shared buffer makes the next startEntity rebuild the version string from
        // current resources.
        clearBuffer();
    }

    protected void onResume() {
        super.onResume();
        txtVersion = (TextView)findViewById(R.id.version_text);
        // Runs on every resume, so the gateway line and version text are refreshed, and the tap
        // sequence restarts from 0.
        startEntity( getWindow().getDecorView() , AboutActivity.this, txtVersion );
    }

	/* Creates the menu items */
    public boolean onCreateOptionsMenu( final Menu menu ) {
        super.onCreateOptionsMenu(menu);
        final MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.about, menu);
        if( "market".equals("lite") ){
             menu.findItem(R.id.menuFullVersion).setVisible(true);
            menu.findItem(R.id.menuSupport).setTitle(de.evrizo.R.string.feedback_l);
        }
        // The discuss item is removed from the inflated menu on every creation.
        menu.removeItem( R.id.menuDiscuss );
        return true;
    }

    /** It is called every time before menu is going to displayed.
     * It adds the debug option only once the hidden tap sequence has reached state 4.*/
    public boolean onPrepareOptionsMenu(Menu menu) {
        if (showLogState == 4) {
            menu.add(0, DEBUGID, 0, de.evrizo.R.string.debug);
        } else
            menu.removeItem(DEBUGID);
        // The reset means the debug item shows only on the first menu opening after the sequence
        // completes; removeItem drops it again on later openings.
        showLogState = 0;
        return super.onPrepareOptionsMenu(menu);
    }

	/* Handles item selections */
    public boolean onOptionsItemSelected( final MenuItem item ) {
        boolean result = true;
        switch (item.getItemId()) {
            case DEBUGID:
                FlurryManager.logAction("debug-screen", "AboutActivity");
                startActivity(new Intent(this, DebugActivity.class));
                break;
            case R.id.menuTellAFriend:
                FlurryManager.logAction("tell-friend", "AboutActivity");
                tellAFriend( this );
                break;
            case R.id.menuSupport:
                FlurryManager.logAction("support", "AboutActivity");
                support(this);
                break;
            case R.id.menuDiscuss:
                FlurryManager.logAction("discuss", "AboutActivity");
                 discussing( this );
                break;
            case R.id.menuFullVersion:
                FlurryManager.logAction("ad-free-link", "AboutActivity");
                buyIMplusPro(this);
                break;
            case R.id.menuMoreApps:
                FlurryManager.logAction("shape-link", "AboutActivity");
                moreApps( this );
                break;
            default:
                // Ids not handled here fall through to the superclass, whose answer is returned.
                result = super.onOptionsItemSelected( item );
                break;
        }
        
        return result;
    }

    /***
     * Handler for the onClick events in AboutActivity
     */
    public void  clickHandler(final View target) {
        // The activity has no debug button, so null is passed and only the debug menu item can
        // reveal the debug screen.
        processClick(target,this,txtVersion,null);
    }

    /**
     * Shared click dispatcher for the activity and AboutDialog. Every click runs the tap-sequence
     * step at the end: a click that sets imlogo advances showLogState, and any other click resets
     * it to 0. Trace: a version tap shows the date (state 0), three logo taps give 1, 2, 3, and a
     * version tap gives 4 and reveals debugButton if given. A fourth logo tap at state 3 resets to
     * 0.
     */
    public static void processClick(final View target, FragmentActivity activity, TextView txtVersion,Button debugButton) {
        int target_id = target.getId();
        String source = "about-btn";
        boolean imlogo = false;
        switch (target_id){
            case R.id.twitter:
                FlurryManager.logAction("twitter-link", source);
                twitter(activity);
                break;
            case R.id.facebook:
                FlurryManager.logAction("facebook-link", source);
                facebookFan(activity);
                break;
            case R.id.bigimpluslogo:
                // A logo tap counts only while the date is showing, a date exists, and fewer than
                // three taps have been counted.
                if( isShownDate == false && date.equals("") == false && showLogState < 3){
                    imlogo = true;
                }
                break;
            case R.id.version_text:
                // switchDate runs on every version tap, so the final tap of the sequence also
                // flips the text back to the version string.
                switchDate(txtVersion,buffer);
                if( showLogState == 3 ){
                    imlogo = true;
                    if (debugButton!=null){
                        debugButton.setVisibility(View.VISIBLE);
                    }
                }
                break;
            case R.id.updateurl:
                FlurryManager.logAction("new-ver-avail", source);
                IMplusActivity.openMarketPageorPageForApp(activity);
                break;

            case R.id.ratebutton:
                FlurryManager.logAction("rate-app-market", source);
                IMplusActivity.openMarketPageForApp(activity);
                break;
            case R.id.likebutton:
                // The wall-post task starts only while isFbTaskFlag is false. Its progress view is
                // looked up in the given activity, and it stays null when there is no activity.
                if (!IMplusApp.isFbTaskFlag()) {
                    FlurryManager.logAction("like-app-fb", source);
                    View progress = null;
                    if (activity != null)
                        progress = activity.findViewById(R.id.progressBar1);
                    final IMplusApp.PostOnFacebookWallTask fbAdd = new IMplusApp.PostOnFacebookWallTask(progress);
                    fbAdd.execute("");
                }
                break;
            case R.id.website_link:
                FlurryManager.logAction("shape-link", source);
                websiteurl(activity);
                break;
            case R.id.tellAFriend:
                FlurryManager.logAction("tell-friend", source);
                tellAFriend(activity);
                break;
            case R.id.support:
                FlurryManager.logAction("support", source);
                support(activity);
                break;
            case R.id.discuss:
                FlurryManager.logAction("discuss", source);
                discussing(activity);
                break;
            case R.id.fullVersion:
                FlurryManager.logAction("ad-free-link", source);
                buyIMplusPro(activity);
                break;
            case R.id.about_debug_button:
                FlurryManager.logAction("debug-screen", source);
                activity.startActivity(new Intent(activity, DebugActivity.class));
                break;
            default:
                break;
        }
        // advance the hidden debug tap sequence, or reset it on any other click
        if (imlogo) {
            showLogState++;
        } else {
            showLogState = 0;
        }
    }

    public static void clearBuffer() {
        buffer.setLength(0);
    }

    /**
     * Shows the gateway address line only when the "CONNECT_VIA" setting is non-zero. Fills the
     * shared buffer only when it is empty, shows it in txtVersion, and restarts the tap sequence.
     */
    public static void startEntity(View view, Activity activity, TextView txtVersion) {
        int connect_via = SettingsManager.getIntProperty("CONNECT_VIA", 0);
        if (connect_via != 0) {
            // This stays null when there is no transport or poster, and the string concatenation
            // below then prints "null".
            String actualAddr = null;
            if (IMplusApp.getTransport() != null && IMplusApp.getTransport().getPoster() != null ) {
                actualAddr = IMplusApp.getTransport().getPoster().getBaseUrl();
            }
            final TextView gate_address = (TextView) view
                    .findViewById(R.id.gate_address);
            gate_address.setText("Using Gate: " + URLProvider.getConnectUrl()
                    + "\nactual IP:  " + actualAddr);
            view.findViewById(R.id.gate_address).setVisibility(View.VISIBLE);
        } else {
            view.findViewById(R.id.gate_address).setVisibility(View.GONE);
        }
        if (buffer.length() == 0) {
            buffer.append(activity.getString(de.evrizo.R.string.about_app_version));
            buffer.append(" ").append(Utils.getApplicationVersion());
        }
        txtVersion.setText( buffer );
        showLogState = 0;
    }

    /**
     * Changes the margins on the view's current LinearLayout params, so the view must sit in a
     * LinearLayout. Setting the params back makes the layout apply the change.
     */
    public static void setMarginsToView(View view, int left, int top, int right, int bottom) {
        LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) view.getLayoutParams();
        lp.setMargins( left, top, right, bottom );
        view.setLayoutParams( lp );
    }

    public static void buyIMplusPro(Activity activity) {

        IMplusActivity.openURL( "market://details?id=de.evrizo.implusfull", activity );
    }

    private static void moreApps( Activity activity ) {
        IMplusActivity.openURL("http://www.vendor.example/android/", activity);
    }

    private static void tellAFriend( FragmentActivity activity ) {
        FlurryManager.logAction("beep-invite_clicked", "AboutActivity");
        BeepInvitationActivity.show(activity);
    }

    private static void support(Activity activity) {
        FeedbackUtility.supportFeedback(activity);
    }

    private static void discussing( Activity activity ) {
        IMplusActivity.openURL( "http://www.vendor.example/en/support/forum/viewforum.php?f=7", activity);
    }

    private static void facebookFan( Activity activity ) {
        IMplusActivity.openURL("http://www.facebook.com/pages/vendorapp/100000000001", activity);
    }
    
    private static void twitter( Activity activity ) {
        IMplusActivity.openURL("http://twitter.com/vendorapp", activity);
    }

    private static void websiteurl( Activity activity ) {

        IMplusActivity.openURL( "http://www.vendor.example",activity );

    }

    /**
     * Loads the build date on first use. It shows the date only if the version string is showing
     * and a date exists; otherwise it shows the buffer and sets isShownDate to true. With no date,
     * every tap just reshows the version string.
     */
    private static void switchDate( TextView txtVersion, StringBuffer buffer ){
        if( date.equals("")){
            date = IMplusApp.appBuildDate();
        }
        if( isShownDate == true && date.equals("") == false){
            txtVersion.setText( date );
            isShownDate = false;
        }
        else{
            txtVersion.setText( buffer );
            isShownDate = true;
        }
    }

}
