/*
 * Hosts a web view that loads the authorize URL passed as "wlm_url", and keeps the form choices
 * from the intent extras: screen name, auto-connect, earlier messages, history and encoding. Page
 * handling is left to OauthWebViewClient, which receives this activity. saveTransportSettings
 * stores an OAuth account under transport 'K' with those choices. Cookies are cleared on creation
 * and on destruction, so each sign-in starts without a previous session.
 */
package de.evrizo.im.newvisual;

import android.content.ContentValues;
import android.os.Bundle;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.WebView;

import de.evrizo.im.base.IMplusApp;
import de.evrizo.im.newvisual.components.WaitDialog;
import de.evrizo.im.util.Logger;
import de.evrizo.im.util.common.AccountStorage;
import de.evrizo.implusfull.R;

import java.io.ByteArrayOutputStream;
import java.util.Enumeration;
import java.util.Hashtable;

import org.apache.http.HttpResponse;

public class SkypeOauth2Activity extends IMplusActivity {

	private WebView mWebView;
	WaitDialog progressDialog;

	String screenName;
	private boolean autoConnect, prevMessages, saveHistory;
	private String encoding;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		com.google.android.gcm.a_2.c(this);

		setContentView(R.layout.google_oauth2_activity);

		// Assumes the intent carries extras; every value is read once, here.
		final Bundle extras = getIntent().getExtras();

		final String authUrl = extras.getString("wlm_url");

		screenName = extras.getString("screenname");
		autoConnect = extras.getBoolean("autoconnect");
		prevMessages = extras.getBoolean("prevmessages");
		saveHistory = extras.getBoolean("history");
		encoding = extras.getString("encoding");

		mWebView = (WebView) findViewById(R.id.webview);
		mWebView.setVisibility(View.VISIBLE);
		mWebView.getSettings().setJavaScriptEnabled(true);

		CookieSyncManager.createInstance(this);
		CookieManager cookieManager = CookieManager.getInstance();
		// Clearing cookies before the first load means a previous sign-in session is not reused.
		cookieManager.removeAllCookie();

		mWebView.setWebViewClient(new OauthWebViewClient(this));
		mWebView.loadUrl(authUrl);

		// The wait dialog is only configured here; this class never shows it.
		progressDialog = new WaitDialog(SkypeOauth2Activity.this);
		progressDialog.setMessage(getString(R.string.processing));
		progressDialog.setIndeterminate(true);
		progressDialog.setCancelable(true);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		CookieManager cookieManager = CookieManager.getInstance();
		cookieManager.removeAllCookie();
	}

	/**
	 * Every value is stored as a string, and "isoauth" is always "true". The account list is
	 * flagged for refresh whether or not the storage write succeeded.
	 */
	final void saveTransportSettings(String accountName) {
		Hashtable settings = new Hashtable();
		settings.put("tr", String.valueOf('K'));
		settings.put("login", accountName);
		if (a.a.a.a.f.m(screenName)) {
			settings.put("screen", screenName);
		}

		settings.put("autoconn", String.valueOf(autoConnect));
		settings.put("savehistory", String.valueOf(saveHistory));
		settings.put("earliermessages", String.valueOf(prevMessages));
		settings.put("encoding", encoding);

		settings.put("isoauth", String.valueOf(true));

		ContentValues cv = new ContentValues();

		for (Enumeration patameters = settings.keys(); patameters.hasMoreElements();) {
			String propertyName = (String) patameters.nextElement();
			String parameterValue = (String) settings.get(propertyName);
			Logger.debug("Put::" + " key: " + propertyName + ";" + "value: " + parameterValue);
			cv.put(propertyName, parameterValue);
		}
		AccountStorage.beginUpdate();
		final boolean res = AccountStorage.save(cv, null);
		if (res) {
			IMplusApp.getAccountManager().saveAccountParams(settings);
		}
		AccountsFragment.needsRefresh = true;
	}

	/**
	 * Stops and releases the web view, then finishes with RESULT_CANCELED. Errors while releasing
	 * are ignored, so the screen still closes.
	 */
	@Override
	public void onBackPressed() {
		try {
			if (mWebView != null) {
				mWebView.stopLoading();
				mWebView.freeMemory();
				mWebView = null;
			}
		} catch (Exception ignore) {
		}
		setResult(RESULT_CANCELED);
		finish();
	}

	/**
	 * Buffers the whole entity and decodes it with the platform default charset. Any failure is
	 * rethrown unchanged through sneakyThrow.
	 */
	final String readHTTPResponse(HttpResponse response) {
		final ByteArrayOutputStream baos = new ByteArrayOutputStream();
		try {
			response.getEntity().writeTo(baos);
			baos.close();
		} catch (Throwable t) {
			throw sneakyThrow(t);
		}
		return baos.toString();
	}

	// rethrows any throwable, checked ones included, without wrapping it
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		throw (T) thrown;
	}
}
