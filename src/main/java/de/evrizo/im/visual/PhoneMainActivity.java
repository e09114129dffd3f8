package de.evrizo.im.visual;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTabHost;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.View;
import android.widget.TabHost;

import de.evrizo.im.newvisual.AccountsFragment;
import de.evrizo.im.newvisual.ChatFragmentActivity;
import de.evrizo.im.newvisual.ChatsFragment;
import de.evrizo.im.newvisual.ContactsFragment;
import de.evrizo.im.newvisual.MainActivity;
import de.evrizo.im.util.Logger;
import de.evrizo.implusfull.R;

/**
 * Phone form of MainActivity: the contacts, chats list and accounts tabs; a chat opens in
 * ChatFragmentActivity above them.
 */
public class PhoneMainActivity extends MainActivity {

    private FragmentTabHost tabHost;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.ver4_main_activity);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        tabHost = (FragmentTabHost) findViewById(android.R.id.tabhost);
        tabHost.setup(this, getSupportFragmentManager(), R.id.realtabcontent);
        addTab("contacts", getString(de.evrizo.R.string.tab_contacts), ContactsFragment.class);
        chatsTab = addTab("chats_list", getString(de.evrizo.R.string.tab_chats), ChatsFragment.class);
        addTab("accounts", getString(de.evrizo.R.string.tab_accounts), AccountsFragment.class);
        tabHost.setOnTabChangedListener(new TabHost.OnTabChangeListener() {
            @Override
            public void onTabChanged(String tabId) {
                activeTab = tabId;
            }
        });
        // setTab calls made while the tabs did not exist yet (from super.onCreate) are applied now.
        if (activeTab != null) {
            tabHost.setCurrentTabByTag(activeTab);
        }
        tabInited = true;
        updateCounterView();
    }

    private View addTab(String tag, String title, Class<? extends Fragment> fragment) {
        View indicator = createTabView(title, tabHost.getTabWidget());
        tabHost.addTab(tabHost.newTabSpec(tag).setIndicator(indicator), fragment, null);
        return indicator;
    }

    /**
     * "chat" opens the dialog named by "DIALOG_ID" of bundle in ChatFragmentActivity; the other
     * tags select their tab.
     */
    @Override
    public void setTab(String tabTag, Bundle bundle) {
        setBundle(bundle);
        if ("chat".equals(tabTag)) {
            Intent intent = new Intent(this, ChatFragmentActivity.class);
            if (bundle != null) {
                intent.putExtras(bundle);
            }
            startActivity(intent);
        } else {
            activeTab = tabTag;
            if (tabHost != null) {
                tabHost.setCurrentTabByTag(tabTag);
            }
        }
    }

    /**
     * The tab shown is restored by MainActivity.onCreate.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (tabHost != null) {
            outState.putString("SaveInstanceTab", tabHost.getCurrentTabTag());
        }
    }

    @Override
    protected void setActiveChatsList() {
        setTab("chats_list", null);
    }

    @Override
    protected boolean isContactsTabActive() {
        return tabHost != null && "contacts".equals(tabHost.getCurrentTabTag());
    }

    @Override
    public void invalidateChats() {
        Fragment f = getSupportFragmentManager().findFragmentByTag("chats_list");
        if (f instanceof ChatsFragment) {
            ((ChatsFragment) f).refresh();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        boolean result = false;
        try {
            super.onCreateOptionsMenu(menu);
            getMenuInflater().inflate(R.menu.main, menu);
            result = true;
        } catch (Exception e) {
            Logger.e("Error while creating options menu in mainActivity", e);
        }
        return result;
    }
}
