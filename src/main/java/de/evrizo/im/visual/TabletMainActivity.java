/*
 * Builds a two-panel tablet screen with a contacts or chats list on the left and a chat on the
 * right. onCreate picks the left list from the saved state first and the activity bundle second,
 * and it highlights the matching bottom button. When no chat is current, it also puts an empty
 * ChatFragment in the right panel, and both replacements are committed in one transaction.
 * setTab("chat") later reuses or installs the right-panel ChatFragment, makes it reload when the
 * requested dialog differs, and updates the left list's open-chat marking. The menu callbacks add
 * the tablet menu to the parent's items and show the accounts item but not add-account.
 */
package de.evrizo.im.visual;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.widget.Toolbar;
import android.view.Menu;

import de.evrizo.im.base.IMplusApp;
import de.evrizo.im.newvisual.ChatFragment;
import de.evrizo.im.newvisual.ChatsFragment;
import de.evrizo.im.newvisual.ContactsFragment;
import de.evrizo.im.newvisual.FragmentTransactionHelper;
import de.evrizo.im.newvisual.MainActivity;
import de.evrizo.im.newvisual.WhatsNewActivity;
import de.evrizo.im.util.Logger;
import de.evrizo.im.util.ThemeUtils;
import de.evrizo.implusfull.R;

import org.apache.commons.lang.StringUtils;

public class TabletMainActivity extends MainActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.two_panel_layout);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setHomeButtonEnabled(true);

        // Both replace calls below go through this one helper, and nothing appears on screen until
        // commitFragmentTransaction runs at the end.
        FragmentTransactionHelper ft = getFragmentTrasactionHelper();

        Fragment mainFragment;
        // The saved state takes precedence over the activity bundle when choosing the left panel
        if (savedInstanceState != null && !StringUtils.isEmpty(savedInstanceState.getString("active_left_fragment"))
                && savedInstanceState.getString("active_left_fragment").equals("chats_list")) {
            mainFragment = new ChatsFragment();
            findViewById(R.id.buttonChats).setBackgroundResource(ThemeUtils.getTabletBottomButton(true));
            findViewById(R.id.buttonContacts).setBackgroundResource(ThemeUtils.getTabletBottomButton(false));
        } else if (getBundle() != null && !StringUtils.isEmpty(getBundle().getString("active_left_fragment")) && getBundle().getString("active_left_fragment").equals("chats_list")) {
            mainFragment = new ChatsFragment();
            findViewById(R.id.buttonChats).setBackgroundResource(ThemeUtils.getTabletBottomButton(true));
            findViewById(R.id.buttonContacts).setBackgroundResource(ThemeUtils.getTabletBottomButton(false));
        } else {
            mainFragment = new ContactsFragment();
            findViewById(R.id.buttonContacts).setBackgroundResource(ThemeUtils.getTabletBottomButton(true));
            findViewById(R.id.buttonChats).setBackgroundResource(ThemeUtils.getTabletBottomButton(false));
        }
        ft.replace(R.id.contacts_fragment, mainFragment);

        // When getCurrentChatFragment returns null, an empty ChatFragment fills the right panel;
        // otherwise this transaction leaves the right panel as it is.
        if (getCurrentChatFragment() == null) {
            ChatFragment chatFragment = new ChatFragment();
            ft.replace(R.id.chat_fragment, chatFragment);
        }
        ft.commitFragmentTransaction();
    }

    @Override
    public void setTab(String tabTag, Bundle bundle) {
        // The bundle is stored before the tag is checked, so it is kept for every tag, not only
        // "chat".
        setBundle(bundle);
        if (tabTag.equals("chat")) {
            if (IMplusApp.isTabletUI()) {
                Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.chat_fragment);
                ChatFragment chatFragment = null;
                // A right panel that is empty or holds another fragment type counts as having no
                // chat, and a new ChatFragment is installed.
                if (fragment instanceof ChatFragment) {
                    chatFragment = (ChatFragment) fragment;
                }
                if (chatFragment == null) {
                    chatFragment = new ChatFragment();
                    try {
                        FragmentTransactionHelper ft = getFragmentTrasactionHelper();
                        ft.replace(R.id.chat_fragment, chatFragment);
                        ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
                        // If the commit throws, the activity finishes and relaunches from its own
                        // intent with the launcher category, and it returns without setting
                        // tabInited. With a null intent, the method goes on with the new fragment.
                        ft.commitFragmentTransactionAllowingStateLoss();
                    } catch (Throwable t) {
                        Logger.e("Commit CHAT fragment fail", t);
                        final Intent intent = getIntent();
                        if (intent != null) {
                            finish();
                            intent.addCategory(Intent.CATEGORY_LAUNCHER);
                            startActivity(intent);
                            return;
                        }
                    }
                }
                // A ChatFragment that has just been committed may not be attached yet, and in that
                // case the dialog refresh and the left-panel marking are skipped.
                if (chatFragment.getActivity() != null) {
                    final String dlgId;

                    // A null bundle gives an empty ID, and a bundle without DIALOG_ID gives null;
                    // StringUtils.equals handles both without throwing.
                    if (bundle == null) {
                        dlgId = "";
                    } else {
                        dlgId = bundle.getString("DIALOG_ID");
                    }
                    Logger.d("Opening existing chat dlgID: " + dlgId);
                    // onResume is called directly to make the fragment reload when it has no
                    // dialog or its dialog key differs from the request. For example, showing "a"
                    // and asked for "b" resumes it. The one exception is a fragment with no dialog
                    // yet that was opened from search.
                    if (chatFragment.getDialogContent() == null || !StringUtils.equals(chatFragment.getDialogContent().getDialogKey(), dlgId)) {
                        boolean needsResume = true;
                        if (chatFragment.getDialogContent() == null && bundle != null && bundle.containsKey("isFromSearch") && bundle.getBoolean("isFromSearch")) {
                            needsResume = false;
                        }
                        if (needsResume) {
                            chatFragment.onResume();
                        }
                    }
                    // The left panel's marking follows whether a dialog is loaded after any reload
                    // above.
                    if (chatFragment.getDialogContent() != null) {
                        updateOpenChatGraphicsOnLeftFragment(true);
                    } else {
                        updateOpenChatGraphicsOnLeftFragment(false);
                    }
                }
            } else {
                if (IMplusApp.isTabletUI()) {
                    Activity activity = IMplusApp.getActiveActivity();
                    if (activity != null) {
                        if (!(activity instanceof MainActivity) && !(activity instanceof WhatsNewActivity)) {
                            activity.finish();
                            return;
                        }
                    }
                }
            }
            tabInited = true;
        }
    }

    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        // If the parent call or the inflation throws, false is returned and the menu is not shown.
        boolean result = false;
        try {
            super.onCreateOptionsMenu(menu);
            getMenuInflater().inflate(R.menu.main_tablet, menu);
            result = true;
        } catch (Exception e) {
            Logger.e("Error while creating options menu in mainActivity", e);
        }
        return result;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        safeSetMenuItemVisible(menu, R.id.menuAccounts, true);
        safeSetMenuItemVisible(menu, R.id.menuAddAccount, false);

        return super.onPrepareOptionsMenu(menu);
    }
}
