package de.evrizo.im.newvisual;

import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Toast;

import de.evrizo.im.base.IMplusApp;
import de.evrizo.im.history.HistoryDate;
import de.evrizo.im.history.HistoryDownloadListener;
import de.evrizo.im.history.HistoryDownloader;
import de.evrizo.im.history.HistorySearchDateAdapter;
import de.evrizo.im.model.Message;
import de.evrizo.im.newvisual.model.ChatMessageAdapter;
import de.evrizo.im.newvisual.model.DialogContent;
import de.evrizo.im.util.ThemeUtils;
import de.evrizo.im.util.managers.DialogManager;
import de.evrizo.implusfull.R;

import java.util.List;

import org.apache.commons.lang.StringUtils;

/**
 * Searches a phrase in the server history of the dialog named by "DIALOG_ID": first the dates
 * where it was found, then, for a tapped date, the messages holding it.
 */
public class SearchInHistoryActivity extends IMplusActivity {

    /** HistoryDownloader range code of the last seven months. */
    private static final int SEARCH_INTERVAL = 5;

    private DialogContent dialog;
    private ListView list;
    private String phrase;
    private List<HistoryDate> dates;

    private final HistoryDownloadListener listener = new HistoryDownloadListener() {
        @Override
        public void historySearchDatesReceivedSuccessful(char tr, String login, String dialogID, final List<HistoryDate> found) {
            IMplusApp.mHandler.post(new Runnable() {
                public void run() {
                    dates = found;
                    list.setAdapter(new HistorySearchDateAdapter(SearchInHistoryActivity.this, 0, found));
                }
            });
        }

        @Override
        public void historySearchMessagesWithPhraseLoadSuccessful(char tr, String login, String dialogID, final List<Message> messages, String phrase) {
            IMplusApp.mHandler.post(new Runnable() {
                public void run() {
                    dates = null;
                    ChatMessageAdapter adapter = new ChatMessageAdapter(SearchInHistoryActivity.this, 0, messages);
                    adapter.setDialogKey(dialog.getDialogKey());
                    list.setAdapter(adapter);
                }
            });
        }

        @Override
        public void historyLoadFailed(char tr, String login, String dialogID) {
            IMplusApp.mHandler.post(new Runnable() {
                public void run() {
                    Toast.makeText(SearchInHistoryActivity.this, de.evrizo.R.string.history_load_failed, Toast.LENGTH_SHORT).show();
                }
            });
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ThemeUtils.onActivityCreateSetTheme(this);
        dialog = DialogManager.getDialogByKey(getIntent().getStringExtra("DIALOG_ID"));
        if (dialog == null) {
            finish();
            return;
        }
        setContentView(R.layout.search_in_history_activity);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setTitle(de.evrizo.R.string.search_in_history);
        setSupportActionBar(toolbar);

        final EditText searchBox = (EditText) findViewById(R.id.search_box);
        list = (ListView) findViewById(android.R.id.list);
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (dates != null && position < dates.size()) {
                    HistoryDate date = dates.get(position);
                    HistoryDownloader.loadHistoryForDateAndSearchString(dialog, date.getStartTime(), date.getEndTime(), phrase, listener);
                }
            }
        });
        findViewById(R.id.search_in_history_btn).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                phrase = searchBox.getText().toString().trim();
                if (StringUtils.isNotEmpty(phrase)) {
                    HistoryDownloader.searchInDialogHistory(dialog, SEARCH_INTERVAL, phrase, listener);
                }
            }
        });
    }
}
