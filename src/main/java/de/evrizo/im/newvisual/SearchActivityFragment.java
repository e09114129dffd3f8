/*
 * Lists contacts matching a search query and opens a chat with the one the user taps.
 * makeSearchAndShowResult reads the query from the search intent, lowercases it and starts a
 * background thread. That thread asks SuggestionProvider for matches and builds one ContactRow per
 * contact, or one per group for contacts in several groups. It posts each add to
 * IMplusApp.mHandler after first posting a clear. The adapter is static, so it is created once and
 * shared, rows included, by every instance of this fragment.
 */
package de.evrizo.im.newvisual;

import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import de.evrizo.common.SuggestionProvider;
import de.evrizo.im.base.ExitApplicationProcessor;
import de.evrizo.im.base.IMplusApp;
import de.evrizo.im.model.ContactListElement;
import de.evrizo.im.newvisual.model.ContactRow;
import de.evrizo.im.newvisual.model.SearchListBaseAdapter;
import de.evrizo.im.util.UIUtils;
import de.evrizo.im.util.managers.ContactListManager;
import de.evrizo.im.util.managers.FlurryManager;
import de.evrizo.im.util.managers.ResourceManager;
import de.evrizo.im.util.managers.SettingsManager;
import de.evrizo.implusfull.R;

import java.util.Vector;

@SuppressWarnings("rawtypes")
public class SearchActivityFragment extends BaseListFragment implements AdapterView.OnItemClickListener {

	/**
	 * Static, so it outlives each fragment and keeps its last results until the next search clears
	 * it.
	 */
	private static SearchListBaseAdapter adapter = null;
	private String mSearchString;

    @Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.ver4_search_fragment, container, false);
		return view;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Created only on the first activity creation; later instances reuse the same adapter and
        // its rows.
        if (adapter == null) {
            adapter = new SearchListBaseAdapter(inflater);
        }
        this.setListAdapter(adapter);
        registerForContextMenu(getListView());
        getListView().setOnItemClickListener(this);
        getListView().setCacheColorHint(0);
    }

	
	@Override
	public void onResume() {
		super.onResume();
		// Divider tuning is skipped while the app is in its exit state.
		if (!ExitApplicationProcessor.getInstance().isExitState())  {
            ListView lv = getListView();

            UIUtils.tuneListViewDividers(lv);
        }

    }
	
	@Override
	public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
		// The row's key is looked up again in the contact list; a contact no longer present opens
		// nothing. The activity finishes either way.
		ContactRow contact = adapter.getItem(position);
		ContactListElement cle = IMplusApp.getContactList().getElement(contact.getKey());
		if (cle != null ) {
			FlurryManager.logAction("open-chat", "SearchActivityFragment");
			openChatDialog(cle);
		}
		if (getActivity() != null) getActivity().finish();
	}
	
	 /* show search result 
     */
    public String makeSearchAndShowResult(Intent intent) {
        String query = intent.getStringExtra(SearchManager.QUERY);
        // The query is stored wrapped in quotes. For example, abc becomes "abc", and a null query
        // becomes "null" in quotes.
        StringBuilder b = new StringBuilder("\"");
        b.append(query).append("\"");
        mSearchString = b.toString();
        // A null query starts no search, and null is returned to the caller.
        if (query != null) {
        	showResults(query.toLowerCase());
        }
        return query;
    }
    
    private void showResults(String query) {
    	initAdapter(query);
	}

	private void openChatDialog(ContactListElement user) {
		ContactsFragment.openDialogWithUser(user);
	}
	
	@SuppressWarnings("unchecked")
	private void initAdapter(final String query) {
		new Thread(new Runnable() {
            public void run() {
                // Posts on the same handler run in posting order, so this clear runs before any
                // row this search adds.
                IMplusApp.mHandler.post(new Runnable() {
                    public void run() {
                        adapter.clear();
                        adapter.notifyDataSetChanged();
                    }
                });
                for (final ContactListElement cle : SuggestionProvider.getContactsByQuery(query)) {
					// A contact in several groups gets one row per group ID, so a contact in
					// groups A and B appears twice. Otherwise the group label comes from
					// getGroupName.
					if (cle.hasMultigroup()) {
						Vector<String> vc = cle.getGroupIDs();
						for (String grpId : vc) {
							final ContactRow contactRow = new ContactRow(cle.getName(), cle.getPsm(), grpId, cle.getKey(),
								cle.getStatus(), ResourceManager.getTransportIconByStatus(cle.getTransport(), cle.getStatus()), cle.getIsFavorite());
	                        IMplusApp.mHandler.post(new Runnable() {
	                            public void run() {
	                                adapter.add(contactRow);
	                                adapter.notifyDataSetChanged();
	                            }
	                        });
	                    }
					} else {
						final ContactRow contactRow = new ContactRow(cle.getName(), cle.getPsm(), getGroupName(cle), cle.getKey(),
							cle.getStatus(), ResourceManager.getTransportIconByStatus(cle.getTransport(),
								cle.getStatus()), cle.getIsFavorite());
	                    IMplusApp.mHandler.post(new Runnable() {
	                        public void run() {
	                            adapter.add(contactRow);
	                            adapter.notifyDataSetChanged();
	                        }
	                    });
					}

                }
            }
        }, "search-init-adapter").start();
	}
	
	/**
	 * Defaults to the all-contacts label, and changes it only when groups are shown. Status 6,
	 * with offline contacts not hidden and the offline group enabled, gives the offline label.
	 * Sorting style 1 uses the contact's group ID, and style 2 the account display name. Other
	 * styles keep the default.
	 */
	private String getGroupName(ContactListElement cle) {
		String groupName = IMplusApp.getInstance().getResources().getString(de.evrizo.R.string.all_contacts);
        if (SettingsManager.isShowGroupsEnabled()) {
            if (cle.getStatus() == 6 &&
                    !SettingsManager.isHideOfflineEnabled() && SettingsManager.isShowOfflineGroupEnable()) {
                groupName = IMplusApp.getInstance().getResources().getString(de.evrizo.R.string.offline_contacts);
            } else if (SettingsManager.getContactsSortingStyle() == 1) {
                groupName = cle.getGroupID();
            } else if (SettingsManager.getContactsSortingStyle() == 2) {
                groupName = ContactListManager.getInstance().getAccountDisplayName(cle);
            }
        }
        return groupName;
	}
	
}
