/*
 * Lets the user choose one of three standard presence states and type a personal message, then
 * hands both to the main activity to be saved as a global status, with a flag when the user also
 * wants to use it. The static show method either opens a dialog fragment on tablet layouts or
 * starts this activity, which places the same fragment in its layout. The fragment reads an id, a
 * status byte and a message from the extras bundle and fills the spinner and text box. On a button
 * press it checks the message and sends a new bundle with the same keys back through MainActivity.
 * A status byte of -1 means no existing status was passed in, which changes which buttons are
 * wired and where the spinner's first selection comes from.
 */
package de.evrizo.im.newvisual;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import de.evrizo.im.base.IMplusApp;
import de.evrizo.im.util.Informer;
import de.evrizo.im.util.Logger;
import de.evrizo.im.util.ThemeUtils;
import de.evrizo.im.util.managers.FlurryManager;
import de.evrizo.im.util.managers.KeyboardManager;
import de.evrizo.im.util.managers.StatusManager;
import de.evrizo.im.util.managers.StoredStatus;
import de.evrizo.implusfull.R;

import java.util.ArrayList;

import org.apache.commons.lang.StringUtils;

public class EditGlobalStatusActivity extends BaseFragmentActivity {
    /**
     * Does nothing when activity is null; otherwise the same extras reach the fragment either
     * directly as a dialog or by way of the started activity's intent.
     */
    public static void show(FragmentActivity activity, Bundle extras) {
        if (activity != null) {
            FlurryManager.logAction("new-status", activity.getClass().getSimpleName());

            if (IMplusApp.isTabletUI()) {
                EditGlobalStatusFragment fragment = new EditGlobalStatusFragment(extras);
                fragment.setStyle(1, 0);

                // Any Throwable from showing the dialog is logged and swallowed, so the caller
                // never sees it and no dialog appears.
                try {
                    fragment.show(activity.getSupportFragmentManager(), "change_status_dialog");
                } catch (Throwable t) {
                    Logger.d("EditGlobalStatusActivity->show() activity: " + activity);
                    Logger.e("EditGlobalStatusActivity->show() error", t);
                }
            } else {
                Intent intent = new Intent(activity.getApplicationContext(), EditGlobalStatusActivity.class);
                intent.putExtras(extras);
                activity.startActivity(intent);
            }
        }
    }

    @Override
    public void onCreate(Bundle icicle) {
        super.onCreate(icicle);

        ThemeUtils.onActivityCreateSetTheme(this);

        setContentView(R.layout.change_status_activity);

        // An activity started without extras closes at once instead of showing the form.
        if (getIntent() != null && getIntent().getExtras() != null) {
            Bundle extras = getIntent().getExtras();
            EditGlobalStatusFragment fragment = new EditGlobalStatusFragment(extras);

            // The fragment replaces whatever occupies the changeStatusFragment container, so only
            // one form is hosted at a time.
            FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
            ft.replace(R.id.changeStatusFragment, fragment);
            ft.commit();
        } else {
            finish();
        }
    }

    /**
     * Extras arrive only through the constructor; with the no-argument constructor they stay null
     * and the form behaves as a new status seeded from the transport's current status.
     */
    public static class EditGlobalStatusFragment extends BaseDialogFragment {
        private Bundle extras = null;
        private ArrayAdapter<String> adapter;
        private Spinner statuses;
        private EditText psmBox = null;
        /**
         * Stays 0 when there are no extras, becomes -1 when extras lack "globalstatusid", and is
         * passed back unchanged on save.
         */
        private long id = 0;
        /**
         * Resolved once from app resources when the class loads; the order must match the codes,
         * since index plus one is the status code used by getStatusFromString and
         * getIndexByStatus.
         */
        private static final String[] stdStatuses = new String[]{
                IMplusApp.getInstance().getResources().getString(de.evrizo.R.string.st_online),
                IMplusApp.getInstance().getResources().getString(de.evrizo.R.string.st_away),
                IMplusApp.getInstance().getResources().getString(de.evrizo.R.string.st_dnd)};

        public EditGlobalStatusFragment() {
        }

        public EditGlobalStatusFragment(Bundle extras) {
            this.extras = extras;
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container,
                                 Bundle savedInstanceState) {
            View root = inflater.inflate(R.layout.changestatus, container, false);

            return root;
        }

        @Override
        public void onActivityCreated(Bundle savedInstanceState) {
            super.onActivityCreated(savedInstanceState);

            // -1 survives only when extras are null; Bundle.getByte returns 0 for a missing key,
            // so extras without "globalstatus" give 0, which selects index 0.
            byte st = -1;
            String psm = "";

            if (extras != null) {
                // The presence of an id marks an edit of a stored entry, so the panel label
                // switches to the edit text.
                if (extras.containsKey("globalstatusid")) {
                    this.id = extras.getLong("globalstatusid");
                    TextView panelLabel = (TextView) BaseFragmentActivity.findViewById(this, R.id.modify_psm_panel_label);
                    if (panelLabel != null) {
                        panelLabel.setText(getResources().getString(de.evrizo.R.string.edit));
                    }
                } else {
                    this.id = -1;
                }
                st = extras.getByte("globalstatus");
                psm = extras.getString("globalstatuspsm");
            }

            // With a status given, two buttons are wired: save only (false) and save and use
            // (true); without one, only the save-and-use button is wired, with the same action.
            if (st != -1) {
                final Button save_btn = (Button) BaseFragmentActivity.findViewById(this, R.id.save_status_btn);
                save_btn.setVisibility(View.VISIBLE);
                save_btn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        FlurryManager.logAction("save-custom-status", "EditGlobalStatus");
                        confirmSaveStatus(false);
                    }
                });

                final Button saveanduse_btn = (Button) BaseFragmentActivity.findViewById(this, R.id.saveanduse_status_btn);
                saveanduse_btn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        FlurryManager.logAction("save-use-custom-status", "EditGlobalStatus");
                        confirmSaveStatus(true);
                    }
                });

            } else {
                final Button set_status_btn = (Button) BaseFragmentActivity.findViewById(this, R.id.saveanduse_status_btn);
                set_status_btn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        FlurryManager.logAction("save-use-custom-status", "EditGlobalStatus");
                        confirmSaveStatus(true);
                    }
                });
            }
            psmBox = (EditText) BaseFragmentActivity.findViewById(this, R.id.psm);
            psmBox.setMaxLines(3);
            // Covers both a null message from a missing key and an empty one, replacing it with
            // the default text formatted with the platform name.
            if (StringUtils.isEmpty(psm)) {
                psm = getString(de.evrizo.R.string._default_psm, (IMplusApp.isPlaybookBuild) ? "PlayBook" : "Android");
            }

            psmBox.setText(psm);

            statuses = (Spinner) BaseFragmentActivity.findViewById(this, R.id.statuses);
            adapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_spinner_item, stdStatuses);
            adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            statuses.setAdapter(adapter);

            // For example st = 2 selects index 1, the away entry; with no status the selection
            // follows the transport's current global status.
            if (st != -1) {
                statuses.setSelection(getIndexByStatus(st));
            } else {
                statuses.setSelection(getIndexByStatus(IMplusApp.getTransport().getGlobalStatus()));
            }
        }

        @Override
        public void onResume() {
            super.onResume();

            // The keyboard is shown on resume and hidden on pause, so it follows the fragment's
            // visibility.
            KeyboardManager.showKeyboardForView(getActivity(), psmBox);

        }

        @Override
        public void onPause() {
            super.onPause();

            KeyboardManager.hideKeyboardForView(getActivity(), psmBox);
        }

        /**
         * Scans every stored status loaded from the database and returns true on the first exact,
         * case-sensitive text match; StringUtils.equals treats two nulls as equal.
         */
        private boolean checkTitle(String title) {
            boolean res = false;
            StatusManager sm = StatusManager.getInstance();
            ArrayList<StoredStatus> statuslist = sm.getStatusesFromDB();
            for (int i = 0; i < statuslist.size(); i++) {
                if (StringUtils.equals(statuslist.get(i).getText(), title)) {
                    res = true;
                    break;
                }
            }
            return res;
        }

        /**
         * Checks run in order duplicate, empty, longer than 130 characters, and each shows a toast
         * and returns before anything is saved; a 130-character message passes, 131 is rejected.
         */
        private void confirmSaveStatus(boolean setStatus) {
            int sel = statuses.getSelectedItemPosition();
            String sel_item = adapter.getItem(sel);
            byte st = getStatusFromString(sel_item);
            Toast shownToast = null;

            String psm = psmBox.getText().toString();
            if (checkTitle(psm)) {
                Informer.showNormalToast(getActivity(), shownToast, getString(de.evrizo.R.string._no_status_repeat), 0, 80, 0, 40);
                return;
            } else if (psm.length() <= 0) {
                Informer.showNormalToast(getActivity(), shownToast, getString(de.evrizo.R.string._status_msg_cantbe_empty), 0, 80, 0, 40);
                return;
            }

            if (psm.length() > 130) {
                Informer.showNormalToast(getActivity(), shownToast, getString(de.evrizo.R.string._no_longer_130), 0, 80, 0, 40);
                return;
            }

            // The keys mirror the incoming ones, and "globalstatus.set" is added only when
            // setStatus is true, so its absence means save without using.
            Bundle extras = new Bundle();
            extras.putLong("globalstatusid", id);
            extras.putByte("globalstatus", st);
            extras.putString("globalstatuspsm", psm);
            if (setStatus) {
                FlurryManager.logAction("select-psm", "EditGlobalStatus");
                extras.putBoolean("globalstatus.set", setStatus);
            }

            // With no MainActivity instance nothing is saved, yet the form still closes below.
            if (MainActivity.getInstance() != null) {
                MainActivity.getInstance().saveGlobalStatus(extras);
            }

            // On tablets the fragment dismisses itself only when shown as a dialog; on phones it
            // finishes its host activity.
            if (IMplusApp.isTabletUI()) {
                if (getShowsDialog()) {
                    dismiss();
                }
            } else {
                if (getActivity() != null) {
                    getActivity().finish();
                }
            }

            // After save-and-use, the custom statuses screen is closed as well, with the keyboard
            // hidden first.
            CustomStatusesActivity customStatusesActivity = CustomStatusesActivity.getInstance();
            if (setStatus && customStatusesActivity != null) {
                KeyboardManager.hideKeyboardForActivity(getActivity());
                customStatusesActivity.finish();
            }
        }

        // status codes: 1 = online, 2 = away, 3 = do not disturb
        private byte getStatusFromString(String s) {
            // Compares the spinner text by exact equality, returning -1 for any text not among the
            // three entries.
            if (s.equals(stdStatuses[0])) {
                return 1;
            } else if (s.equals(stdStatuses[1])) {
                return 2;
            } else if (s.equals(stdStatuses[2])) {
                return 3;
            } else {
                return -1;
            }
        }

        /**
         * Inverse of getStatusFromString; any other code, including -1 and 0, falls through to
         * index 0.
         */
        private int getIndexByStatus(byte st) {
            switch (st) {
                case 1:
                    return 0;
                case 2:
                    return 1;
                case 3:
                    return 2;
            }
            return 0;
        }
    }
}
