/*
 * Lets the user set a new master password, with a confirmation field and an optional hint, in an
 * alert dialog. The constructor gives the OK and Cancel buttons empty handlers. show then replaces
 * their view click listeners once the buttons exist, so a failed check keeps the dialog open. A
 * successful change is reported through getPasswordChanged and stores the hint under
 * master_password_hint, the key that MasterPasswordActivity reads. Field texts are copied into
 * instance fields on save and written back on restore, and dismiss empties every field.
 */
package de.evrizo.im.newvisual;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import de.evrizo.im.newvisual.components.SafeAlertDialog;
import de.evrizo.im.util.ThemeUtils;
import de.evrizo.im.util.managers.MasterPasswordManager;
import de.evrizo.im.util.managers.SettingsManager;
import de.evrizo.implusfull.R;

public class MasterPasswordPreferenceDialog extends SafeAlertDialog {
    
    /**
     * Reset to false on each show. It is true only when the last OK press changed the password,
     * and callers read it afterwards through getPasswordChanged.
     */
    private boolean isPasswordChanged;
    /**
     * Holds the password text from onSaveInstanceState until onRestoreInstanceState writes it back
     * into the field.
     */
    private String passwordText;
    private String confirmPasswordText;
    private String hintText;

    public MasterPasswordPreferenceDialog(Context context) {
        super(context);

        final LayoutInflater inflater = ThemeUtils.getInflater(context);

        View alertView = inflater.inflate(R.layout.masterpassword_preference_alert, null);

        setView(alertView);
        setTitle(de.evrizo.R.string.master_password);
        
        // Asks for the soft keyboard to be visible when the dialog window gets focus.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
        
        // These are placeholder handlers; the real click logic is set in show. getButton returns
        // the buttons only once the dialog is shown, and a view listener set there replaces the
        // default press handling that would close the dialog.
        setButton(DialogInterface.BUTTON_POSITIVE, context.getString(de.evrizo.R.string.ok),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                            	
                            }
                        });

        setButton(DialogInterface.BUTTON_NEGATIVE, context.getString(de.evrizo.R.string.cancel),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                            	
                            }
                        });
    }
    
    public void show() {
        super.show();

        isPasswordChanged = false;

        final EditText passwordEditText = (EditText) findViewById(R.id.mpwd_pref_master_password_edittext);
        final EditText confirmEditText = (EditText) findViewById(R.id.mpwd_pref_confirm_master_password_edittext);
        final EditText hintEditText = (EditText) findViewById(R.id.mpwd_pref_hint_edittext);

        // With the button's view listener replaced, a failed check leaves the dialog open. Only a
        // change attempt or Cancel calls dismiss.
        final Button enterButton = getButton(DialogInterface.BUTTON_POSITIVE);
        enterButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Passwords shorter than three characters are rejected: 'ab' shows the length
                // toast, while 'abc' goes on to the confirmation check.
                if (passwordEditText.getText().toString().length() < 3) {
                    
                    Toast toast = Toast.makeText(getContext(), de.evrizo.R.string.mp_pref_dialog_password_length_error, Toast.LENGTH_SHORT);
                    toast.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.TOP, 0, 0);
                    toast.show();
                } else {
                	final String password = passwordEditText.getText().toString();
                	
                	if (!confirmEditText.getText().toString().equals(password)) {
                		// An empty confirmation only moves focus there and keeps the password. A
                		// different one clears both fields and returns focus to the password. The
                		// mismatch toast appears either way.
                		if (confirmEditText.getText().toString().length() == 0) {
                			confirmEditText.requestFocus();	
                		} else {
                		    confirmEditText.setText("");
                		    passwordEditText.setText("");
                		    passwordEditText.requestFocus();
                		}
                		
                        Toast toast = Toast.makeText(getContext(), de.evrizo.R.string.mp_pref_dialog_passwords_do_not_match, Toast.LENGTH_SHORT);
                        toast.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.TOP, 0, 0);
                        toast.show();
                	} else {
                        // The hint is stored only when the manager reports success. It may be an
                        // empty string, which the entry screen treats as no hint. The dialog
                        // closes whether or not the change succeeded.
                        isPasswordChanged = MasterPasswordManager.getInstance().changeMasterPassword(password);

                		if (isPasswordChanged) {
                            SettingsManager.setStringProperty("master_password_hint", hintEditText.getText().toString());
                    	}
                		
                		passwordEditText.setText("");
                		confirmEditText.setText("");
                		hintEditText.setText("");
                        dismiss();
                	}
                }
            }
        });

        final Button cancelButton = getButton(DialogInterface.BUTTON_NEGATIVE);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Cancel always reports no change to getPasswordChanged.
                isPasswordChanged = false;
                dismiss();
            }
        });

        // Enter or D-pad centre in the hint field presses OK on key down. Key up and other keys
        // pass through.
        hintEditText.setOnKeyListener(new View.OnKeyListener() {
            public boolean onKey(View view, int keyCode, KeyEvent event) {
                if (event.getAction() == KeyEvent.ACTION_DOWN) {
                    switch (keyCode) {
                        case KeyEvent.KEYCODE_DPAD_CENTER:
                        case KeyEvent.KEYCODE_ENTER:
                            enterButton.performClick();
                            return true;
                    }
                }
        		
        		return false;
        	}
        });
    }
    
    /**
     * The values go into instance fields, not the returned Bundle, so restore reads them from this
     * same dialog object.
     */
    public Bundle onSaveInstanceState() {
        final EditText passwordEditText = (EditText) findViewById(R.id.mpwd_pref_master_password_edittext);
        this.passwordText = passwordEditText.getText().toString();

        final EditText confirmEditText = (EditText) findViewById(R.id.mpwd_pref_confirm_master_password_edittext);
        this.confirmPasswordText = confirmEditText.getText().toString();
        
        final EditText hintEditText = (EditText) findViewById(R.id.mpwd_pref_hint_edittext);
        this.hintText = hintEditText.getText().toString();
        
        return super.onSaveInstanceState();
    }
    
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        EditText passwordEditText = (EditText) findViewById(R.id.mpwd_pref_master_password_edittext);
        passwordEditText.setText(this.passwordText);

        EditText confirmEditText = (EditText) findViewById(R.id.mpwd_pref_confirm_master_password_edittext);
        confirmEditText.setText(this.confirmPasswordText);

        EditText hintEditText = (EditText) findViewById(R.id.mpwd_pref_hint_edittext);
        hintEditText.setText(this.hintText);

        // The fields are filled before super's restore is called.
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Every close path empties the three fields first, so a typed password is not left in the
     * views when the dialog is reopened.
     */
    public void dismiss() {
        EditText passwordEditText = (EditText) findViewById(R.id.mpwd_pref_master_password_edittext);
        EditText confirmEditText = (EditText) findViewById(R.id.mpwd_pref_confirm_master_password_edittext);
        EditText hintEditText = (EditText) findViewById(R.id.mpwd_pref_hint_edittext);

        passwordEditText.setText("");
        confirmEditText.setText("");
        hintEditText.setText("");

        super.dismiss();
    }
    
    public boolean getPasswordChanged() {
        return isPasswordChanged;
    }
    
}
