/*
 * Offers ways to invite friends to Beep: by SMS, by e-mail, or through Android's share chooser.
 * show opens the options as a dialog fragment on tablets and starts this activity on phones, where
 * onCreate places the same fragment into the layout. The fragment builds its rows in
 * createOptionsList and handles taps by position, so the click listener must skip the SMS row
 * exactly when the list does. Both decisions depend on hasSMSOption.
 */
package de.evrizo.im.newvisual;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import de.evrizo.im.base.IMplusApp;
import de.evrizo.im.util.ThemeUtils;
import de.evrizo.im.util.managers.FlurryManager;
import de.evrizo.im.util.managers.InvitationManager;
import de.evrizo.implusfull.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * This activity used for showing options of Beep invitation
 */
public class BeepInvitationActivity extends BaseFragmentActivity {

    private BeepInvitationFragment fragment;

    /**
     * Shows BeepInvitationActivity. When tablet ui is used, dialog will be emulated
     * @param activity parent activity
     */
    public static void show(final FragmentActivity activity) {
        if (IMplusApp.isTabletUI()) {
            // tablet ui should be used
            final BeepInvitationFragment fragment = new BeepInvitationFragment();
            // The dialog has no title bar, and theme 0 keeps the default theme.
            fragment.setStyle(DialogFragment.STYLE_NO_TITLE, 0);
            fragment.show(
                    activity.getSupportFragmentManager(), "beep_invitation_fragment");
        } else {
            // use activity in another case
            final Intent intent = new Intent(activity, BeepInvitationActivity.class);
            activity.startActivity(intent);
        }
    }

    @Override
    public void onCreate(final Bundle icicle) {
        super.onCreate(icicle);
        ThemeUtils.onActivityCreateSetTheme(this);
        setContentView(R.layout.ver6_beep_invitation_activity);

        // set toolbar
        final Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setTitle(de.evrizo.R.string.beep_invite_friends_to_implus);
        setSupportActionBar(toolbar);

        // Each onCreate creates a new fragment, and replace swaps out any fragment already in the
        // container.
        fragment = new BeepInvitationFragment();
        final FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        ft.replace(R.id.beepInvitationFragment, fragment);
        ft.commit();
    }

    /**
     * Fragment which displays options to share beep invitation
     */
    public static class BeepInvitationFragment extends BaseInviteDialogFragment {

        /**
         * True when the device reports telephony. It is set in initControls before
         * createOptionsList runs, and it decides whether the SMS row exists.
         */
        private boolean hasSMSOption;

        @Override
        public View onCreateView(final LayoutInflater inflater, final ViewGroup container,
                                 final Bundle savedInstanceState) {
            return inflater.inflate(R.layout.ver6_beep_invite, container, false);
        }

        @Override
        public void onActivityCreated(final Bundle savedInstanceState) {
            super.onActivityCreated(savedInstanceState);
            // Controls are set up here, once both the host activity and the inflated view are
            // available.
            initControls();
        }

        /**
         * Initializes controls of fragment
         */
        private void initControls() {
            hasSMSOption = getActivity().getPackageManager()
                    .hasSystemFeature(PackageManager.FEATURE_TELEPHONY);
            final ListView listView = (ListView) BaseFragmentActivity.findViewById(this, R.id.lstOptions);

            // Each row map's "image" fills R.id.image and its "name" fills R.id.name.
            final SimpleAdapter optionsAdapter = new SimpleAdapter(getActivity(), createOptionsList(),
                    R.layout.ver6_beep_invite_option,
                    new String[]{"image", "name", "menuImage"},
                    new int[]{R.id.image, R.id.name});
            listView.setAdapter(optionsAdapter);
            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(final AdapterView<?> parent,
                                        final View view, final int position, final long id) {
                    // Positions follow createOptionsList. With telephony, 0 is SMS, 1 is e-mail
                    // and 2 is share. Without it the SMS row is missing, so 0 is e-mail and 1 is
                    // share. Each choice is logged through FlurryManager before its screen or
                    // chooser opens.
                    if (hasSMSOption) {
                        if (position == 0) {
                            FlurryManager.logAction("beep-invite-sms-selected", "beep-invitation-activity");
                            BeepSMSInvitationActivity.show(getActivity());
                        } else if (position == 1) {
                            FlurryManager.logAction("beep-invite-email-selected", "beep-invitation-activity");
                            BeepEmailInvitationActivity.show(getActivity());
                        } else if (position == 2) {
                            FlurryManager.logAction("beep-invite-share-selected", "beep-invitation-activity");
                            InvitationManager.nativeAndroidInvite(getActivity());
                        }
                    } else {
                        if (position == 0) {
                            FlurryManager.logAction("beep-invite-email-selected", "beep-invitation-activity");
                            BeepEmailInvitationActivity.show(getActivity());
                        } else if (position == 1) {
                            FlurryManager.logAction("beep-invite-share-selected", "beep-invitation-activity");
                            InvitationManager.nativeAndroidInvite(getActivity());
                        }
                    }
                }
            });
        }

        /**
         * Creates list of options
         */
        private List<Map<String, ?>> createOptionsList() {
            // The order of the adds fixes the positions the click listener expects. The SMS entry
            // is always built but added only when telephony is present; a device without telephony
            // gets two rows.
            final List<Map<String, ?>> options = new ArrayList<>();
            final Map<String, Object> smsOption = new HashMap<>();
            smsOption.put("image", R.drawable.sms);
            smsOption.put("name", getString(de.evrizo.R.string.beep_invite_by_sms));
            if (hasSMSOption) {
                options.add(smsOption);
            }

            final Map<String, Object> emailOption = new HashMap<>();
            emailOption.put("image", R.drawable.email);
            emailOption.put("name", getString(de.evrizo.R.string.beep_invite_by_mail));
            options.add(emailOption);

            final Map<String, Object> shareOption = new HashMap<>();
            shareOption.put("image", R.drawable.share);
            shareOption.put("name", getString(de.evrizo.R.string.beep_invite_share));
            options.add(shareOption);

            return options;
        }
    }
}
