/*
 * Static helpers shared by the ad code: level-gated wrappers over android.util.Log, a
 * SharedPreferences opened on first use and cached for the process, distance formatting, a scan
 * for a non-loopback IP address, a connectivity check and an ellipsis probe for TextView layouts.
 */
package com.mividor.mobile.hyperlocalad;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.text.Layout;
import android.util.Log;
import android.widget.TextView;

import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.text.DecimalFormat;
import java.util.Enumeration;

class Utils {
	private static final String TAG = "HyperLocalAd";
    
	// Log levels: Verbose 0, Debug 1, Info 2, Warning 3, Error 4, None 5
	static int LOG_LEVEL = 5;
	
	/**
	 * Each log method prints only when LOG_LEVEL is at or below its own level, so the default of 5
	 * silences all of them; a null tag falls back to TAG.
	 */
	public static void logVerbose(String tag, String msg) {
		if(LOG_LEVEL<=0){
			if (tag != null) {
				Log.v(tag, msg);
			} else {
				Log.v(TAG, msg);
			}
		}
	}
	
	public static void logDebug(String tag, String msg) {
		if(LOG_LEVEL<=1){
			if (tag != null) {
				Log.d(tag, msg);
			} else {
				Log.d(TAG, msg);
			}
		}
	}
	
	public static void logInfo(String tag, String msg) {
		if(LOG_LEVEL<=2){
			if (tag != null) {
				Log.i(tag, msg);
			} else {
				Log.i(TAG, msg);
			}
		}
	}
	
	public static void logWarning(String tag, String msg) {
		if(LOG_LEVEL<=3){
			if (tag != null) {
				Log.w(tag, msg);
			} else {
				Log.w(TAG, msg);
			}
		}
	}
	
	public static void logError(String tag, String msg) {
		if(LOG_LEVEL<=4){
			if (tag != null) {
				Log.e(tag, msg);
			} else {
				Log.e(TAG, msg);
			}
		}
	}
	
    /**
     * Opens the file once through the application context in private mode (0) and keeps it in the
     * static field, so later calls with any context reuse the same instance.
     */
    public static void openSharedPreferences(Context context) {
        if (mPreferences == null) {
            mPreferences = context.getApplicationContext().getSharedPreferences(PREFERENCE_KEY, 0);
        }
    }
    
    public static SharedPreferences getSharedPreferences(Context context) {
        openSharedPreferences(context);
        return mPreferences;
    }

	/**
	 * The "0.0" pattern keeps exactly one decimal, so 3.14159 gives 3.1, written with the default
	 * locale's decimal separator.
	 */
	public static String formatDistance(double distance) {
		return sDistanceFormatter.format(distance);
	}

	/**
	 * Walks every address of every interface and keeps the last non-loopback one, IPv4 or IPv6;
	 * returns null when none is found or when listing the interfaces throws SocketException.
	 */
	public static String getIpAddress() {
		String ipAddressString = null;
		try {
			for (Enumeration<NetworkInterface> en = NetworkInterface
					.getNetworkInterfaces(); en.hasMoreElements();) {
				NetworkInterface intf = en.nextElement();
				for (Enumeration<InetAddress> enumIpAddr = intf
						.getInetAddresses(); enumIpAddr.hasMoreElements();) {
					InetAddress inetAddress = enumIpAddr.nextElement();
					if (!inetAddress.isLoopbackAddress()) {
						ipAddressString = inetAddress.getHostAddress()
								.toString();
					}
				}
			}
		} catch (SocketException ex) {
			logDebug(null, ex.toString());
		}

		return ipAddressString;
	}
	
	/**
	 * True only when an active network exists and reports itself connected.
	 */
	public static boolean isConnected(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo netInfo = cm.getActiveNetworkInfo();
		return (netInfo != null && netInfo.isConnected());
	}
	
	public static int getEllipsisCount(TextView view){
		// Ellipsis count of the last line, or -1 if there is no layout yet.
		int lineCount = -1;

		// A null view or a layout with zero lines leaves the -1 result; otherwise 0 means the last
		// line is not ellipsized.
		if (view != null){
			Layout layout = view.getLayout();
			if (layout != null) {
				int lines = layout.getLineCount();
				if (lines > 0) {
		        	lineCount = layout.getEllipsisCount(lines - 1);
				}
			}
			
		}
		
		return lineCount;
	}

	private static SharedPreferences mPreferences;
	private static final DecimalFormat sDistanceFormatter =new DecimalFormat("0.0");
	private static final String PREFERENCE_KEY = "com.mividor.mobile.hyperlocalad";
}
