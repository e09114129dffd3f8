package de.evrizo.im.newvisual;

import android.content.ContentValues;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import de.evrizo.im.base.IMplusApp;
import de.evrizo.im.util.Logger;
import de.evrizo.im.util.ThemeUtils;
import de.evrizo.im.util.managers.SettingsManager;
import de.evrizo.im.util.managers.TransportSettings;
import de.evrizo.implusfull.R;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

/**
 * Google OAuth2 login in a WebView for the account "oldlogin". The code of the redirect is traded
 * for the tokens, which are stored; then the account is saved with the given options and
 * connected.
 */
public class GoogleOauth2Activity extends IMplusActivity {

    private static final String TOKEN_URL = "https://accounts.google.com/o/oauth2/token";

    private String login;
    private boolean autoConnect;
    private boolean emailNotif;
    private boolean saveHistory;
    private boolean codeReceived;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ThemeUtils.onActivityCreateSetTheme(this);
        setContentView(R.layout.google_oauth2_activity);

        Bundle extras = getIntent().getExtras();
        if (extras == null) {
            finish();
            return;
        }
        login = extras.getString("oldlogin");
        autoConnect = extras.getBoolean("autoconnect");
        emailNotif = extras.getBoolean("emailNotif");
        saveHistory = extras.getBoolean("saveHistory");

        WebView webView = (WebView) findViewById(R.id.webview);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                if (url != null && url.startsWith(GtalkConfActivity.REDIRECT_URI) && !codeReceived) {
                    codeReceived = true;
                    view.stopLoading();
                    String code = Uri.parse(url).getQueryParameter("code");
                    if (code == null) {
                        Logger.d("User denied Google authorization");
                        setResult(RESULT_CANCELED);
                        finish();
                    } else {
                        requestTokens(code);
                    }
                }
            }
        });
        webView.loadUrl(extras.getString("url"));
    }

    private void requestTokens(final String code) {
        new Thread("google-oauth-token") {
            public void run() {
                try {
                    HttpPost post = new HttpPost(TOKEN_URL);
                    List<NameValuePair> params = new ArrayList<NameValuePair>();
                    params.add(new BasicNameValuePair("code", code));
                    params.add(new BasicNameValuePair("client_id", SettingsManager.getStringProperty("oauth2_clientId", "")));
                    params.add(new BasicNameValuePair("client_secret", SettingsManager.getStringProperty("oauth2_clientSecret", "")));
                    params.add(new BasicNameValuePair("redirect_uri", GtalkConfActivity.REDIRECT_URI));
                    params.add(new BasicNameValuePair("grant_type", "authorization_code"));
                    post.setEntity(new UrlEncodedFormEntity(params));
                    JSONObject json = new JSONObject(EntityUtils.toString(new DefaultHttpClient().execute(post).getEntity()));
                    SettingsManager.setAccesToken("gtalk_accestoken", login, json.getString("access_token"));
                    SettingsManager.setRefreshToken("gtalk_refreshtoken", login, json.optString("refresh_token"));
                    IMplusApp.mHandler.post(new Runnable() {
                        public void run() {
                            saveAndConnect();
                        }
                    });
                } catch (Exception e) {
                    Logger.e("Google OAuth token request failed", e);
                    IMplusApp.mHandler.post(new Runnable() {
                        public void run() {
                            setResult(RESULT_CANCELED);
                            finish();
                        }
                    });
                }
            }
        }.start();
    }

    private void saveAndConnect() {
        Hashtable<String, String> trParams = new Hashtable<String, String>();
        trParams.put("tr", "G");
        trParams.put("login", login);
        trParams.put("autoconn", String.valueOf(autoConnect));
        trParams.put("emailnotifications", String.valueOf(emailNotif));
        trParams.put("savehistory", String.valueOf(saveHistory));
        trParams.put("isoauth", String.valueOf(true));
        ContentValues contValues = new ContentValues();
        Enumeration<String> en = trParams.keys();
        while (en.hasMoreElements()) {
            String key = en.nextElement();
            contValues.put(key, trParams.get(key));
        }
        if (TransportSettings.getInstance().addOrUpdateAccount(contValues, null)) {
            IMplusApp.getTransport().addNewTransport(trParams);
            IMplusApp.getTransport().startConnecting('G', login);
        }
        AccountsFragment.reInvalide = true;
        setResult(RESULT_OK);
        finish();
    }
}
