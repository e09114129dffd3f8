/*
 * Signs a Yahoo account in through a two-step HTTPS exchange on a background thread, then hands
 * the result to the transport layer. login() starts a worker that first trades login and password
 * for a token, then trades the token for a crumb and three cookie values, and finally asks
 * TransportManager to build and send a login request carrying them. When the first step yields no
 * token, the trimmed response body is treated as an error code and mapped to a connection failure
 * or to one of two alert dialogs. The regex patterns are compiled once in the constructor and
 * reused by every parse.
 */
package de.evrizo.im.net.authhelpers;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

import de.evrizo.R;
import de.evrizo.im.base.IMplusApp;
import de.evrizo.im.net.TransportDescriptor;
import de.evrizo.im.net.TransportManager;
import de.evrizo.im.newvisual.components.SafeAlertDialog;
import de.evrizo.im.util.Logger;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.URLEncoder;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang.StringUtils;
import org.apache.http.HttpResponse;
import org.apache.http.StatusLine;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

public class YahooAuthorizationHelper {

    /**
     * Each pattern captures from its key to the end of the line, but group() still includes the
     * key, so the parsers strip it with substring: a line crumb=abc yields abc.
     */
    private Pattern mTokenPattern;
    private Pattern mCrubPattern;
    private Pattern mYPattern;
    private Pattern mTPattern;
    private Pattern mBPattern;

    private TransportManager mTransportManager;

    /**
     * Crumb and cookie values from the second step; parseData builds one only when all four were
     * found, and it is passed on into the login request.
     */
    public class YahooAuthorizationData {

        public String crub;
        public String Y;
        public String T;
        public String B;

        @Override
        public String toString() {

            StringBuilder sb = new StringBuilder();
            // crumb and cookies sign the account in: only their presence is logged
            sb.append("(crub:");
            sb.append(crub != null);
            sb.append(", Y: ").append(Y != null);
            sb.append(", T: ").append(T != null);
            sb.append(", B: ").append(B != null);
            sb.append(")");

            return sb.toString();
        }
    }

    public YahooAuthorizationHelper(TransportManager tm) {

        this.mTokenPattern = Pattern.compile("ymsgrb=([^\r\n]+)");
        this.mCrubPattern = Pattern.compile("crumb=([^\\r\\n]+)");
        this.mYPattern = Pattern.compile("Y=([^\\r\\n]+)");
        this.mTPattern = Pattern.compile("T=([^\\r\\n]+)");
        this.mBPattern = Pattern.compile("B=([^\\r\\n]+)");

        mTransportManager = tm;
    }

    /**
     * Returns at once because all network work runs on a new thread named yah-auth, so the caller
     * learns the outcome only through TransportManager or the alert dialogs.
     */
    public void login(final String login, final String password) {
        new Thread("yah-auth") {

            @Override
            public void run() {
                YahooAuthorizationData data = null;
                try {
                    YahooAuthorizationTokenData tokenData = getToken(login, password);
                    Logger.v("yahoo auth token: " + tokenData);

                    // hasToken() requires a non-empty token; otherwise errorCode holds the whole
                    // trimmed response body.
                    if (tokenData.hasToken()) {
                        data = getAuthData(tokenData.token);
                        Logger.v("yahoo auth data: " + data);
                        // data is null here when the second response lacks any of the four fields;
                        // the request is still sent.
                        sendLoginRequest(login, data);
                    } else {
                        handleErrorCode(login, tokenData.errorCode);
                    }
                } catch (IOException ex) {
                    Logger.d("Can't authenticate in yahoo", ex);
                    // A network failure or non-200 status still triggers the login request; data
                    // stays null if the failure came before getAuthData returned.
                    sendLoginRequest(login, data);
                }
            }
        }.start();
    }

    /**
     * Sends only when a descriptor exists for this login and is connected or connecting; with no
     * descriptor nothing happens, and in any other state the data is only logged and discarded.
     */
    private void sendLoginRequest(String login, YahooAuthorizationData data) {

        TransportDescriptor transportDescriptor = mTransportManager.getDescriptor('Y', login);
        if (transportDescriptor != null) {
            if (transportDescriptor.isConnectedORInProgress()) {
                Logger.d("send request to login from YahooAuthorizationHelper, lgn: " + login + ", data:" + data);
                String request = mTransportManager.getLoginRequest('Y', login, mTransportManager.getGlobalStatus(), mTransportManager.getGlobalStatusPsm(-1), data, null, null);
                mTransportManager.sendSafeRequest(request);
            } else {
                Logger.d("YahooAuthorizationHelper.sendLoginRequest ignored, state = " + transportDescriptor.getState());
            }
        }
    }

    private YahooAuthorizationTokenData getToken(String login, String password) throws IOException {
        String url = makeTokenRequestURL(login, password);
        // the URL carries the password, so only the login is logged
        Logger.v("yahoo getToken login=" + login);

        // A fresh DefaultHttpClient is made per call; a 200 reply is read whole and parsed, while
        // any other status closes the body stream and raises IOException with the reason phrase,
        // which login() catches.
        HttpClient httpclient = new DefaultHttpClient();
        HttpResponse response = httpclient.execute(new HttpGet(url));
        StatusLine statusLine = response.getStatusLine();

        if (statusLine.getStatusCode() == 200) {
            String responseString = readHTTPResponse(response);
            Logger.v("yahoo getToken response received, length=" + responseString.length());
            return parseToken(responseString);
        } else {
            response.getEntity().getContent().close();
            throw new IOException(statusLine.getReasonPhrase());
        }
    }

    /**
     * Looks for ymsgrb= anywhere in the body; if it is absent, the whole trimmed body becomes the
     * error code, so a body holding just a code plus CRLF gives that code.
     */
    private YahooAuthorizationTokenData parseToken(String responseString) {
        Matcher m = mTokenPattern.matcher(responseString);
        YahooAuthorizationTokenData tokenData = new YahooAuthorizationTokenData();
        if (m.find()) {
            tokenData.token = m.group().substring("ymsgrb=".length());
        } else {
            tokenData.errorCode = responseString.trim();
        }

        return tokenData;
    }

    private YahooAuthorizationData getAuthData(String token) throws IOException {
        String url = makeDataRequestURL(token);
        Logger.v("yahoo getAuthData request sent");

        HttpClient httpclient = new DefaultHttpClient();
        HttpResponse response = httpclient.execute(new HttpGet(url));
        StatusLine statusLine = response.getStatusLine();

        if (statusLine.getStatusCode() == 200) {
            String responseString = readHTTPResponse(response);
            Logger.v("yahoo getAuthData response received, length=" + responseString.length());
            return parseData(responseString);
        } else {
            response.getEntity().getContent().close();
            throw new IOException(statusLine.getReasonPhrase());
        }
    }

    private YahooAuthorizationData parseData(String responseString) {
        Matcher crubMatcher = mCrubPattern.matcher(responseString);
        Matcher yMatcher = mYPattern.matcher(responseString);
        Matcher tMatcher = mTPattern.matcher(responseString);
        Matcher bMatcher = mBPattern.matcher(responseString);

        YahooAuthorizationData data = null;
        // The && chain stops at the first missing key and the method returns null, so a partial
        // result is never built.
        if (crubMatcher.find() && yMatcher.find() && tMatcher.find() && bMatcher.find()) {
            data = new YahooAuthorizationData();
            data.crub = crubMatcher.group().substring("crumb=".length());
            data.Y = yMatcher.group().substring("Y=".length());
            data.T = tMatcher.group().substring("T=".length());
            data.B = bMatcher.group().substring("B=".length());
        }
        return data;
    }

    /**
     * Buffers the whole entity in memory, which consumes its stream; toString() decodes the bytes
     * with the platform default charset.
     */
    private String readHTTPResponse(HttpResponse response) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        response.getEntity().writeTo(out);
        out.close();
        return out.toString();
    }

    /**
     * Login and password are form-encoded, so characters such as & or = cannot break the query
     * string.
     */
    private String makeTokenRequestURL(String login, String password) {
        StringBuilder url = new StringBuilder("https://login.yahoo.com/config/pwtoken_get");
        url.append("?src=ymsgrb");
        url.append("&login=").append(URLEncoder.encode(login));
        url.append("&passwd=").append(URLEncoder.encode(password));
        url.append("&v=2");

        return url.toString();
    }

    private String makeDataRequestURL(String token) {
        StringBuilder url = new StringBuilder("https://login.yahoo.com/config/pwtoken_login");
        url.append("?src=ymsgrb");
        url.append("&token=").append(token);
        url.append("&ext_err=1");
        url.append("&v=2");

        return url.toString();
    }

    /**
     * Result of the first step: either token is non-empty or errorCode holds the response text;
     * toString prints the error code but never the token.
     */
    private class YahooAuthorizationTokenData {

        public String token;
        public String errorCode;

        public boolean hasToken() {
            return StringUtils.isNotEmpty(token);
        }

        @Override
        public String toString() {

            StringBuilder sb = new StringBuilder();
            if (hasToken()) {
                sb.append("(token: <hidden>");
            } else {
                sb.append("(errorCode:");
                sb.append(errorCode);
            }
            sb.append(")");

            return sb.toString();
        }
    }

    /**
     * Only the listed codes have an effect; any other code, including an empty body, ends the
     * attempt with no login request and no failure report.
     */
    private void handleErrorCode(String login, String errorCode) {
        if ("1212".equals(errorCode) || "1235".equals(errorCode)) {
            // The first group reports a connection failure with code 3 and a
            // check-your-credentials message, but only while a descriptor for this login still
            // exists.
            byte code = 3;
            TransportDescriptor td = mTransportManager.getDescriptor('Y', login);
            if (td != null) {
                mTransportManager.onConnectionFailed('Y', login, td, code, "Authorization failed, please check your login/password.", null);
            }
        } else if ("1213".equals(errorCode) || "1214".equals(errorCode) || "1218".equals(errorCode)) {
            showWebUnlockAlert();
        } else if ("1236".equals(errorCode)) {
            showWaitAlert();
        }
    }

    private void showWebUnlockAlert() {
        // Posted through IMplusApp.mHandler rather than built on the yah-auth worker; if no
        // activity is active when it runs, no dialog appears.
        IMplusApp.mHandler.post(new Runnable() {

            @Override
            public void run() {
                Activity act = IMplusApp.getActiveActivity();
                if (act != null) {
                    new SafeAlertDialog.Builder(act, "Yahoo authorization fail").setMessage(IMplusApp.getInstance().getResources().getString(R.string.yahoo_auth_handler_web_unlock_alert)).setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {

                        public void onClick(DialogInterface dialog, int whichButton) {
                            final Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://login.yahoo.com"));
                            // Started from the application object rather than from an activity, so
                            // Android requires FLAG_ACTIVITY_NEW_TASK.
                            browserIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            IMplusApp.getInstance().startActivity(browserIntent);
                        }
                    }).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {

                        public void onClick(DialogInterface dialog, int whichButton) {
                            // nothing
                        }
                    }).show();

                }
            }
        });
    }

    /**
     * Shows a message-only dialog, with no buttons set here, under the same active-activity
     * condition as showWebUnlockAlert.
     */
    private void showWaitAlert() {
        IMplusApp.mHandler.post(new Runnable() {

            @Override
            public void run() {
                Activity act = IMplusApp.getActiveActivity();
                if (act != null) {
                    new SafeAlertDialog.Builder(act, "Yahoo authorization fail").setMessage(IMplusApp.getInstance().getResources().getString(R.string.yahoo_auth_handler_wait_alert)).show();
                }
            }
        });
    }
}
