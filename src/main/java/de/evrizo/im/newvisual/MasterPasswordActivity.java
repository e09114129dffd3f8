/*
 * Shows a master password entry screen. The entered text is checked by MasterPasswordManager; on
 * success the background timestamp in SettingsManager is cleared and the screen closes. isNeeded
 * uses settings to decide whether the screen is required. show starts the screen unless an
 * instance is resumed or the caller is this activity; it checks a static flag that onResume sets
 * and onPause clears. onCreate lays out a stored hint and a clickable support link, and Back sends
 * the app to the background instead of closing the screen.
 */
package de.evrizo.im.newvisual;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import de.evrizo.im.base.ExitApplicationProcessor;
import de.evrizo.im.base.IMplusApp;
import de.evrizo.im.util.FeedbackUtility;
import de.evrizo.im.util.ThemeUtils;
import de.evrizo.im.util.managers.MasterPasswordManager;
import de.evrizo.im.util.managers.SettingsManager;
import de.evrizo.implusfull.R;

public class MasterPasswordActivity extends BaseFragmentActivity {
    
    /**
     * Static so that the static show method can read it. It is true only between onResume and
     * onPause of an instance.
     */
    private static boolean isMasterPasswordDialogShown;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        ThemeUtils.onActivityCreateSetTheme(this);

        if (IMplusApp.isTabletUI()) {
            setContentView(R.layout.masterpassword_activity_tablet);
        } else {
        	setContentView(R.layout.masterpassword_activity_phone);
        }
        
        // The layout's Toolbar serves as the action bar, which hosts the menu inflated in
        // onCreateOptionsMenu.
        final Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);    
        setSupportActionBar(toolbar);
        
        final InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);

        final EditText passwordEditText = (EditText) findViewById(R.id.mpwd_edittext);

        final Button enterButton = (Button) findViewById(R.id.mpwd_enter_button);

        enterButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // An accepted password clears the background timestamp, which makes isNeeded
                // return false while a password is set. A rejected one shows the wrong-password
                // title and empties the field for the next try.
                if (MasterPasswordManager.getInstance().setMasterPasswordIfValid(passwordEditText.getText().toString())) {
                    SettingsManager.masterPasswordBackgroundTimestamp = null;
                    imm.hideSoftInputFromWindow(passwordEditText.getWindowToken(), 0);
                    finish();
                } else {
                    findViewById(R.id.mpwd_wrong_password_title).setVisibility(View.VISIBLE);
                    passwordEditText.setText("");
                }
            }
        });
        
        passwordEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            
            // The keyboard's Done action reuses the button's handler. Other actions return false,
            // so default handling continues.
            public boolean onEditorAction(TextView view, int actionId, KeyEvent event) {
                boolean result = false;

                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    enterButton.performClick();
                    result = true;
                }

                return result;
            }
        });

        // The hint saved by the preference dialog is shown only when non-empty. The prefix label
        // gets a colon added to its layout text, so 'Hint' becomes 'Hint:'.
        final String hintTitle = SettingsManager.getStringProperty("master_password_hint", null);

        if (hintTitle != null && hintTitle.length() > 0) {

            final LinearLayout hintLayout = (LinearLayout) findViewById(R.id.mpwd_hint_layout);
            hintLayout.setVisibility(View.VISIBLE);
        
            final TextView hintPrefixEditText = (TextView) hintLayout.findViewById(R.id.mpwd_hint_prefix);
            hintPrefixEditText.setText(hintPrefixEditText.getText().toString() + ":");
        
            final TextView hintTitleEditText = (TextView) hintLayout.findViewById(R.id.mpwd_hint_title);
            hintTitleEditText.setText(hintTitle);
        }
            
        ClickableSpan clickable = new ClickableSpan() {
            public void onClick(View v) {
                FeedbackUtility.supportFeedback(MasterPasswordActivity.this);
            }
        };

        final TextView supportHint = (TextView) findViewById(R.id.mpwd_support_hint_title);
        // The text between the first two '#' marks becomes a link to support feedback. For
        // 'Contact #support# now', first is 8 and second is 16. Removing both marks gives 'Contact
        // support now', and the end moves back to 15, so the span covers indices 8 to 14, the word
        // support. With fewer than two marks the text is shown unchanged.
        String supportHintText = getResources().getString(de.evrizo.R.string.mp_dialog_forgot_password_title);
        // A value of -1 means no second mark was found. It stays -1 when there is no first mark
        // either, so that case also takes the plain-text branch.
        int secondSharpIndex =- 1;
        int firstSharpIndex = supportHintText.indexOf('#', 0);
        if (firstSharpIndex != -1) {
            secondSharpIndex = supportHintText.indexOf('#', firstSharpIndex + 1);
        }
        if (secondSharpIndex != -1) {
            supportHintText = 
                supportHintText.substring(0, firstSharpIndex) + supportHintText.substring(firstSharpIndex + 1, secondSharpIndex) + supportHintText.substring(secondSharpIndex + 1, supportHintText.length());
            // The end shifts left by one because the first '#' before it was removed. The start
            // needs no change.
            secondSharpIndex = secondSharpIndex - 1;
            final SpannableString supporthintSpannableString = new SpannableString(supportHintText);
            supporthintSpannableString.setSpan(clickable, firstSharpIndex, secondSharpIndex, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            // LinkMovementMethod lets the ClickableSpan receive taps inside the TextView.
            supportHint.setMovementMethod(LinkMovementMethod.getInstance());
            supportHint.setText(supporthintSpannableString);
        } else {
        	supportHint.setText(supportHintText);
        }               

    }
    
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);

        final MenuInflater mi = getMenuInflater();
        mi.inflate(R.menu.master_password, menu);

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        boolean result = false;

        switch (item.getItemId()) {

        // Makes the support hint view visible. Any other item returns false and is left to default
        // handling.
        case R.id.menuSupport:
            findViewById(R.id.mpwd_support_hint_title).setVisibility(View.VISIBLE);
            result = true;
            break;

        default:
            break;
        }

        return result;

    }

    /**
     * Returns without starting anything while an instance is resumed or when called from this
     * activity itself. SINGLE_TOP with CLEAR_TOP reuses an existing instance in the task and
     * removes the activities above it, rather than stacking a new copy.
     */
    public static void show(Context context) {
        if (isMasterPasswordDialogShown || (context instanceof MasterPasswordActivity)) {
            return;
        }
        
        final Intent mpwdActivityIntent = new Intent(context, MasterPasswordActivity.class);
        mpwdActivityIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        context.startActivity(mpwdActivityIntent);
    }
    
    public void onPause() {
        super.onPause();
        
        isMasterPasswordDialogShown = false;
    }
    
    public void onResume() {
        super.onResume();
        
        isMasterPasswordDialogShown = true;
    }

    /**
     * With use_master_password off, the screen is never needed. With it on, the screen is needed
     * whenever no password is set yet; otherwise it is needed only while
     * masterPasswordBackgroundTimestamp is non-null.
     */
    public static boolean isNeeded() {
        boolean needed = false;
        if (SettingsManager.getBooleanProperty("use_master_password", false)) {
            if (MasterPasswordManager.getInstance().isMasterPasswordSet()) {
                if (SettingsManager.masterPasswordBackgroundTimestamp != null) {
                    needed = true;
                }
            } else {
                needed = true;
            }
        }
        return needed;
    }

    /**
     * super is not called, so Back does not finish this screen. The exit processor's
     * processGoToBackground is called with the master_password tag instead.
     */
    public void onBackPressed() {
        ExitApplicationProcessor.getInstance().processGoToBackground(this, "master_password");
    }
    
    /**
     * Clearing the timestamp has the same effect on isNeeded as a correct password entry.
     */
    public static void resetTimer() {
        SettingsManager.masterPasswordBackgroundTimestamp = null;
    }
    
}
