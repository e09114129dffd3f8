/*
 * Shows a single ad in a full-screen WebView. loadWebView reads a bundled HTML template, cuts a
 * JSON value out of a script-style response string, writes it into the template as a JavaScript
 * literal, builds a base URL with query parameters, and loads it. mOriginalUrl keeps that URL so
 * the inner client can keep zoom off for the ad page. The client posts this view as a 60-second
 * timeout and shows a progress dialog on each page start, and cancels both on finish or error.
 * Link taps never navigate in place. Call setHelper first to send the real site id, and call
 * cleanup on teardown.
 */
package com.mividor.mobile.hyperlocalad;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.MailTo;
import android.net.Uri;
import android.telephony.TelephonyManager;
import android.text.Html;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.RelativeLayout;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URLDecoder;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

class SingleAdMIPView extends RelativeLayout implements DialogInterface.OnKeyListener, Runnable {
	
	private static final int WEBVIEW_TIMEOUT = 60; // In Seconds
	
	/**
	 * Already has a query string, so loadWebView appends with '&'; the client uses it as a prefix
	 * test for the ad page.
	 */
	private static final String AD_URL = "file:///singleAd.html?mode=mip";
	
	private WebView mWebView;
	
	private WebViewClient mWebViewClient; 
	
	/**
	 * URL of the last load, query parameters included; zoom stays off while it loads.
	 */
	private String mOriginalUrl; 
	
	private ProgressDialog mProgressDialog; 
	
	// Supplies the site id
	private HyperLocalAdViewHelper mHelper = null;
	
	public SingleAdMIPView(Context context) {
		super(context);
		init();
	}
	
	public SingleAdMIPView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}
	
	public SingleAdMIPView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);	
		init();
	}
	
	public void setHelper(HyperLocalAdViewHelper helper) {
		mHelper = helper;
	}
	
	/**
	 * Call on teardown, or a timeout posted by onPageStarted can still run and raise the error
	 * alert.
	 */
	public void cleanup() {
		// Removes any pending timeout callback.
		mWebView.removeCallbacks(this);
	}
	
	@SuppressWarnings("deprecation")
	private void init() {
		mWebViewClient = new SingleAdWebViewClient();
		
		mWebView = new WebView(getContext());
		mWebView.setScrollBarStyle(WebView.SCROLLBARS_INSIDE_OVERLAY);
		mWebView.setHorizontalScrollBarEnabled(false);
		mWebView.setHorizontalScrollbarOverlay(false);
		mWebView.setVerticalScrollBarEnabled(false);
		mWebView.setVerticalScrollbarOverlay(false);
		mWebView.setWebViewClient(mWebViewClient);
		WebSettings settings = mWebView.getSettings();
		//Enabling javascript inside webview
		settings.setJavaScriptEnabled(true);
		settings.setJavaScriptCanOpenWindowsAutomatically(true);
		settings.setBuiltInZoomControls(false);
		
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.FILL_PARENT,
				RelativeLayout.LayoutParams.FILL_PARENT);
		
		this.addView(mWebView, params);
	}
	
	// Dismisses the progress, if active
	private void dismissProgressDialog() {
		if (mProgressDialog != null) {
			mProgressDialog.dismiss();
			mProgressDialog = null;
		}
	}
	
	// Shows progress dialog
	private void showProgressDialog() {
		// Closing the old dialog first keeps repeated page starts from stacking dialogs.
		dismissProgressDialog();

		mProgressDialog = new ProgressDialog(getContext());
		mProgressDialog.setIndeterminate(true);
		mProgressDialog.setMessage("Loading");
		mProgressDialog.setOnKeyListener(this);
		mProgressDialog.show();
	}
	
	// Parses the JSON value and writes it back out as a JavaScript literal
	private static String toScriptLiteral(String json) throws JSONException {
		Object value = new JSONTokener(json).nextValue();
		if (value instanceof JSONObject || value instanceof JSONArray) {
			return value.toString();
		}
		if (value instanceof String) {
			return JSONObject.quote((String) value);
		}
		return String.valueOf(value);
	}
	
	/**
	 * result must hold the text "var _global_pubAPIResponse = " followed by a JSON value on the
	 * same line; time is passed through as the time query parameter.
	 */
	public void loadWebView(String uid, String result, long time) {
		try {
			InputStream inputStream = SingleAdMIPView.class.getClassLoader().getResourceAsStream("com/mividor/mobile/hyperlocalad/ui/singleAd.html");
			byte[] buffer = new byte[4096];
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			int length;
			while((length = inputStream.read(buffer)) != -1)
				baos.write(buffer, 0, length);
			String str = new String(baos.toByteArray());
			inputStream.close();
			baos.close();
			
			// Replace uuid variable
			str = str.replace("var _global_uuid = \"\";", "var _global_uuid =\"" + uid + "\";");
			
			result = result.trim();
			String varName = "var _global_pubAPIResponse = ";
			// The JSON runs from after the marker to the next newline, or to the end: for "x\nvar
			// _global_pubAPIResponse = {\"a\":1}\ny", jsonStr is {"a":1}. The earlier trim removes
			// a trailing newline, so a final line ends at the string's end.
			int startIndex = result.indexOf(varName);
			int endIndex = result.indexOf("\n", startIndex);
			if (endIndex == -1) {
				endIndex = result.length();
			}
			String jsonStr = result.substring(startIndex + varName.length(), endIndex);
			
			// Replace API response
			str = str.replace("var _global_pubAPIResponse = \"\";",
					"var _global_pubAPIResponse = " + toScriptLiteral(jsonStr) + ";");
			
			if(ImpressionTracker.ENABLE_TEST_MODE) {
				str = str.replace("TEST_MODE:false", "TEST_MODE:true");
			}
			
			StringBuilder strBuilder = new StringBuilder(AD_URL);
			strBuilder.append("&androidSDK=true");
			if(!ImpressionTracker.ENABLE_TEST_MODE && mHelper != null)
				strBuilder.append("&appid=" + mHelper.getSiteId());
			else
				strBuilder.append("&appid=ADTEST");
			strBuilder.append("&time=" + time);
			
			// phone=true is added only when the device reports a phone type other than none.
			TelephonyManager telManager = (TelephonyManager)getContext().getSystemService(Context.TELEPHONY_SERVICE);
			if(telManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE)
				strBuilder.append("&phone=true");
			
			// Coordinates are found by plain text search, only in the form "searchLat":"34.1" with
			// no space after the colon, which gives searchLat=34.1. A numeric or spaced form is
			// skipped and the parameter is left out.
			startIndex = jsonStr.indexOf("\"searchLat\":\"");
			if (startIndex != -1) {
				startIndex += "\"searchLat\":\"".length();
				endIndex = jsonStr.indexOf("\"", startIndex);
				strBuilder.append("&searchLat=").append(
						jsonStr.substring(startIndex, endIndex));
			}
			startIndex = jsonStr.indexOf("\"searchLon\":\"");
			if (startIndex != -1) {
				startIndex += "\"searchLon\":\"".length();
				endIndex = jsonStr.indexOf("\"", startIndex);
				strBuilder.append("&searchLon=").append(
						jsonStr.substring(startIndex, endIndex));
			}
			mOriginalUrl = strBuilder.toString();
			// The template is loaded as in-memory HTML, with mOriginalUrl as both the base URL and
			// the history URL.
			mWebView.loadDataWithBaseURL(mOriginalUrl, str, "text/html", "utf-8", mOriginalUrl);
		} catch(IOException e) {
			e.printStackTrace();
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Timeout handler posted by onPageStarted. It stops the load and the dialog, and shows the
	 * alert only when progress is below 100.
	 */
	public void run() {
		int progress = mWebView.getProgress();
		mWebView.stopLoading();
		mWebView.removeCallbacks(this);
		if(progress != 100) {
			AlertDialog.Builder alert = new AlertDialog.Builder(getContext());
			alert.setTitle("Error");
			alert.setMessage("Page failed to load.");
			alert.setPositiveButton("OK", null);
			alert.show();
		} 
		dismissProgressDialog();
	}

	@Override
	public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			dismissProgressDialog();
			return true;
		}
		// Return false and let dispatcher call onKeyDown for other keys
		return false;
	}
	
	private class SingleAdWebViewClient extends WebViewClient {
		// Once the webpage is loaded, the history is cleared  
		@Override
		public void onPageFinished(WebView view, String url) {
			super.onPageFinished(view, url);
			// Once the ad page has loaded, the WebView history is cleared.
			if(url.startsWith(AD_URL)) {
				// Clearing the single ad page from the history
				mWebView.clearHistory();
			}
			// Every finished page cancels all posted timeouts and closes the dialog.
			mWebView.removeCallbacks(SingleAdMIPView.this);
			dismissProgressDialog();
		}

		// Monitor the started/stop. 
		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			super.onPageStarted(view, url, favicon);

			// Set the Zoom features. 
			// If The current url loading is same as the initial request.. do not allow zooming, else allow zooming 
			// Do not allow zooming for initial ad request, since we are taking care of the zooming in html
			if (url.equals(mOriginalUrl) || url.startsWith(AD_URL)) {
				mWebView.getSettings().setBuiltInZoomControls(false);
			} else {
				mWebView.getSettings().setBuiltInZoomControls(true);
			}
			
			// If the URL is google maps, disconnect and launch google maps.
			if (url.startsWith("http://maps.google.com")) {
				mWebView.stopLoading();
				Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
				mWebView.getContext().startActivity(intent);
			} else {
				mWebView.postDelayed(SingleAdMIPView.this, WEBVIEW_TIMEOUT * 1000);
				showProgressDialog();
			}
		}

		// Called when page is not loaded
		@Override
		public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
			// Cancel the timeout
			super.onReceivedError(view, errorCode, description, failingUrl);
			// Cancels the timeout so run does not follow with its own alert.
			mWebView.removeCallbacks(SingleAdMIPView.this);
			dismissProgressDialog();
		}
		
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			// Unlike the listings view, no click is reported; the number is reduced to digits, so
			// "tel:+1 (555) 010-1234" dials "tel:15550101234".
			if (url.startsWith("tel:")) {
				String phone = "tel:" + url.replaceAll("[^0-9]", "");
				Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(phone));
				try {
					mWebView.getContext().startActivity(intent);
				} catch (ActivityNotFoundException e) {
					e.printStackTrace();
				}
			} else if(url.startsWith("mailto:")) {
				try {
					// The To and Cc values are split on commas into the arrays the send intent
					// expects.
					MailTo mailTo = MailTo.parse(url);
					Intent mail = new Intent(android.content.Intent.ACTION_SEND);
					String cc = mailTo.getCc();
					if(cc != null) {
						String[] ccArray = cc.trim().split(",");
						if(ccArray.length > 0) {
							mail.putExtra(android.content.Intent.EXTRA_CC, ccArray);
						}
					}
					String to = mailTo.getTo();
					if(to != null) {
						String[] toArray = to.trim().split(",");
						if(toArray.length > 0) {
							mail.putExtra(android.content.Intent.EXTRA_EMAIL, toArray);
						}
					}
					String subject = mailTo.getSubject();
					if(subject != null) {
						mail.putExtra(android.content.Intent.EXTRA_SUBJECT, subject);
					}
					String body = mailTo.getBody();
					if(body != null) {
						// When the link carries a URL, read the body straight from the raw mailto link
						if(url.contains("http")) {
							// Adding 5 skips "body="; the body is the decoded text up to
							// "&subject=", or to the end if that is absent.
							int startIndex = url.indexOf("body=");
							if (startIndex !=  -1) {
								startIndex += 5;
								int endIndex = url.indexOf("&subject=");
								if (endIndex == -1) {
									body = URLDecoder.decode(url.substring(startIndex));
								} else {
									body = URLDecoder.decode(
											url.substring(startIndex, endIndex));
								}
							}
						}
						// One host name in the body is swapped before the body is converted from
						// HTML to styled text.
						mail.putExtra(android.content.Intent.EXTRA_TEXT, Html.fromHtml(body.replace("m.yp.com", "www.yellowpages.com")));
					}
					mail.setType("text/html");
					mWebView.getContext().startActivity(mail);
				} catch(Exception e) {
					// Any failure while building the email falls back to a plain VIEW of the
					// mailto URL; an exception from this fallback is not caught.
					Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
					mWebView.getContext().startActivity(intent);
				}
			} else {
				// Any other URL goes to a VIEW intent; this call has no catch, unlike the tel
				// branch.
				Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
				mWebView.getContext().startActivity(intent);
			}
			return true;
		}
	}

}
