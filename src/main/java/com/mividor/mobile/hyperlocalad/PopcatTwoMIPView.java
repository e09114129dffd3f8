/*
 * Shows a full-screen WebView that renders a bundled HTML page for one listing chosen from a set
 * of search results. loadWebView reads the template from the classpath, writes the visitor id and
 * the results JSON into its script, builds a base URL with query parameters, and loads it.
 * mOriginalUrl keeps that URL so the inner client can tell the bundled page from pages it links
 * to. The client posts this view as a timeout and shows a progress dialog on each page start, and
 * cancels both on finish or error. Every link tap goes to another activity instead of loading in
 * place. Call setHelper before loadWebView to get impression reporting and the real site id, and
 * call cleanup on teardown.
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
import android.os.Build;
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
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class PopcatTwoMIPView extends RelativeLayout implements DialogInterface.OnKeyListener, Runnable {
	
	/**
	 * Used in onPageStarted as WEBVIEW_TIMEOUT * 1000, so run is posted 60000 ms after each page
	 * start.
	 */
	private static final int WEBVIEW_TIMEOUT = 60; // In Seconds
	
	/**
	 * Already has a query string, so every later parameter is appended with '&'; onPageStarted and
	 * onPageFinished use it as a prefix test for the bundled page.
	 */
	private static final String POPCAT_URL = "file:///popcat2.html?mode=listings";
	
	private WebView mWebView;
	
	private WebViewClient mWebViewClient; 
	
	/**
	 * URL of the last load, query parameters included; onPageStarted keeps built-in zoom off while
	 * this exact URL loads.
	 */
	private String mOriginalUrl; 
	
	/**
	 * Null whenever no dialog is showing; dismissProgressDialog resets it, so at most one dialog
	 * is held at a time.
	 */
	private ProgressDialog mProgressDialog; 
	
	// Supplies the site id and the current search results
	private HyperLocalAdViewHelper mHelper = null;
	
	/**
	 * Set only by the three-argument loadWebView and cleared by the URL overload; while null, tel
	 * taps are dialed without being matched to a listing for click reporting.
	 */
	private SearchResults mSearchResults = null;
	
	public PopcatTwoMIPView(Context context) {
		super(context);
		init();
	}
	
	public PopcatTwoMIPView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}
	
	public PopcatTwoMIPView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);	
		init();
	}
	
	public void setHelper(HyperLocalAdViewHelper helper) {
		mHelper = helper;
	}
	
	/**
	 * Call on teardown; otherwise a timeout posted by onPageStarted still calls run later and can
	 * raise the error alert.
	 */
	public void cleanup() {
		// Removes any pending timeout callback.
		mWebView.removeCallbacks(this);
	}
	
	@SuppressWarnings("deprecation")
	private void init() {
		mWebViewClient = new PopcatTwoWebViewClient();
		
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
		// Back on the dialog goes to onKey, which only closes it; the load and its timeout go on.
		mProgressDialog.setOnKeyListener(this);
		mProgressDialog.show();
	}
	
	/**
	 * The url must already contain a '?' because "&androidSDK=true" is added directly.
	 * mOriginalUrl gets the same string so zoom stays off for it, and mSearchResults is cleared so
	 * tel taps are not matched against older results.
	 */
	public void loadWebView(String url) {
		mOriginalUrl = url+"&androidSDK=true";
		mSearchResults = null;
		mWebView.loadUrl(url+"&androidSDK=true");
	}
	
	public void loadWebView(String uid, SearchResults searchResults, int selectedIndex) {
		try {
			// Impressions are sent only when a helper is set and the tracker's flag is false;
			// setting the flag afterwards stops a reload from reporting them again. selectedIndex
			// must be a valid index into the listings.
			if(mHelper != null) {
				ImpressionTracker tracker = ImpressionTracker.getInstance();
				// Check the flag to see if this is second time MIP view, if so we already reported the impressions
				if(tracker.getIsSecondVisit() == false) {
					String category = mHelper.getCurrentSearchResults().getCategory().getName();
					tracker.mipPageRequested(searchResults, searchResults.getSearchListings().get(selectedIndex), category);
					tracker.reportImpressions(getContext());
					tracker.setIsSecondVisit(true);
				}
			}
			
			// Backup the search results
			mSearchResults = searchResults;
			
			// The template is read whole in 4096-byte chunks; new String decodes it with the
			// platform default charset.
			InputStream inputStream = PopcatTwoMIPView.class.getClassLoader().getResourceAsStream("com/mividor/mobile/hyperlocalad/ui/popcat2.html");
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
			
			// On API level 7 only, one CSS shadow rule is removed from the template text.
			if(Build.VERSION.SDK_INT == 7) {
				str = str.replace(";-webkit-box-shadow:0 -2px 5px rgba(0,0,0,0.7)", "");
			}
			
			// The script gets {"searchListings": [...], "metaProperties": {...}} as a literal in
			// place of its empty-string placeholder; replace needs the placeholder text to match
			// exactly, otherwise the template is left as it was.
			JSONObject metaProperties = searchResults.getMetaPropertiesJSON();
			JSONArray searchListings = searchResults.getSearchListingJSON();
			JSONObject jsonObject = new JSONObject();
			jsonObject.put("searchListings", searchListings);
			jsonObject.put("metaProperties", metaProperties); 
			// Replace API response
			str = str.replace("var _global_pubAPIResponse = \"\";",
					"var _global_pubAPIResponse = " + jsonObject.toString() + ";");
			
			// Test mode also sets the page flag and sends appid=ADTEST rather than the helper's
			// site id.
			if(ImpressionTracker.ENABLE_TEST_MODE) {
				str = str.replace("TEST_MODE:false", "TEST_MODE:true");
			}
			
			StringBuilder strBuilder = new StringBuilder(POPCAT_URL);
			strBuilder.append("&androidSDK=true");
			if(!ImpressionTracker.ENABLE_TEST_MODE && mHelper != null)
				strBuilder.append("&appid=" + mHelper.getSiteId());
			else
				strBuilder.append("&appid=ADTEST");
			strBuilder.append("&category=").append(searchResults.getCategory().getName());
			// getString and getJSONObject throw JSONException when a key is missing, which ends
			// the load before anything is shown.
			strBuilder.append("&city=").append(metaProperties.getString("searchCity"));
			strBuilder.append("&numListings=").append(searchResults.getListingCount());
			strBuilder.append("&product=POPCAT_V2");
			strBuilder.append("&requestid=").append(metaProperties.getJSONObject("inputParams").getString("requestId"));
			strBuilder.append("&searchLat=").append(metaProperties.getString("searchLat"));
			strBuilder.append("&searchLon=").append(metaProperties.getString("searchLon"));
			strBuilder.append("&selected=").append(selectedIndex);
			strBuilder.append("&visitorid=").append(uid);
			
			SearchListing selected = searchResults.getListingAtIndex(selectedIndex);
			strBuilder.append("&selectedLat=").append(selected.getLatitude());
			strBuilder.append("&selectedLon=").append(selected.getLongitude());
			
			List<SearchListing> listings = searchResults.getSearchListings();
			StringBuilder listingsStr = new StringBuilder();
			StringBuilder distancesStr = new StringBuilder();
			// Every id is followed by "_", the last one included: ids 7 and 9 give listings=7_9_
			// and distance=7:d7_9:d9_, where each d is that listing's distance as
			// Utils.formatDistance formats it.
			for (SearchListing iterable_element : listings) {
				listingsStr.append(iterable_element.getId()).append("_");
				distancesStr.append(iterable_element.getId()).append(":").append(
						Utils.formatDistance(iterable_element.getDistance())).append("_");
			}
			strBuilder.append("&listings=").append(listingsStr.toString());
			strBuilder.append("&distance=").append(distancesStr.toString());
			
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
	
	@Override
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
	
	private class PopcatTwoWebViewClient extends WebViewClient {
		// Once the webpage is loaded, the history is cleared  
		@Override
		public void onPageFinished(WebView view, String url) {
			super.onPageFinished(view, url);
			// Once the bundled page has loaded, the WebView history is cleared.
			if(url.startsWith(POPCAT_URL)) {
				// Clearing the popcat url page from the history
				mWebView.clearHistory();
			}
			// Each finished page cancels every posted timeout and closes the dialog.
			mWebView.removeCallbacks(PopcatTwoMIPView.this);
			dismissProgressDialog();
		}

		// Monitor the started/stop. 
		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			super.onPageStarted(view, url, favicon);

			// Set the Zoom features. 
			// If The current url loading is same as the initial request.. do not allow zooming, else allow zooming 
			// Do not allow zooming for initial ad request, since we are taking care of the zooming in html
			if (url.equals(mOriginalUrl) || url.startsWith(POPCAT_URL)) {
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
				mWebView.postDelayed(PopcatTwoMIPView.this, WEBVIEW_TIMEOUT * 1000);
				showProgressDialog();
			}
		}

		// Called when page is not loaded
		@Override
		public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
			// Cancel the timeout
			super.onReceivedError(view, errorCode, description, failingUrl);
			// Cancels the timeout so run does not show a second alert after the error.
			mWebView.removeCallbacks(PopcatTwoMIPView.this);
			dismissProgressDialog();
		}
		
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			// Returns true for every URL, so nothing navigates inside the WebView; each link goes
			// to another activity.
			if (url.startsWith("tel:")) {
				// Intercepting the click events
				if(mSearchResults != null) {
					
					AdCategory currentCategory = mSearchResults.getCategory();
					String category = currentCategory.getName();
					
					// Only the digits are compared: "tel:(555) 010-1234" and a listing phone
					// "555.010.1234" both become "5550101234" and match. Only the first matching
					// listing is reported.
					String phone = url.replaceAll("[^0-9]", "");
					List<SearchListing> listings = mSearchResults.getSearchListings();
					if(listings != null && listings.size() > 0) {
						for (SearchListing iterable_element : listings) {
							String listingPhone = iterable_element.getPhone();
							if(listingPhone != null) {
								String listingPhoneDigits = listingPhone.replaceAll("[^0-9]", "");
								if(listingPhoneDigits.equals(phone)) {
									ImpressionTracker.getInstance().reportMIPCallButtonClick(iterable_element, category);
									break;
								}
							}
						}
					}
				}
				
				// The dialer gets the digits only; if no activity can handle it, the exception is
				// printed.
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
							// Adding 5 skips "body=". For
							// "mailto:a@b?body=see%20http%3A&subject=x" the body becomes "see
							// http:", decoded from the text between "body=" and "&subject=", or up
							// to the end if that is absent.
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
						// One host name in the body is swapped for another before the body is
						// converted from HTML to styled text.
						mail.putExtra(android.content.Intent.EXTRA_TEXT, Html.fromHtml(body.replace("m.yp.com", "www.yellowpages.com")));
					}
					mail.setType("text/html");
					mWebView.getContext().startActivity(mail);
				} catch(Exception e) {
					// Any failure while building the email falls back to a plain VIEW of the raw
					// mailto URL; an exception from this fallback is not caught here.
					Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
					mWebView.getContext().startActivity(intent);
				}
			} else {
				// Every other scheme goes to a VIEW intent; unlike the tel branch, this call has
				// no catch.
				Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
				mWebView.getContext().startActivity(intent);
			}
			return true;
		}
	}

}
