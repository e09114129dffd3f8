/*
 * Hosts the contact search screen: it places a SearchActivityFragment in the layout and routes
 * each incoming intent, at creation or via onNewIntent. A search intent is run by the fragment and
 * its query saved as a recent suggestion. A suggestion click carrying a contact key opens that
 * contact's chat and then finishes. The options menu expands a full-width search view bound to
 * this activity's searchable configuration; collapsing it closes the screen, and menu item 1
 * clears the search history.
 */
package de.evrizo.im.newvisual;

import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.provider.SearchRecentSuggestions;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.ViewGroup;

import de.evrizo.common.SuggestionProvider;
import de.evrizo.im.base.IMplusApp;
import de.evrizo.im.model.ContactListElement;
import de.evrizo.im.util.Logger;
import de.evrizo.im.util.ThemeUtils;
import de.evrizo.im.util.managers.FlurryManager;
import de.evrizo.implusfull.R;

public class SearchActivity extends BaseFragmentActivity {
	private SearchActivityFragment fragment;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ThemeUtils.onActivityCreateSetTheme(this);
		setContentView(R.layout.ver6_search_activity);
		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);
		// A new fragment replaces whatever sits in the container each time the activity is
		// created.
		fragment = new SearchActivityFragment();
		FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
		ft.replace(R.id.searchFragment, fragment);
		ft.commit();
		// get the intent, verify the action and get the query
		Intent intent = getIntent();

		if (Intent.ACTION_SEARCH.equals(intent.getAction())) {
			String query = fragment.makeSearchAndShowResult(intent);
			// The authority and mode given here must match those of the suggestion provider for
			// the saved query to appear as a suggestion.
			SearchRecentSuggestions suggestions = new SearchRecentSuggestions(this,
					"de.evrizo.implusfull.provider", 1);
			suggestions.saveRecentQuery(query, null);
		}

		if (Intent.ACTION_VIEW.equals(intent.getAction())) {
			// A clicked suggestion carries the contact key in this extra. A VIEW intent without it
			// is handled as a search instead.
			String keyuser = (String) intent.getExtras().get("intent_extra_data_key");
			if (keyuser != null) {
				Logger.i("SearchContact suggestion clicked");
				FlurryManager.logAction("open-chat", "search-suggestion");
				// The key is looked up in the contact list. An unknown key gives null, which
				// openChatDialog ignores, but the screen still finishes.
				openChatDialog(IMplusApp.getContactList().get(keyuser));
				finish();
			} else {
				fragment.makeSearchAndShowResult(intent);
			}
		}

	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);

		if (Intent.ACTION_SEARCH.equals(intent.getAction())) {
			String query = fragment.makeSearchAndShowResult(intent);
			SearchRecentSuggestions suggestions = new SearchRecentSuggestions(this,
					"de.evrizo.implusfull.provider", 1);
			suggestions.saveRecentQuery(query, null);
		}
		if (Intent.ACTION_VIEW.equals(intent.getAction())) {
			String keyuser = (String) intent.getExtras().get("intent_extra_data_key");
			if (keyuser != null) {
				Logger.i("Suggestion clicked");
				FlurryManager.logAction("open-chat", "search-suggestion-intent");
				openChatDialog(IMplusApp.getContactList().get(keyuser));
				finish();
			} else {
				fragment.makeSearchAndShowResult(intent);
			}
		}

	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {

		super.onCreateOptionsMenu(menu);

		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.search_menu, menu);
		// Item id 1 is handled in onOptionsItemSelected, where it clears the stored search
		// history.
		menu.add(Menu.NONE, 1, Menu.NONE, R.string.clear_search_history);

		SearchManager searchManager = (SearchManager) getSystemService(Context.SEARCH_SERVICE);
		MenuItem searchItem = menu.findItem(R.id.search);
		SearchView searchView = (SearchView) searchItem.getActionView();
		searchView.setSearchableInfo(searchManager.getSearchableInfo(getComponentName()));

		// The search view is expanded at once so the query field is open when the menu appears.
		MenuItemCompat.expandActionView(searchItem);
		ViewGroup.LayoutParams params = searchView.getLayoutParams();
		params.width = ViewGroup.LayoutParams.MATCH_PARENT;
		searchView.setLayoutParams(params);
		MenuItemCompat.setOnActionExpandListener(searchItem, new MenuItemCompat.OnActionExpandListener() {
			@Override
			public boolean onMenuItemActionExpand(MenuItem item) {
				return true;
			}

			@Override
			public boolean onMenuItemActionCollapse(MenuItem item) {
				// When action collapse - we want to collapse (or actually go
				// back to screen we were
				// before searching)
				finish();
				return true;
			}
		});

		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = true;
		switch (item.getItemId()) {
			// Id 0 opens the platform search dialog. Other unknown ids fall through to the base
			// class.
			case 0:
				onSearchRequested();
				break;

			case 1:
				SuggestionProvider suggestionProvider = new SuggestionProvider();
				suggestionProvider.clearHistory();
				break;

			default:
				result = super.onOptionsItemSelected(item);
				break;
		}

		return result;
	}

	private void openChatDialog(ContactListElement user) {
		if (user != null) {
			// The contact is flagged as opened from search before its chat dialog is opened.
			user.setFromSearch(true);
			ContactsFragment.openDialogWithUser(user);
		}
	}

}
