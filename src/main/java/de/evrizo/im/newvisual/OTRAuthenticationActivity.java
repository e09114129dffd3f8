/*
 * Lets the user verify an OTR contact by one of three methods: question and answer, shared secret,
 * or fingerprint comparison. `show` picks how to present it. On the tablet UI the fragment is
 * shown as a dialog. Otherwise the activity is started with the dialog key, looks up the
 * `DialogContent` through `DialogManager` and hosts the same fragment. In the fragment, the
 * spinner sets `type`, and the enter button reads it to choose which `OTRManager` call to make
 * before `close` dismisses whichever host is in use.
 */
package de.evrizo.im.newvisual;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import de.evrizo.im.base.IMplusApp;
import de.evrizo.im.newvisual.model.DialogContent;
import de.evrizo.im.util.ThemeUtils;
import de.evrizo.im.util.managers.DialogManager;
import de.evrizo.im.util.managers.KeyboardManager;
import de.evrizo.im.util.managers.OTRManager;
import de.evrizo.implusfull.R;

public class OTRAuthenticationActivity extends BaseFragmentActivity {

    /**
     * Only the dialog key is passed on the phone path, so the activity must find the same
     * `DialogContent` in `DialogManager` when it is created; the tablet path hands the object over
     * directly.
     */
    public static void show(FragmentActivity aContext, DialogContent dialogContent) {
        if (IMplusApp.isTabletUI()) {
            OTRAuthenticationFragment newFragment = new OTRAuthenticationFragment(dialogContent);
            newFragment.setStyle(DialogFragment.STYLE_NO_TITLE, 0);
            newFragment.show(aContext.getSupportFragmentManager(), "OTRAuthenticationFragment");
        } else {
            Intent i = new Intent(aContext, OTRAuthenticationActivity.class);
            i.putExtra("DIALOG_ID", dialogContent.getDialogKey());
            aContext.startActivity(i);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A missing intent, missing extras or a key unknown to `DialogManager` all leave `dialog`
        // null, and the activity then finishes before any theme or layout is set.
        Bundle extras = getIntent() != null ? getIntent().getExtras() : null;
        DialogContent dialog = null;

        if (extras != null) {
            String dialogId = extras.getString("DIALOG_ID");
            dialog = DialogManager.getDialogByKey(dialogId);
        }

        if (dialog == null) {
            finish();
            return;
        }

        // The theme is applied before `setContentView` so the layout is inflated with it.
        ThemeUtils.onActivityCreateSetTheme(this);
        setContentView(R.layout.ver6_otr_authentication_activity);

        // Each `onCreate` commits a fresh fragment built from the looked-up dialog, replacing
        // whatever already occupies the container.
        OTRAuthenticationFragment newFragment = new OTRAuthenticationFragment(dialog);
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        ft.replace(R.id.otrAuthenticationFragment, newFragment);
        ft.commit();
    }

    public static class OTRAuthenticationFragment extends BaseDialogFragment {
        /**
         * Set by the constructor; null when the framework recreates the fragment through the
         * no-argument constructor, in which case `onActivityCreated` restores it from the saved
         * key.
         */
        DialogContent dialogContent;
        /**
         * Spinner position of the chosen method, read by the enter button; starts at 0, which is
         * `QUESTION_AND_ANSWER`.
         */
        int type;

        /**
         * These values are compared directly with spinner positions, so they must follow the entry
         * order of `R.array.otr_authentication_options`.
         */
        private final int QUESTION_AND_ANSWER = 0;
        private final int SHARED_SECRET = 1;
        private final int FINGERPRINT = 2;

        /**
         * Used when the framework recreates the fragment; `dialogContent` stays null until
         * restored.
         */
        public OTRAuthenticationFragment() { }

        public OTRAuthenticationFragment(DialogContent aDialogContent) {
            dialogContent = aDialogContent;
        }

        /**
         * Inside `OTRAuthenticationActivity` the whole activity is finished; as a dialog on a
         * tablet, the fragment is removed from its host's fragment manager instead.
         */
        private void close() {
            Activity activity = getActivity();
            if(activity instanceof OTRAuthenticationActivity) {
                activity.finish();
            } else {
                getActivity().getSupportFragmentManager().beginTransaction().remove(this).commit();
            }
        }

        @Override
        public void onSaveInstanceState(Bundle outState) {
            super.onSaveInstanceState(outState);
            // The key is stored under the same "DIALOG_ID" name the activity uses, and only when
            // there is content to restore.
            if(dialogContent != null) {
                outState.putString("DIALOG_ID", dialogContent.getDialogKey());
            }
        }

        @Override
        public View onCreateView(final LayoutInflater inflater, ViewGroup container, final Bundle savedInstanceState) {
            View rootView = inflater.inflate(R.layout.otr_authentication_fragment, container, false);
            return rootView;
        }

        @Override
        public void onActivityCreated(Bundle savedInstanceState) {
            super.onActivityCreated(savedInstanceState);

            // If the dialog cannot be recovered from saved state, the fragment closes instead of
            // showing controls it cannot act on.
            if(dialogContent == null) {
                dialogContent = DialogManager.getDialogByKey(savedInstanceState.getString("DIALOG_ID"));
                if(dialogContent == null) {
                    close();
                    return;
                }
            }

            // Exactly one of these three panels is made visible by the spinner listener below.
            final LinearLayout qaLayout = (LinearLayout)findViewById(this, R.id.otr_qa_layout);
            final LinearLayout ssLayout = (LinearLayout)findViewById(this, R.id.otr_shared_secret_layout);
            final LinearLayout fpLayout = (LinearLayout)findViewById(this, R.id.otr_fingerprint_layout);

            final EditText sharedSecretEditText = (EditText)findViewById(this, R.id.otr_shared_secret_edittext);
            final EditText questionEditText = (EditText)findViewById(this, R.id.otr_smp_question_edittext);
            final EditText answerEditText = (EditText)findViewById(this, R.id.otr_smp_answer_edittext);

            Spinner typeSpinner = (Spinner)findViewById(this, R.id.otr_auth_type);
            ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(getActivity(), R.array.otr_authentication_options, android.R.layout.simple_spinner_item);
            adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            typeSpinner.setAdapter(adapter);

            typeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> adapterView, View view, int pos, long id) {
                    // Fields are cleared only when the selection actually changes. For example, on
                    // the first callback at position 0, `type` is still 0, so nothing is cleared
                    // and any restored text survives.
                    int t = type;
                    if(t != pos){
                        sharedSecretEditText.setText("");
                        questionEditText.setText("");
                        answerEditText.setText("");
                    }
                    switch(pos) {
                        case QUESTION_AND_ANSWER:
                            qaLayout.setVisibility(View.VISIBLE);
                            ssLayout.setVisibility(View.GONE);
                            fpLayout.setVisibility(View.GONE);
                            questionEditText.requestFocus();
                            break;
                        case SHARED_SECRET:
                            qaLayout.setVisibility(View.GONE);
                            ssLayout.setVisibility(View.VISIBLE);
                            fpLayout.setVisibility(View.GONE);
                            sharedSecretEditText.requestFocus();
                            break;
                        case FINGERPRINT:
                            // The fingerprint panel needs no typing, so the soft keyboard is
                            // hidden instead of focusing a field.
                            KeyboardManager.hideKeyboardForActivity(getActivity());
                            qaLayout.setVisibility(View.GONE);
                            ssLayout.setVisibility(View.GONE);
                            fpLayout.setVisibility(View.VISIBLE);
                            break;
                    }
                    // Updated after the switch, so the comparison above always sees the previous
                    // method.
                    type = pos;
                }

                @Override
                public void onNothingSelected(AdapterView<?> adapterView) {

                }
            });

            // A final copy that the anonymous listeners capture.
            final DialogContent fDialogContent = dialogContent;

            final Button enterButton = (Button)findViewById(this, R.id.otr_auth_enter_button);
            enterButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Each branch validates its input, shows a toast and returns while the dialog
                    // stays open if a field is empty, and only calls `close` after handing the
                    // request to `OTRManager`.
                    switch(type) {
                        case QUESTION_AND_ANSWER:
                            String question = questionEditText.getText().toString();
                            if (question == null || question.length() == 0) {
                                Toast.makeText(getActivity(), de.evrizo.R.string.otr_smp_enter_question_error_message, Toast.LENGTH_LONG).show();
                                return;
                            }

                            String answer = answerEditText.getText().toString();
                            if (answer == null || answer.length() == 0) {
                                Toast.makeText(getActivity(), de.evrizo.R.string.otr_smp_enter_secret_answer_error_message, Toast.LENGTH_LONG).show();
                                return;
                            }

                            OTRManager.getInstance().initiateQASMP(fDialogContent, question, answer);
                            close();
                            break;
                        case SHARED_SECRET:
                            String sharedSecret = sharedSecretEditText.getText().toString();
                            if (sharedSecret == null || sharedSecret.length() <= 0) {
                                Toast.makeText(getActivity(), de.evrizo.R.string.otr_smp_enter_shared_secret_error_message, Toast.LENGTH_LONG).show();
                                return;
                            }

                            OTRManager.getInstance().initiateSharedSecretSMP(fDialogContent, sharedSecret);
                            close();
                            break;
                        case FINGERPRINT:
                            OTRManager.getInstance().authenticateFingerprint(fDialogContent);
                            close();
                            break;
                    }
                }
            });

            // Enter or D-pad centre on key down submits the form; returning true consumes the
            // event, and key-up and other keys fall through so normal typing still works.
            sharedSecretEditText.setOnKeyListener(new View.OnKeyListener() {
                @Override
                public boolean onKey(View view, int keyCode, KeyEvent keyEvent) {
                    if(keyEvent.getAction() == KeyEvent.ACTION_DOWN) {
                        switch(keyCode) {
                            case KeyEvent.KEYCODE_ENTER:
                            case KeyEvent.KEYCODE_DPAD_CENTER:
                                enterButton.performClick();
                                return true;
                        }
                    }
                    return false;
                }
            });

            // Same submit shortcut for the answer field; the question field has no such listener,
            // so Enter there does not submit.
            answerEditText.setOnKeyListener(new View.OnKeyListener() {
                @Override
                public boolean onKey(View view, int keyCode, KeyEvent keyEvent) {
                    if(keyEvent.getAction() == KeyEvent.ACTION_DOWN) {
                        switch(keyCode) {
                            case KeyEvent.KEYCODE_ENTER:
                            case KeyEvent.KEYCODE_DPAD_CENTER:
                                enterButton.performClick();
                                return true;
                        }
                    }
                    return false;
                }
            });

            // Both fingerprints are read once when the view is set up and are not refreshed
            // afterwards.
            String userFingerprint = OTRManager.getInstance().userFingerprint(dialogContent);
            String contactFingerprint = OTRManager.getInstance().contactFingerprint(dialogContent);

            TextView userFingerprintTextView = (TextView)findViewById(this, R.id.otr_your_fingerprint_textview);
            userFingerprintTextView.setText(userFingerprint);

            TextView contactFingerprintTextView = (TextView)findViewById(this, R.id.otr_contact_fingerprint_textview);
            contactFingerprintTextView.setText(contactFingerprint);

            // Cancel closes without any `OTRManager` call.
            Button cancelButton = (Button)findViewById(this, R.id.otr_auth_cancel_button);
            cancelButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    close();
                }
            });
        }
    }
}
