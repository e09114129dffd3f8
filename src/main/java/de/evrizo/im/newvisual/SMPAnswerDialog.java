/*
 * Shows a dialog asking the user to answer an SMP request, worded by request type, and hands the
 * typed answer or a cancellation to OTRManager. The constructor inflates the layout and sets the
 * message. show() then replaces the default button handlers: OK checks the answer before
 * dismissing, Enter or D-pad center triggers OK, and OK stays disabled while the field is empty.
 * The field's text is copied into a member on save, written back on restore, and cleared on every
 * dismiss.
 */
package de.evrizo.im.newvisual;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import de.evrizo.im.base.IMplusApp;
import de.evrizo.im.model.ContactListElement;
import de.evrizo.im.newvisual.components.SafeAlertDialog;
import de.evrizo.im.newvisual.model.DialogContent;
import de.evrizo.im.util.ThemeUtils;
import de.evrizo.im.util.managers.OTRManager;
import de.evrizo.implusfull.R;

import java.util.Vector;

/**
 * SMP secret answer alert
 *
 */
public class SMPAnswerDialog extends SafeAlertDialog {
	private DialogContent dialogContent; 
	private String answer;
	
	/**
	 * The type and question are passed straight to setType. The contact named in the message comes
	 * from the first user of aDialogContent.
	 */
	public SMPAnswerDialog(final Context context, DialogContent aDialogContent, int type, String question) {
		super(context);
		
		dialogContent = aDialogContent;
		View alertView = ThemeUtils.getInflater(context).inflate(R.layout.smp_answer_alert, null);
		setView(alertView);
		
		setType(type, question);
        
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
        
		// These empty listeners only make the dialog create its two buttons. The real handlers are
		// attached in show(), once the buttons exist.
		setButton(DialogInterface.BUTTON_POSITIVE, context.getString(de.evrizo.R.string.ok), new DialogInterface.OnClickListener() {
            public void onClick(final DialogInterface dialogInterface, final int which) {
            }
        });
		setButton(DialogInterface.BUTTON_NEGATIVE, context.getString(de.evrizo.R.string.cancel), new DialogInterface.OnClickListener() {
            public void onClick(final DialogInterface dialogInterface, final int which) {
            }
        });
	}
	
	/**
	 * Only the first user in the dialog content names the contact. Type 0 formats the
	 * shared-secret message with that name, and type 1 the question message with the name and
	 * question. Any other type, or an empty user list, leaves the message unset.
	 */
	public void setType(int type, String question) {
		Vector<String> users = dialogContent.getUsers();
		if (users.size() > 0) {
			ContactListElement cle = IMplusApp.getContactList().getElement(users.get(0));
			
			String accountName = cle.getName();
			
			if (type == 0) {
				setMessage(String.format(getContext().getString(de.evrizo.R.string.otr_smp_request_shared_secret_message), accountName));
			} else if (type == 1) {
				setMessage(String.format(getContext().getString(de.evrizo.R.string.otr_smp_request_question_message), accountName, question));
			} 
		}
	}
	
    @Override
    public void show() {
    	// super.show() must run first, because the buttons and the answer field are looked up from
    	// the created dialog.
    	super.show();
    	
    	final EditText answerEditText = (EditText)findViewById(R.id.otr_smp_answer_edittext);
    	
    	final Button enterButton = getButton(DialogInterface.BUTTON_POSITIVE);
    	// Setting a View listener on the button replaces the dialog's own click handling, which
    	// would dismiss it. This lets an empty answer keep the dialog open.
    	enterButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				String answer = answerEditText.getText().toString();
				// An empty answer shows a short toast at the top of the screen and returns without
				// dismissing, so SMP is not answered.
				if (answer == null || answer.length() <= 0) {
					Toast toast = Toast.makeText(SMPAnswerDialog.this.getContext(), de.evrizo.R.string.otr_smp_enter_secret_answer_error_message, Toast.LENGTH_SHORT);
					toast.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL, 0, 0);
					toast.show();
					return;
				}
				OTRManager.getInstance().respondSMP(dialogContent, answer);
				dismiss();
			}
		});
    	// OK starts disabled; the text watcher below enables it once the field has at least one
    	// character.
    	enterButton.setEnabled(false);
    	
    	final Button cancelButton = getButton(DialogInterface.BUTTON_NEGATIVE);
    	// Cancel aborts the SMP exchange for this dialog content before closing.
    	cancelButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				OTRManager.getInstance().abortSMP(dialogContent);
				dismiss();
			}
		});
    	
    	answerEditText.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// Re-evaluated on every edit, so deleting the last character disables OK again.
				if (answerEditText.getText().length() == 0) {
					enterButton.setEnabled(false);
				} else {
					enterButton.setEnabled(true);
				}
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}
			
			@Override
			public void afterTextChanged(final Editable s) {
			}
		});
    	
    	answerEditText.setOnKeyListener(new View.OnKeyListener() {
    		@Override
			public boolean onKey(View view, int keyCode, KeyEvent keyEvent) {
    			// Only key-down events are handled, so one press submits once. Other keys return
    			// false and reach the field normally.
    			if(keyEvent.getAction() == KeyEvent.ACTION_DOWN) {
    				switch(keyCode) {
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
    
    @Override
    public Bundle onSaveInstanceState() {
    	// The text is kept in this object's field, not in the Bundle, so it is restored only when
    	// the same dialog instance is restored.
    	answer = ((EditText)findViewById(R.id.otr_smp_answer_edittext)).getText().toString();
    	return super.onSaveInstanceState();
    }
    
    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
    	EditText answerEditText = (EditText)findViewById(R.id.otr_smp_answer_edittext);
    	answerEditText.setText(answer);
    	super.onRestoreInstanceState(savedInstanceState);
    }
    
    /**
     * Clearing the field before dismissing means a reused dialog opens with an empty answer.
     */
    @Override
    public void dismiss() {
    	((EditText)findViewById(R.id.otr_smp_answer_edittext)).setText("");
        super.dismiss();
    }
}
