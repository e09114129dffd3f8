package de.evrizo.im.newvisual;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.SearchManager;
import android.content.Intent;
import android.content.res.XmlResourceParser;
import android.database.Cursor;
import android.net.Uri;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import de.evrizo.im.GateTestSupport;
import de.evrizo.im.base.IMplusApp;
import de.evrizo.im.net.TransportManager;
import de.evrizo.im.visual.PhoneMainActivity;
import de.evrizo.implusfull.R;

/** Job 10: Contacts menu, Search: matching contacts are listed and open a chat; queries and contacts are suggested. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1200dp")
public class SearchJobTest {

    @Rule
    public final GateTestSupport.NewProcessWithGate process = new GateTestSupport.NewProcessWithGate();

    private static final Uri SUGGEST = Uri.parse("content://de.evrizo.implusfull.provider/search_suggest_query");
    private GateTestSupport.Peer bob;
    private PhoneMainActivity main;

    /** ann's roster: Bob (online), Bo, Jimbo and Zed (id bodo), all offline. */
    @Before
    public void start() throws Exception {
        TransportManager tm = IMplusApp.getTransport();
        main = ContactsJobTest.annOnContactsTab();
        bob = new GateTestSupport.Peer(process.port, 'J', "bob");
        tm.sendAddContact('J', "ann", "bob", "Bob", "Friends");
        tm.sendAddContact('J', "ann", "bo", "Bo", "Friends");
        tm.sendAddContact('J', "ann", "jim", "Jimbo", "Friends");
        tm.sendAddContact('J', "ann", "bodo", "Zed", "Friends");
        GateTestSupport.await("roster", () -> IMplusApp.getContactList().size() == 4 && IMplusApp.getContactList().get("tr=J;id=bob;p=ann").getStatus() == 1);
    }

    @After
    public void stop() throws Exception {
        bob.close();
    }

    @Test
    public void searchListsMatchesAndATapOpensTheChat() {
        shadowOf(main).clickMenuItem(R.id.menuSearchContact);
        Intent search = shadowOf(main).getNextStartedActivity();
        assertEquals(SearchActivity.class.getName(), search.getComponent().getClassName());
        search.setAction(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, "Bo");
        SearchActivity screen = Robolectric.buildActivity(SearchActivity.class, search).setup().visible().get();
        ListView list = screen.findViewById(android.R.id.list);
        GateTestSupport.await("results", () -> names(list).size() == 4);
        assertEquals("[Bob, Bo, Zed, Jimbo]", names(list).toString());
        list.performItemClick(null, 0, 0);
        assertTrue(screen.isFinishing());
        assertTrue(shadowOf(main).getNextStartedActivity().getStringExtra("DIALOG_ID").endsWith("dlg=tr=J;id=bob;p=ann"));
    }

    @Test
    public void suggestionsOfferRecentQueriesAndContactsAndOpenTheChosenChat() throws Exception {
        Intent query = new Intent(main, SearchActivity.class).setAction(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, "Jim");
        SearchActivity screen = Robolectric.buildActivity(SearchActivity.class, query).setup().get();
        assertEquals("[Jim]", column(suggest(""), SearchManager.SUGGEST_COLUMN_TEXT_1).toString());
        assertEquals("[Zed]", column(suggest("zed"), SearchManager.SUGGEST_COLUMN_TEXT_1).toString());
        assertEquals("[tr=J;id=bodo;p=ann]", column(suggest("zed"), SearchManager.SUGGEST_COLUMN_INTENT_EXTRA_DATA).toString());
        shadowOf(screen).clickMenuItem(1);
        assertEquals("[]", column(suggest(""), SearchManager.SUGGEST_COLUMN_TEXT_1).toString());

        Intent chosen = new Intent(main, SearchActivity.class).setAction(suggestionAction()).putExtra(SearchManager.EXTRA_DATA_KEY, "tr=J;id=bodo;p=ann");
        screen = Robolectric.buildActivity(SearchActivity.class, chosen).setup().get();
        assertTrue(screen.isFinishing());
        assertTrue(shadowOf(main).getNextStartedActivity().getStringExtra("DIALOG_ID").endsWith("dlg=tr=J;id=bodo;p=ann"));
    }

    /** The action a tapped suggestion sends, as the searchable configuration names it. */
    private String suggestionAction() throws Exception {
        XmlResourceParser searchable = main.getResources().getXml(R.xml.searchable);
        while (searchable.next() != XmlResourceParser.START_TAG) {
        }
        return searchable.getAttributeValue("http://schemas.android.com/apk/res/android", "searchSuggestIntentAction");
    }

    private Cursor suggest(String text) {
        return main.getContentResolver().query(SUGGEST, null, " ?", new String[] { text }, null);
    }

    private static List<String> column(Cursor c, String name) {
        List<String> values = new ArrayList<>();
        while (c.moveToNext()) {
            values.add(c.getString(c.getColumnIndexOrThrow(name)));
        }
        c.close();
        return values;
    }

    private static List<String> names(ListView list) {
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            names.add(((TextView) list.getChildAt(i).findViewById(R.id.contact_nick)).getText().toString());
        }
        return names;
    }
}
