/*
 * Fetches ad markup and ad images over HTTP on a pool of three background threads, and a Handler
 * delivers every result or failure to the caller's callback on the main thread. One shared
 * instance comes from get, whose first call also reads the WebView user agent that every request
 * sends. loadAd builds the ad query from a box key plus optional format, gateway, width and
 * keywords, the device hash and the current time. loadAdImage downloads a given URI and decodes it
 * as an animated GIF or a bitmap. A non-200 status, an empty body or any thrown exception ends in
 * the failure callback.
 */
package com.zendelia.android.yocperformance.adsdk;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.webkit.WebView;

import java.io.BufferedInputStream;
import java.io.InputStream;
import java.util.Calendar;
import java.util.TimeZone;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.StatusLine;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;

/**
 * Use this service to request ads.
 * 
 * HowTo: 1. Implement the {@link AdCallback} interface. 2. Use
 * {@link #loadAd(int, String, String, Integer, Keywords, AdCallback)} to load the an ad
 * (If you have no keywords, {@link #loadAd(int, AdCallback)} may be used).
 * 
 */
public final class AdService {
	private static final String LOG_TAG = "AdService";

	public static final String FORMAT_FITML = "adfitml20";
	public static final String FORMAT_SNIPPLET = "adsnipplet";

	private static final Uri BASE_URI = Uri.parse("http://adserver.example/");

	private final Context mContext;
	private final Handler mHandler;
	private final HttpClient mHttpClient;
	private final Executor mExecutor;

	/**
	 * Guards the one-time creation in get; the outer null check skips locking once the instance
	 * exists.
	 */
	private static Object mLock = new Object();
	private static AdService mService;
	private static String mUserAgent;
	static {
		mUserAgent = null;
	}

	/**
	 * This callback is used to get notified on load success / failure of an ad.
	 */
	public interface AdCallback {
		/**
		 * Will be called on the main thread
		 */
		void onAdLoadComplete(String ad);

		/**
		 * Will be called on the main thread
		 */
		void onAdLoadFailed(Exception ex);
	}

	/**
	 * This callback is used to get the image for the received advertising.
	 */
	public interface AdImageCallback {
		/**
		 * Will be called on the main thread
		 */
		void onAdImageLoadComplete(Drawable drawable);

		/**
		 * Will be called on the main thread
		 */
		void onAdImageLoadFailed(Exception ex);
	}

	/**
	 * The context passed on the first call is kept for the instance's life; later calls ignore
	 * their argument.
	 */
	public static AdService get(final Context context) {
		if (mService == null) {
			synchronized (mLock) {
				if (mService == null) {
					mService = new AdService(context);
				}
			}
		}

		return mService;
	}

	private AdService(final Context context) {
		mContext = context;

		// init user agent
		if (mUserAgent == null) {
			WebView webView = new WebView(context);
			webView.getSettings().setJavaScriptEnabled(true);
			mUserAgent = webView.getSettings().getUserAgentString();
		}

		final HttpParams httpParams = new BasicHttpParams();
		final SchemeRegistry schemeRegistry = new SchemeRegistry();
		// Only plain http on port 80 is registered, and reads time out after 2000 ms without data;
		// the thread-safe manager lets all pool threads share one client.
		schemeRegistry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
		HttpConnectionParams.setSoTimeout(httpParams, 2000);
		mHttpClient = new DefaultHttpClient(new ThreadSafeClientConnManager(httpParams,
				schemeRegistry), httpParams);

		// max 3 request at the same time
		mExecutor = Executors.newFixedThreadPool(3, new ThreadFactory() {
			public Thread newThread(final Runnable r) {
				return new Thread(r, "AdService Thread");
			}
		});

		// Posting to the main looper is what makes the callbacks run on the main thread, as the
		// interfaces promise.
		mHandler = new Handler(Looper.getMainLooper());
	}

	/**
	 * @return a fixed gateway value
	 */
	private String getLocalIpAddress() {
		// Both short loadAd overloads pass this value as the gateway parameter.
		return "app";
	}

	/**
	 * Loads an ad.
	 * 
	 * @param adBoxKey
	 *            the adbox key
	 * @param minimumWidth
	 * @param keywords
	 * @param callback
	 */
	public void loadAd(final int adBoxKey, final Integer minimumWidth,
			final Keywords keywords, final AdCallback callback) {
		// Format is null here, so the request uses FORMAT_SNIPPLET.
		loadAd(adBoxKey, null, getLocalIpAddress(), minimumWidth, keywords, callback);
	}

	/**
	 * Loads an ad.
	 * 
	 * @param adBoxKey
	 *            the adbox key
	 * @param callback
	 */
	public void loadAd(final int adBoxKey, final AdCallback callback) {
		loadAd(adBoxKey, null, getLocalIpAddress(), null, null, callback);
	}

	/**
	 * Loads an ad.
	 * 
	 * @param adBoxKey
	 *            the adbox key
	 * @param format
	 *            the ad format
	 * @param gateway
	 *            the gateway
	 * @param minimumWidth
	 *            the minimum width
	 * @param keywords
	 *            keywords
	 * @param callback
	 *            callback for completion/error
	 */
	public void loadAd(final int adBoxKey, final String format, final String gateway,
			final Integer minimumWidth, final Keywords keywords, final AdCallback callback) {

		// Checked before queuing, so a missing callback fails on the caller's thread rather than
		// inside the pool.
		if (callback == null) {
			throw new IllegalArgumentException("Callback is null");
		}

		mExecutor.execute(new Runnable() {
			public void run() {
				try {
					// Build URI
					Uri.Builder builder = BASE_URI.buildUpon();
					builder.path("adbanner.php");
					builder.appendQueryParameter("who", Integer.toString(adBoxKey));

					// add format
					if (format != null) {
						builder.appendQueryParameter("format", format);
					} else {
						builder.appendQueryParameter("format", FORMAT_SNIPPLET);
					}

					// add gatway
					if (gateway != null) {
						builder.appendQueryParameter("gateway", gateway);
					}

					// add forcewidth
					if (minimumWidth != null) {
						builder.appendQueryParameter("forcewidth", minimumWidth.toString());
					}

					// add what
					if (keywords != null) {
						builder.appendQueryParameter("what", keywords.toString());
					}

					// The device hash goes out as cid unless getDeviceHash returns the literal "no
					// Id".
					if (!Installation.getDeviceHash(mContext).equals("no Id")) {
						builder.appendQueryParameter("cid", Installation.getDeviceHash(mContext));
					}

					// add time and utcoffset
					builder.appendQueryParameter("time", "" + (int)(System.currentTimeMillis() / 1000));
					// time is seconds since the epoch cast to int; utcoffset is the zone's offset
					// in seconds at this moment, daylight saving included, e.g. 7200 for UTC+2.
					TimeZone tz = Calendar.getInstance().getTimeZone();
					int utcUffset = tz.getOffset(System.currentTimeMillis()) / 1000;
					builder.appendQueryParameter("utcoffset", "" + utcUffset);
					
					final String uri = builder.toString();
					Log.i(LOG_TAG, "Requesting ad: " + uri);

					HttpGet httpGet = new HttpGet(uri);
					// add user agent to http header
					httpGet.setHeader("user-agent", mUserAgent);

					HttpResponse response = mHttpClient.execute(httpGet);

					// no valid ad response
					StatusLine status = response.getStatusLine();
					// A non-200 reply aborts the request to free the connection and fails with the
					// code and reason, e.g. "404 Not Found".
					if (status.getStatusCode() != HttpStatus.SC_OK) {
						httpGet.abort();
						throw new AdServiceException(status.getStatusCode() + " "
								+ status.getReasonPhrase());
					}

					// The body is decoded as UTF-8, and an empty body counts as a failure.
					final String advert = EntityUtils.toString(response.getEntity(), "UTF-8");
					if (advert == null || advert.length() == 0) {
						throw new AdServiceException("No ad returned");
					}

					response.getEntity().consumeContent();

					mHandler.post(new Runnable() {
						public void run() {
							callback.onAdLoadComplete(advert);
						}
					});
				} catch (final Exception ex) {
					// Every exception thrown above, network errors and timeouts included, ends
					// here and reaches onAdLoadFailed on the main thread.
					mHandler.post(new Runnable() {
						public void run() {
							callback.onAdLoadFailed(ex);
						}
					});
				}
			}
		});
	}

	/**
	 * Retrieves an ad's image. This is optional.
	 * 
	 * @param uri
	 *            the Uri
	 * @param callback
	 *            the ad callback
	 */
	public void loadAdImage(final Uri uri, final AdImageCallback callback) {
		if (uri == null) {
			throw new IllegalArgumentException("Uri is null");
		}

		if (callback == null) {
			throw new IllegalArgumentException("Callback is null");
		}

		mExecutor.execute(new Runnable() {
			// Kept as a field of the task because the posted Runnable can capture only final
			// locals; it stays null when the content type is not an image.
			Drawable mResult;

			public void run() {
				try {

					Log.i(LOG_TAG, "Requesting ad image: " + uri.toString());
					HttpGet httpGet = new HttpGet(uri.toString());
					// add user agent to http header
					httpGet.setHeader("user-agent", mUserAgent);
					HttpResponse response = mHttpClient.execute(httpGet);

					// no valid ad response
					StatusLine status = response.getStatusLine();
					if (status.getStatusCode() != HttpStatus.SC_OK) {
						httpGet.abort();
						throw new Exception(status.getStatusCode() + " "
								+ status.getReasonPhrase());
					}

					// get content type
					final Header contentTypeHeader = response.getFirstHeader("content-type");
					// A reply without a content-type header is aborted and reported as a failure,
					// since the decoder is chosen from that header.
					if (contentTypeHeader == null) {
						httpGet.abort();
						throw new IllegalStateException("No content header found");
					}
					String contentType = contentTypeHeader.getValue();

					InputStream bis = new BufferedInputStream(response.getEntity()
							.getContent(), 8 * 1024);
					try {
						// matches needs the whole value to fit, so "image/gif" takes the animated
						// path while a value with parameters, such as "image/gif; charset=x",
						// falls to the bitmap branch; any other non-image type skips decoding, and
						// success is posted with null.
						if (contentType.matches("image/gif")) {
							mResult = AnimatedGifDrawable2.createFromStream(bis);
						} else if (contentType.matches("image/.+")) {
							Bitmap bMap = BitmapFactory.decodeStream(bis);
							// The bitmap takes the density of a new Canvas before it is wrapped;
							// if decodeStream returns null, this line throws and the failure
							// callback runs.
							bMap.setDensity(new Canvas().getDensity());
							mResult = new BitmapDrawable(bMap);
						}
					} finally {
						// Closing in finally releases the stream even when decoding throws.
						bis.close();
					}

					response.getEntity().consumeContent();
					mHandler.post(new Runnable() {
						public void run() {
							callback.onAdImageLoadComplete(mResult);
						}
					});
				} catch (final Exception ex) {
					mHandler.post(new Runnable() {
						public void run() {
							callback.onAdImageLoadFailed(ex);
						}
					});
				}
			}
		});
	}

	/**
	 * Null until the first call to get has built an instance.
	 */
	public static String getUserAgent() {
		return mUserAgent;
	}
}
