/*
 * A WebView that shows ad banners with JavaScript on and scroll bars hidden. It reports to the
 * delegate set through setCallback: a finished page counts as success, a load error as failure,
 * and every link the page tries to follow as a click. When the URL carries a phone parameter, link
 * handling also starts the dialer, and the view never navigates by itself.
 */
package com.mividor.mobile.hyperlocalad;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.AttributeSet;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * Loads ad banners in a web view.
 */
class WebAdBanner extends WebView {
    
    interface WebAdBannerDelegate {
        void webAdSuccess(WebAdBanner banner);
        void webAdFailure(WebAdBanner banner);
        void webAdClicked(WebAdBanner banner, String clickUrl);
        
    }
    
    public WebAdBanner(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }
    
    public WebAdBanner(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public WebAdBanner(Context context) {
        super(context);
        init();
    }

    public void setCallback(WebAdBannerDelegate delegate) {
        mCallback = delegate;
    }
    
    /**
     * Every constructor calls this, so the client and settings are in place however the view is
     * inflated or created.
     */
    private void init() {
        setWebViewClient(new PopcatTwoWebViewClient());
        setHorizontalScrollBarEnabled(false);
        setHorizontalScrollbarOverlay(false);
        setScrollBarStyle(WebView.SCROLLBARS_INSIDE_OVERLAY);
        setVerticalScrollBarEnabled(false);
        setVerticalScrollbarOverlay(false);
        
        WebSettings settings = getSettings();
        settings.setJavaScriptCanOpenWindowsAutomatically(true);
        settings.setJavaScriptEnabled(true);

    }

    private class PopcatTwoWebViewClient extends WebViewClient {

        /**
         * Success is reported for every finished page; with no delegate set, events are dropped.
         */
        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            if (mCallback != null) {
                mCallback.webAdSuccess(WebAdBanner.this);
            }
        }
        
        @Override
        public void onReceivedError(WebView view, int errorCode,
                String description, String failingUrl) {
            super.onReceivedError(view, errorCode, description, failingUrl);
            if (mCallback != null) {
                mCallback.webAdFailure(WebAdBanner.this);
            }
        }
        
        // A "phone" parameter in the target URL opens the dialer with that number.
        @Override
    	public boolean shouldOverrideUrlLoading(WebView view, String url)
        {
        	// Each "&"-separated segment that begins with "phone" and is longer than 12 characters
        	// is stripped to its digits; "phone=0123456789" becomes "tel:0123456789" and is
        	// viewed, which shows the dialer. If no dialer app is found, the stack trace is only
        	// printed.
        	String str[] = url.split("&");
        	for (int i=0; i<str.length; i++)
        		if(str[i].indexOf("phone")==0 && str[i].length()>12){
        	        String uriString = "tel:" + (str[i].replaceAll("[^0-9]", ""));
        	        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(uriString));
        	        try {
        	            view.getContext().startActivity(intent);
        	        } catch (ActivityNotFoundException e) {
        	            e.printStackTrace();
        	        }
        		}
 
           if (mCallback != null) {
               mCallback.webAdClicked(WebAdBanner.this, url);
           }
           // Returning true keeps the WebView from loading the URL, so the delegate alone decides
           // what a click does.
           return true;
           
        }
    }

    private WebAdBannerDelegate mCallback;
}
