/*
 * Runs VK OAuth sign-in inside a WebView and turns a successful redirect into a saved, connecting
 * account. onCreate reads the account options and the oauth_url from the launching intent, wipes
 * cookies and loads the page. Each page start goes to parseUrl, which hands a redirect carrying
 * access_token to VKAuthHelper or cancels on a user denial. The helper reports back through the
 * listener methods: nameReceived can replace screenName, and finishActivity saves settings built
 * from the stored fields and starts connecting transport '4'. Back presses and helper failures end
 * with RESULT_CANCELED.
 */
package de.evrizo.im.newvisual;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.widget.Toast;

import com.elvaza.kate.api.Auth;
import com.elvaza.kate.api.VKAuthHelper;
import com.elvaza.kate.api.VKAuthListener;

import de.evrizo.im.base.IMplusApp;
import de.evrizo.im.net.TransportManager;
import de.evrizo.im.util.Informer;
import de.evrizo.im.util.Logger;
import de.evrizo.im.util.ThemeUtils;
import de.evrizo.im.util.managers.TransportSettings;
import de.evrizo.implusfull.R;

import java.util.Enumeration;
import java.util.Hashtable;

import org.apache.commons.lang.StringUtils;

public class VKOauth2Activity extends IMplusActivity implements VKAuthListener {
    private WebView mWebView;
    /**
     * Account options copied from the intent extras in onCreate and written out by
     * saveTransportSettings; screenName can later be overwritten by nameReceived.
     */
    private String screenName;
    private boolean autoConnect;
    private boolean history;
    private String encoding;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ThemeUtils.onActivityCreateSetTheme(this);
        setContentView(R.layout.google_oauth2_activity);

        mWebView = (WebView) findViewById(R.id.webview);
        mWebView.getSettings().setJavaScriptEnabled(true);
        mWebView.clearCache(true);
        // The HTMLOUT bridge is what the javascript: URL in onPageFinished calls to send the page
        // markup back for logging.
        mWebView.addJavascriptInterface(new MyJavaScriptInterface(), "HTMLOUT");
        mWebView.setWebViewClient(new WebViewClient());

        // Removing all cookies means no earlier VK session is reused, so the login form is shown
        // again.
        CookieSyncManager.createInstance(this);
        CookieManager cookieManager = CookieManager.getInstance();
        cookieManager.removeAllCookie();

        // Below API 11 form data and password saving are turned off and cleared so typed
        // credentials are not kept by the WebView.
        if (Build.VERSION.SDK_INT < 11) {
            mWebView.getSettings().setSaveFormData(false);
            mWebView.getSettings().setSavePassword(false);
            mWebView.clearFormData();
            Logger.d("webview's form data was cleared");
        }

        Intent intent = getIntent();
        // With no intent or no extras nothing is loaded and the options keep their defaults.
        if (intent != null) {
            Bundle bundle = intent.getExtras();
            if (bundle != null) {
                screenName = bundle.getString("screenname");
                autoConnect = bundle.getBoolean("autoconnect");
                history = bundle.getBoolean("history");
                encoding = bundle.getString("encoding");

                String url = bundle.getString("oauth_url");
                mWebView.loadUrl(url);
            }
        }
    }

    class WebViewClient extends android.webkit.WebViewClient {
        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            // the access token is cut off before logging
            Logger.v("VK.onPageStarted: " + (url != null && url.contains("access_token=")
                    ? url.substring(0, url.indexOf("access_token=")) : url));

            super.onPageStarted(view, url, favicon);
            // Checking on page start catches the token redirect as soon as navigation begins.
            parseUrl(url);
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            // Only redirect pages carrying neither a token nor a user denial, such as other error
            // responses, have their HTML dumped to the log.
            if ((url.startsWith(Auth.redirect_url) || url.startsWith(Auth.redirect_url_safe)) && !url.contains("access_token=") && !url.contains("error_reason=user_denied")) {
                Logger.d("redirect url: " + url);
                mWebView.loadUrl("javascript:window.HTMLOUT.showHTML('<head>'+document.getElementsByTagName('html')[0].innerHTML+'</head>');");
            }
        }
    }

    private void parseUrl(String url) {
        if (!StringUtils.isEmpty(url) && (url.startsWith(Auth.redirect_url) || url.startsWith(Auth.redirect_url_safe))) {
            // A URL with access_token is handled as success even if it also contained a denial
            // marker.
            if (url.contains("access_token=")) {
                new VKAuthHelper(url, this).start();
            } else if (url.contains("error_reason=user_denied")) {
                // show alert (user denied)
                Informer.buildToast(getString(de.evrizo.R.string.service_detailed_name_vkontakte),
                        getString(de.evrizo.R.string.user_denied_native_authorization), Toast.LENGTH_LONG).show();
                Logger.d("User denied VK authorization");
                setResult(RESULT_CANCELED, new Intent());
                finish();
            }
        }
    }

    @Override
    public void finishActivity(TransportManager transport, String login, Intent resultIntent) {
        saveTransportSettings(login);
        // The same transport id '4' is stored as "tr" in saveTransportSettings.
        transport.startConnecting('4', login);
        setResult(RESULT_OK, resultIntent);
        finish();
    }

    private void saveTransportSettings(String login) {
        Hashtable<String, String> trParams = new Hashtable<String, String>();
        trParams.put("tr", String.valueOf('4'));
        trParams.put("login", login);
        // The screen key is left out entirely when no name is known.
        if (StringUtils.isNotEmpty(screenName)) {
            trParams.put("screen", screenName);
        }
        trParams.put("autoconn", String.valueOf(autoConnect));
        trParams.put("savehistory", String.valueOf(history));
        // encoding and login must be non-null, since Hashtable.put throws NullPointerException for
        // a null value.
        trParams.put("encoding", encoding);
        trParams.put("isoauth", String.valueOf(true));

        // Every map entry is copied into ContentValues, so the stored account row and the
        // transport map get the same keys.
        ContentValues contValues = new ContentValues();
        Enumeration<String> en = trParams.keys();
        while (en.hasMoreElements()) {
            String key = en.nextElement();
            String value = trParams.get(key);
            Logger.i("Put:: key: " + key + ";value: " + value);
            contValues.put(key, value);
        }
        // When an existing account is updated, no second transport is registered.
        if (TransportSettings.getInstance().addOrUpdateAccount(contValues, null)) {
            // new account
            IMplusApp.getTransport().addNewTransport(trParams);
        }
        // rebuild accounts
        AccountsFragment.reInvalide = true;

    }

    @Override
    public void nameReceived(String name) {
        screenName = name;
    }

    @Override
    public void finishActivityByException(Exception e) {
        Logger.e("Can't process URL during VK login", e);
        setResult(RESULT_CANCELED, new Intent());
        finish();
    }

    @Override
    public Activity getActivity() {
        return this;
    }

    class MyJavaScriptInterface {
        @JavascriptInterface
        public void showHTML(String html) {
            Logger.d("inner html:" + html);
        }
    }

    /**
     * The WebView is stopped, freed and dropped before finishing, and the cancel result carries no
     * intent, unlike the other cancel paths.
     */
    @Override
    public void onBackPressed() {
        if (mWebView != null) {
            mWebView.stopLoading();
            mWebView.freeMemory();
            mWebView = null;
        }
        setResult(RESULT_CANCELED);
        finish();
    }
}
