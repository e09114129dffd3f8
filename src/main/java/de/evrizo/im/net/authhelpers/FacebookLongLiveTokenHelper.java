package de.evrizo.im.net.authhelpers;

import com.facebook.AccessToken;

import de.evrizo.im.net.TransportDescriptor;
import de.evrizo.im.net.TransportManager;
import de.evrizo.im.util.Logger;
import de.evrizo.im.util.managers.SettingsManager;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.URLEncoder;

import org.apache.commons.lang.StringUtils;
import org.apache.http.HttpResponse;
import org.apache.http.StatusLine;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

/**
 * Asks Facebook for a long lived token based on the former short one.
 * The resulting data is processed thereafter by TransportManager.
 */
public class FacebookLongLiveTokenHelper {

    private TransportManager mTransportManager;

    public FacebookLongLiveTokenHelper(TransportManager tm) {
        this.mTransportManager = tm;
    }


    /**
     * A stored long lived token is sent straight away on the calling thread. Without one, the
     * short lived token is exchanged on a new thread, and login() returns before the exchange
     * finishes.
     */
    public void login(final String login) {

        if (StringUtils.isEmpty(SettingsManager.getFBLongLiveToken(login))) {
            new Thread("facebook-auth-refresh") {
                @Override
                public void run() {
                    AccessToken currentAccessToken = AccessToken.getCurrentAccessToken();
                    String shortLiveAccessToke = currentAccessToken != null ? currentAccessToken.getToken() : null;
                    // Without a short lived token there is nothing to exchange, but a login
                    // request is still attempted, with null data.
                    if (StringUtils.isNotBlank(shortLiveAccessToke)) {
                        FacebookAuthorizationData data = null;
                        try {
                            data = getAuthData(login, shortLiveAccessToke);

                            if (data != null) {
                                sendLoginRequest(login, data);
                            } else {
                                handleError(login, new FacebookAuthorizationData(shortLiveAccessToke));
                            }
                        } catch (Exception exc) {
                            Logger.d("FB token refresh ecxeption", exc);
                            handleError(login, new FacebookAuthorizationData(shortLiveAccessToke));
                        }

                    } else {
                        throwErrorConnection(login);
                    }
                }
            }.start();
        } else {
            sendLoginRequest(login, new FacebookAuthorizationData(SettingsManager.getFBLongLiveToken(login)));
        }

    }


    /**
     * Every value is URL-encoded. A missing FB_APP_ID or FB_SECRET_KEY setting is sent as an empty
     * parameter rather than stopping the request.
     */
    private HttpGet makeTokenRequestURL(String login, String tokenToExchange) throws Exception{

        StringBuilder postUrl = new StringBuilder();

        postUrl.append("client_id=").append(URLEncoder.encode(SettingsManager.getStringProperty("FB_APP_ID", "")));
        postUrl.append("&client_secret=").append(URLEncoder.encode(SettingsManager.getStringProperty("FB_SECRET_KEY", "")));
        postUrl.append("&grant_type=").append(URLEncoder.encode("fb_exchange_token"));
        postUrl.append("&fb_exchange_token=").append(URLEncoder.encode(tokenToExchange));
        HttpGet httpGet = new HttpGet("https://graph.facebook.com/oauth/access_token?" + postUrl);

        return httpGet;
    }

    private FacebookAuthorizationData getAuthData(String login, String token) throws Exception {
        FacebookAuthorizationData data;
        HttpClient httpclient = new DefaultHttpClient();
        HttpResponse response = httpclient.execute(makeTokenRequestURL(login, token));
        StatusLine statusLine = response.getStatusLine();

        // Only status 200 produces data. Any other status returns null, which login() treats as a
        // failed exchange.
        if ( statusLine.getStatusCode() == 200 ) {
            String responseString = readHTTPResponse(response);
            data = new FacebookAuthorizationData(parseToken(responseString, login));

        } else {
            // The error body is read and the content stream closed, so the response is not left
            // open.
            readHTTPResponse(response);
            response.getEntity().getContent().close();
            data = null;
        }

        return data;
    }

    /**
     * Parses the "key=value&..." response, stores the received access token
     * and returns the stored long lived token.
     */
    private String parseToken(String responseString, String login) {
        // Example: "access_token=abc&expires=5183999" stores "abc" as the long lived token. A key
        // without '=' gets an empty value. If access_token appears twice, the last one wins. Only
        // the text up to the next '=' is kept as the value.
        String[] params = responseString.split("&");

        if (params.length > 0) {
            for (int i = 0;i< params.length; i++) {
                String[] keyValue = params[i].split("=");
                if (keyValue.length > 0) {
                    String key = keyValue[0];
                    String value= keyValue.length > 1 ? keyValue[1] : "";
                    if (StringUtils.equals(key, "access_token")) {
                        SettingsManager.setFBLongLiveToken(login, value);
                    }

                    // The expires value is read but not used.
                    if (StringUtils.equals(key, "expires")) {
                    }
                }

            }
        }

        // If the reply had no access_token key, whatever was already stored is returned, possibly
        // empty or null.
        return SettingsManager.getFBLongLiveToken(login);
    }

    private String readHTTPResponse(HttpResponse response) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        response.getEntity().writeTo(out);
        out.close();
        return out.toString();
    }

    private void sendLoginRequest(String login, FacebookAuthorizationData data) {
        // A request is sent only while the descriptor exists and is connected or in progress;
        // otherwise it is dropped. A missing descriptor is not logged.
        TransportDescriptor tf = mTransportManager.getDescriptor('F', login);
        if (tf != null) {
            if (tf.isConnectedORInProgress()) {
                Logger.d("send request to login from FacebookTokenHelper, lgn: " + login);
                String req = mTransportManager.getLoginRequest('F', login, mTransportManager.getGlobalStatus(), mTransportManager.getGlobalStatusPsm(-1), null, null, data);
                mTransportManager.sendSafeRequest(req);
            } else
                Logger.d("FacebookLongLiveTokenHelper.sendLoginRequest ignored, state = " + tf.getState());
        }
    }

    private void handleError(String login, FacebookAuthorizationData data) {
        Logger.d("FacebookLongLiveTokenHelper.handle connection error and try login with old token");
        sendLoginRequest(login, data);
    }

    private void throwErrorConnection(String login) {
        Logger.d("FacebookLongLiveTokenHelper.handle throw error connection");
        // Null data means the login request carries no Facebook token.
        sendLoginRequest(login, null);
    }

    /**
     * Holds one token: either the exchanged long lived one or the short lived fallback.
     */
    public class FacebookAuthorizationData {

        public String token;

        public FacebookAuthorizationData(String token) {
            this.token = token;
        }
    }

}
