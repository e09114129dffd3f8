/*
 * Keeps the user on a captcha page until it is solved. Back and the home button only show a toast
 * instead of closing the screen. The activity finishes itself when the web view starts loading a
 * URL that contains the captcha handler path.
 */
package de.evrizo.im.newvisual;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.MenuItem;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import de.evrizo.im.util.Informer;
import de.evrizo.im.util.Logger;
import de.evrizo.implusfull.R;

/**
 * Activity, which loads the captcha page for VK from the intent url
 * and finishes once the page redirects to the captcha handler.
 */

public class VKCAPTCHAActivity extends IMplusActivity {

	private WebView mWebView;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_vk_captcha);

		mWebView = (WebView) findViewById(R.id.captcha_web_view);
		mWebView.getSettings().setJavaScriptEnabled(true);
		mWebView.clearCache(true);

		mWebView.setWebViewClient(new CaptchaWebClient());

		Intent intent = getIntent();
		if (intent != null) {
			// With no data URI, String.valueOf yields the text "null", and that text is what gets
			// loaded.
			String url = String.valueOf(intent.getData());
			mWebView.loadUrl(url);
		}
	}

	@Override
	public void onBackPressed() {
		// super is not called, so pressing back never closes the screen.
		Logger.d("+ " + getClass().getSimpleName() + ".onBackPressed();");
		Informer.buildToast(getString(de.evrizo.R.string.service_detailed_name_vkontakte), getString(de.evrizo.R.string.captcha_needed_toast_text), Toast.LENGTH_LONG).show();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result;
		switch (item.getItemId()) {
			case android.R.id.home:
				Informer.buildToast(getString(de.evrizo.R.string.service_detailed_name_vkontakte), getString(de.evrizo.R.string.captcha_needed_toast_text), Toast.LENGTH_LONG).show();
				result = true;
				break;
			default:
				result = super.onOptionsItemSelected(item);
				break;
		}
		return result;
	}

	private class CaptchaWebClient extends WebViewClient {

		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			super.onPageStarted(view, url, favicon);
			Logger.d("Captcha url " + url);
			// Checked when a page starts loading, so the screen closes as soon as the redirect
			// begins, before the handler page renders.
			if (url != null && url.contains("gate/vk/captcha/handler")) {
				finish();
			}
		}
	}
}
