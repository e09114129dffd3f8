/*
 * Fetches chat history from the history server in the background and reports the outcome to a
 * HistoryDownloadListener. Three entry points start from a DialogContent: they look up the owning
 * ContactListElement in the global contact list and take the session id from the transport, then
 * hand off to one of three workers. Each worker queues a Runnable on a shared two-thread pool that
 * builds a GET query from login, transport char, history token, dialog or contact id, session id
 * and a time window, reads a 200 response into a JSONObject and passes it to HistoryParser. Every
 * listener callback, success or failure, runs on the pool thread, not the caller's.
 */
package de.evrizo.im.history;

import de.evrizo.im.base.IMplusApp;
import de.evrizo.im.model.ContactListElement;
import de.evrizo.im.model.Message;
import de.evrizo.im.net.URLProvider;
import de.evrizo.im.newvisual.model.DialogContent;
import de.evrizo.im.util.Logger;
import de.evrizo.im.util.managers.MessageManager;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URLEncoder;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.json.JSONException;
import org.json.JSONObject;

public class HistoryDownloader {

    /**
     * Created by whichever loader runs first and kept for the process; with two threads, at most
     * two requests are in flight and further ones wait in the pool's queue.
     */
    private static ExecutorService historyLoadPool;

    /**
     * Searches the window from getStartTime(timeInterval) until now for the phrase; the listener
     * receives HistoryDate entries, not messages. The dialog owner must be in the contact list,
     * because cle.getID() is read here on the caller's thread.
     */
    public static void searchInDialogHistory(final DialogContent dialog, final int timeInterval, final String phraze,
            final HistoryDownloadListener listener) {
        ContactListElement cle = IMplusApp.getContactList().get(dialog.getCleOwnerDialog());
        searchInHistory(dialog, dialog.getLogin(), dialog.getTransport(), cle.getID(),
                IMplusApp.getTransport().getPoster().getSessionID(), timeInterval, phraze, listener);
    }

    /**
     * Passes the whole contact element, not just its id, because loadHistory also needs it to
     * clear the stored messages of that contact.
     */
    public static void loadDialogHistory(final DialogContent dialog, final int timeInterval, final HistoryDownloadListener listener) {
        ContactListElement cle = IMplusApp.getContactList().get(dialog.getCleOwnerDialog());
        loadHistory(dialog, dialog.getLogin(), dialog.getTransport(), cle,
                IMplusApp.getTransport().getPoster().getSessionID(), timeInterval, listener);
    }

    /**
     * Takes an explicit millisecond window instead of an interval code; a one-day range from
     * HistoryDate.getStartTime and getEndTime fits here.
     */
    public static void loadHistoryForDateAndSearchString(final DialogContent dialog, final long startTime, final long endTime,
            String phrase, final HistoryDownloadListener listener) {
        ContactListElement cle = IMplusApp.getContactList().get(dialog.getCleOwnerDialog());
        loadHistoryForTimeIntervalWithSearch(dialog, dialog.getLogin(), dialog.getTransport(), cle.getID(),
                IMplusApp.getTransport().getPoster().getSessionID(), startTime, endTime, phrase, listener);
    }

    /**
     * Loads the messages of the window startTime to endTime and returns them to the listener
     * together with the phrase. The phrase is not part of the query; it is only passed back in the
     * callback.
     */
    private static void loadHistoryForTimeIntervalWithSearch(final DialogContent dialog, final String lgn, final char tr,
            final String id, final String sid, final long startTime, final long endTime, final String phrase,
            final HistoryDownloadListener listener) {
        // The check and the assignment are not synchronized; each of the three loaders repeats
        // them.
        if (historyLoadPool == null) {
            historyLoadPool = Executors.newFixedThreadPool(2);
        }
        historyLoadPool.execute(new Runnable() {

            public void run() {
                HttpParams httpParameters = new BasicHttpParams();

                // Set the timeout in milliseconds until a connection is
                // established.
                int timeoutConnection = 15000;
                // Connection setup and each socket read are bounded, at 15 s.
                HttpConnectionParams.setConnectionTimeout(httpParameters, timeoutConnection);
                HttpConnectionParams.setSoTimeout(httpParameters, timeoutConnection);

                // connect to the server
                StringBuilder hostUrl = new StringBuilder("");

                // The base address depends on the URLProvider test flag; the path is appended
                // after it.
                if (URLProvider.isTestGateEnabled()) {
                    hostUrl.append("http://test-gate.example");
                } else {
                    hostUrl.append("https://archive-gate.example");
                }

                hostUrl.append("/history/api/v1.0/history/");

                HttpClient httpClient = new DefaultHttpClient(httpParameters);

                // prepare query string
                StringBuilder postUrl = new StringBuilder();

                // Each text value is encoded with the single-argument URLEncoder.encode, which
                // uses the platform default charset; tr is one char sent as its own text.
                postUrl.append("lgn=").append(URLEncoder.encode(lgn));
                postUrl.append("&tr=").append(URLEncoder.encode(String.valueOf(tr)));
                // The history token comes from the transport descriptor for this transport and
                // login, so a descriptor for that pair must exist.
                postUrl.append("&imphToken=")
                        .append(URLEncoder.encode(IMplusApp.getTransport().getDescriptor(tr, lgn).getHistoryToken()));
                // A conference dialog is addressed by its dialog id, any other dialog by the
                // contact id; the query carries exactly one of the two.
                if (dialog.isConference()) {
                    postUrl.append("&dlgid=").append(URLEncoder.encode(dialog.getDialogID()));
                } else {
                    postUrl.append("&id=").append(URLEncoder.encode(id));
                }
                postUrl.append("&gsid=").append(URLEncoder.encode(sid));
                // The window is sent as raw epoch milliseconds; the digits need no encoding.
                postUrl.append("&ts_begin=").append(startTime);
                postUrl.append("&ts_end=").append(endTime);

                // Only the base address is logged; the query with the token and session id is not.
                Logger.d("downloading history: " + hostUrl);

                HttpGet method = new HttpGet(URLProvider.getWebAddress(hostUrl + "?" + postUrl));

                HttpResponse response;
                try {
                    response = httpClient.execute(method);
                    HttpEntity ret = response.getEntity();

                    // Only status 200 counts as success. Any other status, whatever its code,
                    // becomes an exception with the same fixed text and ends in historyLoadFailed.
                    if (response.getStatusLine().getStatusCode() == 200) {
                        // process result
                        String strbuffer;

                        try {
                            InputStream is = ret.getContent();
                            // The reader uses the default charset and re-adds a newline after each
                            // line, so a one-line body such as {"a":1} becomes {"a":1} followed by
                            // a newline, which JSONObject still accepts.
                            BufferedReader reader = new BufferedReader(new InputStreamReader(is));
                            StringBuilder sb = new StringBuilder();
                            String line = null;
                            while ((line = reader.readLine()) != null) {
                                sb.append(line + "\n");
                            }
                            is.close();

                            strbuffer = sb.toString();
                        } catch (Exception e) {
                            // Read errors are rethrown so the outer catch turns them into
                            // historyLoadFailed.
                            throw new Exception("History Buffer Error converting result " + e.toString());
                        }
                        JSONObject historyObject;
                        try {
                            // The body must be a JSON object; an array or plain text fails here.
                            historyObject = new JSONObject(strbuffer);
                        } catch (JSONException je) {
                            throw new Exception("JSON exception occured");
                        }
                        Logger.d("Messages beetween " + new Date(startTime) + " " + new Date(endTime) + " were received");
                        List<Message> messages = HistoryParser.getMessagesFromHistoryObject(historyObject);
                        // Unlike loadHistory, this path does not clear the dialog's messages; the
                        // parsed list is handed to the listener together with the phrase.
                        listener.historySearchMessagesWithPhraseLoadSuccessful(tr, lgn, dialog.getDialogID(), messages, phrase);
                        Thread.yield();
                        // The entity is consumed after the callback; return skips the failure
                        // branch below.
                        ret.consumeContent();
                        return;
                    } else {
                        throw new Exception("Load History, Unathorized 401 response or Bad request 400 response.");
                    }

                } catch (Exception ex) {
                    // As in the other two loaders, a failure is logged and reported to the listener.
                    Logger.e("Load history error ", ex);
                    // The failure callback carries only transport, login and dialog id, not the
                    // cause, which is only logged.
                    listener.historyLoadFailed(tr, lgn, dialog.getDialogID());
                }

            }
        });

    }

    /**
     * Same request flow as the other loaders, but against the search path with a phrase, and the
     * window runs from getStartTime(time) to the current time.
     */
    private static void searchInHistory(final DialogContent dialog, final String lgn, final char tr, final String id,
            final String sid, final int time, final String phraze, final HistoryDownloadListener listener) {
        if (historyLoadPool == null) {
            historyLoadPool = Executors.newFixedThreadPool(2);
        }
        historyLoadPool.execute(new Runnable() {

            public void run() {
                HttpParams httpParameters = new BasicHttpParams();

                // Set the timeout in milliseconds until a connection is
                // established.
                int timeoutConnection = 15000;
                HttpConnectionParams.setConnectionTimeout(httpParameters, timeoutConnection);

                // connect to the server
                StringBuilder hostUrl = new StringBuilder("");

                if (URLProvider.isTestGateEnabled()) {
                    hostUrl.append("http://test-gate.example");
                } else {
                    hostUrl.append("https://archive-gate.example");
                }
                hostUrl.append("/history/api/v1.0/history/search/");
                // Sets the same 15-second bound on socket reads that the connection timeout above
                // uses.
                HttpConnectionParams.setSoTimeout(httpParameters, timeoutConnection);

                HttpClient httpClient = new DefaultHttpClient(httpParameters);

                // prepare query string
                StringBuilder postUrl = new StringBuilder();

                postUrl.append("lgn=").append(URLEncoder.encode(lgn));
                postUrl.append("&tr=").append(URLEncoder.encode(String.valueOf(tr)));
                postUrl.append("&imphToken=")
                        .append(URLEncoder.encode(IMplusApp.getTransport().getDescriptor(tr, lgn).getHistoryToken()));
                if (dialog.isConference()) {
                    postUrl.append("&dlgid=").append(URLEncoder.encode(dialog.getDialogID()));
                } else {
                    postUrl.append("&id=").append(URLEncoder.encode(id));
                }
                postUrl.append("&gsid=").append(URLEncoder.encode(sid));
                postUrl.append("&ts_begin=").append(getStartTime(time));
                postUrl.append("&ts_end=").append(System.currentTimeMillis());
                // The phrase is the only parameter that differs from loadHistory's query.
                postUrl.append("&phrase=").append(URLEncoder.encode(phraze));

                Logger.d("downloading history: " + hostUrl);

                HttpGet method = new HttpGet(URLProvider.getWebAddress(hostUrl + "?" + postUrl));

                HttpResponse response;
                try {
                    response = httpClient.execute(method);
                    HttpEntity ret = response.getEntity();

                    if (response.getStatusLine().getStatusCode() == 200) {
                        // process result
                        String strbuffer;

                        try {
                            InputStream is = ret.getContent();
                            BufferedReader reader = new BufferedReader(new InputStreamReader(is));
                            StringBuilder sb = new StringBuilder();
                            String line = null;
                            while ((line = reader.readLine()) != null) {
                                sb.append(line + "\n");
                            }
                            is.close();

                            strbuffer = sb.toString();
                        } catch (Exception e) {
                            throw new Exception("History Buffer Error converting result " + e.toString());
                        }
                        JSONObject historyObject;
                        try {
                            historyObject = new JSONObject(strbuffer);
                        } catch (JSONException je) {
                            throw new Exception("JSON exception occured");
                        }
                        // The search response yields a list of HistoryDate entries, handed to the
                        // listener as they are.
                        List<HistoryDate> occurances = HistoryParser.parseHistorySearchObject(historyObject);
                        listener.historySearchDatesReceivedSuccessful(tr, lgn, dialog.getDialogID(), occurances);

                        Thread.yield();
                        ret.consumeContent();
                        return;
                    } else {
                        throw new Exception("Load History, Unathorized 401 response or Bad request 400 response.");
                    }

                } catch (Exception ex) {
                    Logger.e("Load history error ", ex);
                    listener.historyLoadFailed(tr, lgn, dialog.getDialogID());
                }

            }
        });

    }

    /**
     * Replaces the dialog's messages with the server history from getStartTime(time) until now,
     * then tells the listener by ids only.
     */
    public static void loadHistory(final DialogContent dialog, final String lgn, final char tr, final ContactListElement cle,
            final String sid, final int time, final HistoryDownloadListener listener) {

        if (historyLoadPool == null) {
            historyLoadPool = Executors.newFixedThreadPool(2);
        }
        historyLoadPool.execute(new Runnable() {

            public void run() {
                HttpParams httpParameters = new BasicHttpParams();

                // Set the timeout in milliseconds until a connection is
                // established.
                int timeoutConnection = 15000;
                HttpConnectionParams.setConnectionTimeout(httpParameters, timeoutConnection);

                // connect to the server
                StringBuilder hostUrl = new StringBuilder("");

                if (URLProvider.isTestGateEnabled()) {
                    hostUrl.append("http://test-gate.example");
                } else {
                    hostUrl.append("https://archive-gate.example");
                }
                hostUrl.append("/history/api/v1.0/history/");
                HttpConnectionParams.setSoTimeout(httpParameters, timeoutConnection);

                HttpClient httpClient = new DefaultHttpClient(httpParameters);

                // prepare query string
                StringBuilder postUrl = new StringBuilder();

                postUrl.append("lgn=").append(URLEncoder.encode(lgn));
                postUrl.append("&tr=").append(URLEncoder.encode(String.valueOf(tr)));
                postUrl.append("&imphToken=")
                        .append(URLEncoder.encode(IMplusApp.getTransport().getDescriptor(tr, lgn).getHistoryToken()));
                if (dialog.isConference()) {
                    postUrl.append("&dlgid=").append(URLEncoder.encode(dialog.getDialogID()));
                } else {
                    // The contact id is read from the element here, on the pool thread, not on the
                    // caller's thread as in the other two loaders.
                    postUrl.append("&id=").append(URLEncoder.encode(cle.getID()));
                }
                postUrl.append("&gsid=").append(URLEncoder.encode(sid));
                postUrl.append("&ts_begin=").append(getStartTime(time));
                postUrl.append("&ts_end=").append(System.currentTimeMillis());

                Logger.d("downloading history: " + hostUrl);

                HttpGet method = new HttpGet(URLProvider.getWebAddress(hostUrl + "?" + postUrl));

                HttpResponse response;
                try {
                    response = httpClient.execute(method);
                    HttpEntity ret = response.getEntity();

                    if (response.getStatusLine().getStatusCode() == 200) {
                        // process result
                        String strbuffer;

                        try {
                            InputStream is = ret.getContent();
                            BufferedReader reader = new BufferedReader(new InputStreamReader(is));
                            StringBuilder sb = new StringBuilder();
                            String line = null;
                            while ((line = reader.readLine()) != null) {
                                sb.append(line + "\n");
                            }
                            is.close();

                            strbuffer = sb.toString();
                        } catch (Exception e) {
                            throw new Exception("History Buffer Error converting result " + e.toString());
                        }
                        JSONObject historyObject;
                        try {
                            historyObject = new JSONObject(strbuffer);
                        } catch (JSONException je) {
                            throw new Exception("JSON exception occured");
                        }

                        // Clearing happens only after the body has parsed as JSON, so a failed
                        // request leaves the old messages in place. Both the messages stored for
                        // the contact and dialog and the dialog's in-memory list are cleared
                        // before parsing, so the server history replaces rather than adds to them.
                        MessageManager.getInstance().clearMessagesSync(cle, dialog);
                        dialog.getMessages().clear();
                        HistoryParser.parseHistoryObject(historyObject, dialog.getDialogID());
                        // The listener receives no messages; it reads them back from the dialog by
                        // its id.
                        listener.historyLoadSuccessful(tr, lgn, dialog.getDialogID());

                        Thread.yield();
                        ret.consumeContent();
                        return;
                    } else {
                        throw new Exception("Load History, Unathorized 401 response or Bad request 400 response.");
                    }

                } catch (Exception ex) {
                    Logger.e("Load history error ", ex);
                    listener.historyLoadFailed(tr, lgn, dialog.getDialogID());
                }

            }
        });

    }

    /**
     * Maps an interval code to a start instant in epoch milliseconds, returned boxed as an Object
     * and appended to the query as its decimal text. Any code outside 0 to 5 leaves the current
     * time, so the window runs from now to now.
     */
    public static Object getStartTime(int time) {
        Calendar c = Calendar.getInstance();
        c.setTime(new Date());
        switch (time) {
        // Code 0 zeroes hours and minutes but keeps seconds and milliseconds: called at 14:35:20
        // it gives 00:00:20 of today.
        case 0:
            c.set(Calendar.HOUR_OF_DAY, 0);
            c.set(Calendar.MINUTE, 0);
            break;
        case 1:
            // Codes 1 and 2 step back whole days and keep the time of day: at 14:35 with code 1,
            // the start is 14:35 two days earlier.
            c.add(Calendar.DATE, -2);
            break;
        case 2:
            c.add(Calendar.DATE, -7);
            break;
        case 3:
            // Codes 3, 4 and 5 step back one, three and seven calendar months; Calendar.add clamps
            // the day, so the 31st minus three months lands on the last day of a shorter month.
            c.add(Calendar.MONTH, -1);
            break;
        case 4:
            c.add(Calendar.MONTH, -3);
            break;
        case 5:
            c.add(Calendar.MONTH, -7);
            break;
        }
        Logger.d("Start time " + c.getTime() + " in millseconds" + c.getTime().getTime());
        return c.getTime().getTime();
    }

}
