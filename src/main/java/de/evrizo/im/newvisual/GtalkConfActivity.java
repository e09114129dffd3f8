package de.evrizo.im.newvisual;

import android.net.Uri;

import de.evrizo.im.net.TransportManager;
import de.evrizo.im.util.managers.SettingsManager;

/**
 * Google account configuration. The account logs in with OAuth tokens; when they are missing the
 * connection fails with code 19 and the notification leads to GoogleOauth2Activity.
 */
public class GtalkConfActivity extends TransportConfActivity {

    static final String AUTH_URL = "https://accounts.google.com/o/oauth2/auth";
    static final String REDIRECT_URI = "http://localhost";

    {
        // The picker and the other callers open this screen for a new account without extras.
        tr = 'G';
        trname = TransportManager.getTransportName('G');
    }

    /**
     * The OAuth2 login page; client id and scope come from the gate (feature gtalkOAuth).
     */
    public static String makeAuthRequest() {
        return Uri.parse(AUTH_URL).buildUpon()
                .appendQueryParameter("response_type", "code")
                .appendQueryParameter("client_id", SettingsManager.getStringProperty("oauth2_clientId", ""))
                .appendQueryParameter("scope", SettingsManager.getStringProperty("oauth2_scope", ""))
                .appendQueryParameter("redirect_uri", REDIRECT_URI)
                .build().toString();
    }
}
