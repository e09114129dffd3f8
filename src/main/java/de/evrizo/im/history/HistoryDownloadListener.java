package de.evrizo.im.history;

import de.evrizo.im.model.Message;

import java.util.List;

/**
 * Callbacks of HistoryDownloader; they run on its worker thread. Listeners override what they need.
 */
public class HistoryDownloadListener {

    public void historyLoadSuccessful(char tr, String login, String dialogID) {
    }

    public void historyLoadFailed(char tr, String login, String dialogID) {
    }

    public void historySearchDatesReceivedSuccessful(char tr, String login, String dialogID, List<HistoryDate> dates) {
    }

    public void historySearchMessagesWithPhraseLoadSuccessful(char tr, String login, String dialogID, List<Message> messages, String phrase) {
    }
}
