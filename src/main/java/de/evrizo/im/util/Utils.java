/*
 * Collects static helpers for an Android messaging app: location tracking that publishes the
 * user's position as a global status, a clock offset against a server called GATE, device
 * identity, package metadata, formatting of dates, sizes, text widths and statistic buckets, and
 * file, storage and system-service queries. The location helpers share the manager in lm, the
 * listener and the isLocationEnabled flag, so enableLocationListeners and disableLocationListeners
 * must be called in pairs. setGateTime fills delta and persists it, while loadGateDiffFromSettings
 * fills the separate savedDelta from the stored value. Most helpers reach the system through the
 * application singleton returned by IMplusApp.getInstance().
 */
package de.evrizo.im.util;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.KeyguardManager;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Paint;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.PowerManager;
import android.os.StatFs;
import android.provider.MediaStore;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.format.DateFormat;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Toast;

import de.evrizo.im.base.IMplusApp;
import de.evrizo.im.newvisual.components.SafeAlertDialog;
import de.evrizo.im.util.managers.DeviceAccountsManager;
import de.evrizo.im.util.managers.SettingsManager;
import de.evrizo.implusfull.R;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.io.Reader;
import java.io.StringWriter;
import java.io.Writer;
import java.net.URL;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Formatter;
import java.util.Locale;
import java.util.List;
import java.util.Properties;
import java.util.Random;

import org.apache.commons.lang.StringUtils;

/**
 * Holds only static members and static state, so every caller in the process shares the same
 * location registration and clock offsets.
 */
public class Utils {

    /**
     * Resolved once when the class loads, from the application instance, so that instance must
     * exist before any member of this class is first touched.
     */
    public static LocationManager lm = (LocationManager)IMplusApp.getInstance().getSystemService(Context.LOCATION_SERVICE);

    /**
     * 15 * 60 * 1000 = 900000 ms is the minimum time between location updates requested from the
     * provider.
     */
    private static final int LOCATION_UPDATE_PERIOD = 15*60*1000; // 15 min
    /**
     * Minimum movement before a new fix is delivered; updates need both the time and this distance
     * to pass.
     */
    private static final int LOCATION_UPDATE_DISTANCE = 100; // meters

    /**
     * Two %.6f placeholders take latitude then longitude with six decimals.
     */
    private static final String MAP_URL = "http://w.gpsed.com/w?lat=%.6f&lon=%.6f";
    /**
     * Guards enableLocationListeners against registering the listener twice; cleared only by
     * disableLocationListeners.
     */
    private static boolean isLocationEnabled = false;

    /**
     * One generator shared across calls, used only for the random fallback of composeIMEI.
     */
    private static final Random imeiRandom = new Random();

    /**
     * Server time minus phone time in ms from the last setGateTime, positive when the server clock
     * is ahead.
     */
    private static long delta = 0;
    /**
     * Last server time received, in ms UTC; stays 0 until setGateTime parses a value.
     */
    private static long gateTimeUTC = 0;
    /**
     * Offset read from settings by loadGateDiffFromSettings; it stays 0 until that method runs and
     * setGateTime never updates it.
     */
    private static long savedDelta = 0;

    /**
     * Filled once by the static block and read by formatStringDateTime and formatDateOnly.
     */
    private static String yesterdayLocalized;
    private static String todayLocalized;

    static {
    	// Lookup of the localized words can throw if the application instance is unavailable
    	// during class loading, hence the catch.
    	try {
    		yesterdayLocalized = IMplusApp.getInstance().getString(R.string.yesterday, "Yesterday");
    		todayLocalized = IMplusApp.getInstance().getString(R.string.today, "Today");
    	} catch (Exception ex) {
    		// Falls back to the English words so the date formatters never see null here.
    		Logger.e("Can't get localized string for Yesterday or Today, using default (en)");
    		yesterdayLocalized = "Yesterday";
    		todayLocalized = "Today";
    	}
    }

    /**
     * Returns false when no activity is active, since the package manager is taken from that
     * activity.
     */
    public static boolean hasCamera(){
        // getActiveActivity is called twice, so it can change between the null check and the
        // second call.
        return IMplusApp.getActiveActivity()==null?
        	false:IMplusApp.getActiveActivity().getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA);
    }

    /**
     * Asks the manager for the best provider that is currently enabled and meets low power and
     * fine accuracy; returns null when no enabled provider qualifies.
     */
    public static String getProvider() {
        String provider;
        Criteria criteria = new Criteria();
        criteria.setPowerRequirement(Criteria.POWER_LOW);
        criteria.setAccuracy(Criteria.ACCURACY_FINE);

        // The true argument limits the choice to enabled providers, so a disabled GPS is never
        // returned.
        String bestProvider = lm.getBestProvider(criteria, true);
        provider = bestProvider;
        Logger.d("Location:: Provider we are using: " + provider);
        return provider;
    }

    /**
     * Registers the shared listener once and marks location as enabled; when getProvider returns
     * null nothing is registered and the flag stays false, so a later call retries.
     */
    public static void enableLocationListeners() {
        if (!isLocationEnabled) {
            Logger.d("Location:: enableLocationListeners()");

            // Captured as final so the posted Runnable can read it.
            final String bestProvider = getProvider();
            if (bestProvider != null) {
            	
            	// Posted to the application handler so the registration and the status update run
            	// on that handler's thread rather than the caller's.
            	IMplusApp.mHandler.post(new Runnable() {
					@Override
					public void run() {
			            Formatter mapUrlFormatter = new Formatter();
			            Logger.d("Location:: requesting location updates with bestProvider=" + bestProvider);
			            
			            // Delivers fixes to locationListener, which republishes the status for
			            // every new location.
			            lm.requestLocationUpdates(bestProvider, LOCATION_UPDATE_PERIOD, LOCATION_UPDATE_DISTANCE, locationListener);

			            IMplusApp.getTransport().setGlobalStatus((byte) 7, IMplusApp.getInstance().getString(R.string.st_iamhere) + " " + mapUrlFormatter.toString(), true);
					}
				});

                // Set right after posting, before the Runnable runs, so a second call in between
                // does not post again.
                isLocationEnabled = true;
            }
        }
    }

    /**
     * The single listener instance registered by enableLocationListeners and removed by
     * disableLocationListeners; removal works only because the same object is passed both times.
     */
    private static LocationListener locationListener = new LocationListener() {
        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
            Logger.d("Location:: onStatusChanged();");
        }

        @Override
        public void onProviderEnabled(String provider) {
        }

        @Override
        public void onProviderDisabled(String provider) {
            // Warns the user with a long toast when the provider in use is switched off.
            Toast.makeText(IMplusApp.getInstance(), R.string.warning_gps_is_disable, Toast.LENGTH_LONG).show();
        }

        @Override
        public void onLocationChanged(final Location loc) {
            // Null fixes are ignored, leaving the last published status in place.
            if (loc != null) {
                Formatter mapUrlFormatter = new Formatter();
                // Formatter uses the default locale, so in a locale with a decimal comma 52.520008
                // is written as "52,520008".
                mapUrlFormatter.format(MAP_URL, loc.getLatitude(), loc.getLongitude());
                Logger.d("Location:: onLocationChanged()");

                // MAP_URL itself has no commas, so the replace only turns decimal commas back into
                // dots, giving "52.520008" in that example.
                IMplusApp.getTransport().setGlobalStatus((byte) 7, IMplusApp.getInstance().getString(R.string.st_iamhere) + " " + mapUrlFormatter.toString().replace(",", "."), true);
            }
        }
    };

	/**
	 * Removes the shared listener and clears the flag, allowing enableLocationListeners to
	 * register again.
	 */
	public static void disableLocationListeners() {
		Logger.d("Location:: disableLocationListeners()");

		Utils.lm.removeUpdates(locationListener);
        isLocationEnabled = false;
	}

	/**
	 * Returns the MD5 digest of the string as 32 lowercase hex digits, or null if the runtime has
	 * no MD5 algorithm.
	 */
	public static String getMD5(String info) {

		String value = null;
		try {
			MessageDigest md = MessageDigest.getInstance("MD5");
			// getBytes without a charset uses the platform default encoding, so non-ASCII input
			// hashes according to that encoding.
			md.update(info.getBytes());
			byte[] byteData = md.digest();

			// convert the digest bytes to hex
			StringBuffer sb = new StringBuffer();
			for (int i = 0; i < byteData.length; i++) {
				// Masking with 0xff turns negative bytes into 0 to 255, so -1 becomes "ff" instead
				// of a sign-extended value.
				String hex = Integer.toHexString(0xff & byteData[i]);
				// Pads single digits so every byte takes two characters, e.g. 0x0a gives "0a"
				// instead of "a".
				if (hex.length() == 1) {
					sb.append('0');
				}
				sb.append(hex);
			}
			value = "" + sb;
		} catch (NoSuchAlgorithmException e) {

		}
		return value;
	}

	/**
	 * Hex-encodes bytes with two lowercase digits per byte; an empty array gives "" and a null
	 * array throws NullPointerException.
	 */
	public static String asHex (byte buf[]) {

	   StringBuffer strbuf = new StringBuffer(buf.length * 2);

	   for (int i = 0; i < buf.length; i++ ) {
	       // Values below 0x10 need a leading zero, e.g. 0x05 becomes "05".
	       if(((int) buf[i] & 0xff) < 0x10) {
	            strbuf.append("0");
	       }
	       strbuf.append(Long.toString((int) buf[i] & 0xff, 16));
	   }
	   return strbuf.toString();
	}	

	/**
	 * Replaces each "%XX" escape by the character decodeChar returns for hex XX and keeps all
	 * other text; e.g. "a%21b" becomes "a!b".
	 */
	public static String decode (String value) {

		String ret = "";
		String vstart = value;
		// Without any '%' the input string itself is returned unchanged.
		int ind = vstart.indexOf('%');
		if (ind != -1) {
			while (ind != -1) {

				ret += vstart.substring(0,ind);		
				// Takes the two characters after '%'; fewer than two remaining throws
				// StringIndexOutOfBoundsException, and non-hex characters make parseInt throw
				// NumberFormatException.
				String kod = vstart.substring(ind+1,ind+3);

				// Codes outside the punctuation table decode to "", so "%41" or "%20" disappear
				// from the result.
				String chh = decodeChar(Integer.parseInt(kod,16));
				ret += chh;

				// Continues scanning after the three-character escape, so text produced by
				// decoding is never scanned again.
				vstart = vstart.substring(ind+3);
				ind = vstart.indexOf('%');		
			}
			// Appends whatever follows the last escape.
			ret += vstart;
		} else {
			ret = value;
		}
		return ret;
	}

	/**
	 * Maps only the ASCII punctuation codes 33 to 47, 58 to 64, 91 to 96 and 123 to 126 to their
	 * characters; letters, digits, space and all other codes return "".
	 */
	private static String decodeChar (int charr) {

		String chrs = "";
		switch(charr) {
			case 33: chrs = String.valueOf('!'); break;
			case 34: chrs = String.valueOf('\"'); break;
			case 35: chrs = String.valueOf('#'); break;
			case 36: chrs = String.valueOf('$'); break;
			case 37: chrs = String.valueOf('%'); break;
			case 38: chrs = String.valueOf('&'); break;
			case 39: chrs = String.valueOf('\''); break;
			case 40: chrs = String.valueOf('('); break;
			case 41: chrs = String.valueOf(')'); break;
			case 42: chrs = String.valueOf('*'); break;
			case 43: chrs = String.valueOf('+'); break;
			case 44: chrs = String.valueOf(','); break;
			case 45: chrs = String.valueOf('-'); break;
			case 46: chrs = String.valueOf('.'); break;
			case 47: chrs = String.valueOf('/'); break;
			case 58: chrs = String.valueOf(':'); break;
			case 59: chrs = String.valueOf(';'); break;
			case 60: chrs = String.valueOf('<'); break;
			case 61: chrs = String.valueOf('='); break;
			case 62: chrs = String.valueOf('>'); break;
			case 63: chrs = String.valueOf('?'); break;
			case 64: chrs = String.valueOf('@'); break;
			case 91: chrs = String.valueOf('['); break;
			case 92: chrs = String.valueOf('\\'); break;
			case 93: chrs = String.valueOf(']'); break;
			case 94: chrs = String.valueOf('^'); break;
			case 95: chrs = String.valueOf('_'); break;
			case 96: chrs = String.valueOf('`'); break;
			case 123: chrs = String.valueOf('{'); break;
			case 124: chrs = String.valueOf('|'); break;
			case 125: chrs = String.valueOf('}'); break;
			case 126: chrs = String.valueOf('~'); break;
		}
		return chrs;
	}

	/**
	 * Sets GATE time and the difference to the phone time in ms.
	 * @param timeUTC - UTC time in ms
	 */
	public static void setGateTime(String timeUTC) {
		// Any parse failure, including null, is caught and logged, leaving gateTimeUTC and delta
		// at their previous values.
		try {
			long ltime = Long.parseLong(timeUTC);
			gateTimeUTC = ltime;
			// Example: server time 1000 ms ahead of the phone gives delta = +1000; a lagging
			// server gives a negative value.
			delta = ltime - System.currentTimeMillis();
			// Persists delta so a later loadGateDiffFromSettings can read it into savedDelta.
			saveGateDiffToSettings();

			// Uses the default time zone and the kk hour field, which runs 1 to 24, only for the
			// log line.
			String date = new SimpleDateFormat("dd/MM/yyyy kk:mm:ss").format(new Date(ltime));
			Logger.i("GATE UTC time: " + date + ",  diff: " + delta + "ms");
		} catch (Exception e) {
			Logger.w("Can't parse timeUTC from GATE: " + timeUTC);
		}
	}

	/**
	 * Returns 0 until a server time has been parsed.
	 */
	public static long getGateTime() {
		return gateTimeUTC;
	}

	/**
	 * Returns difference between GATE time and the one on the phone in ms.
	 * @return difference in ms
	 */
	public static long getGateDiff() {
		return delta;
	}


	/**
	 * Returns previously saved difference between GATE and the phone time.
	 * @return saved difference in ms
	 */
	public static long getSavedGateDiff() {
		return savedDelta;
	}

	/**
	 * Reads the stored offset with 0 as default, so a fresh install reports no difference.
	 */
	public static void loadGateDiffFromSettings() {
		savedDelta = SettingsManager.getLongProperty("last_gate_diff", 0);
	}

	/**
	 * Writes the current delta under the same key loadGateDiffFromSettings reads.
	 */
	private static void saveGateDiffToSettings() {
		SettingsManager.setLongProperty("last_gate_diff", delta);
	}

    /**
     * Uses the current time in ms as the id, so calls within the same millisecond return equal
     * strings.
     */
    public static String getUID(){
        long uid = System.currentTimeMillis();
        return Long.toString(uid);
    }

    /**
     * Prefixes the time-based id with "#DC", e.g. "#DC" followed by the millisecond digits.
     */
    public static String createDialogUID(){
        return "#DC" + getUID();
    }

    /**
     * Deletes depth first: children go before their directory because File.delete refuses a
     * directory that still has entries.
     */
    public static void removeDir(File root) {
        if (root.exists()) {
            File files[] = root.listFiles();
            if (files != null) {
                for (File file : files) {
                    if (file.isDirectory()) {
                        Logger.i("Dir name: " + file.getName());
                        // Recursion into subdirectories means a deep tree costs one stack frame
                        // per level.
                        removeDir(file);
                    } else {
                        Logger.i("Remove file: " + file.getName());
                        file.delete();
                    }
                }
            }
            Logger.i("Remove dir: " + root.getName());
            // Reached only when root exists; a missing root is ignored without logging.
            root.delete();
        }
    }
    
    /**
     * Inflates with a null parent, so layout parameters of the root element are not applied until
     * the view is added to a parent.
     */
    public static View inflateView(int resource) {
		return ((LayoutInflater) IMplusApp.getInstance()
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE))
				.inflate(resource, null);
	}

    /**
	 * Returns application version or "?" in case version can't be found
	 * 
	 * @return application version 
	 */
	public static String getApplicationVersion() {
		
		// Falls back to "?" whenever getPackageInfo returns null.
		String versionStr;
		PackageInfo info = getPackageInfo();
		if (info != null) {
			versionStr = info.versionName;
		} else {
			Logger.w("Can't get application version");
			versionStr = "?";
		}
		return versionStr;
	}

	/**
	 * Returns application code, in case code is not available 0 will be returned
	 * 
	 * @return application code
	 */
	public static int getApplicationCode() {
		
		// Falls back to 0 whenever getPackageInfo returns null.
		int code;
		PackageInfo info = getPackageInfo();
		if (info != null) {
			code = info.versionCode;
		} else {
			Logger.w("Can't get application code");
			code = 0;
		}
		return code;
	}

	/**
	 * Returns application information structure or null if it can't be
	 * retrieved
	 * 
	 * @return {@link ApplicationInfo} or null
	 */
	public static ApplicationInfo getApplicationInfo() {
		// Returns null whenever getPackageInfo returns null, so callers must check.
		ApplicationInfo appInfo;
		PackageInfo info = getPackageInfo();
		if (info != null) {
			appInfo = info.applicationInfo;
		} else {
			Logger.w("Can't get application info");
			appInfo = null;
		}
		return appInfo;
	}
	
	/**
	 * Adds 3 dots after some symbols, number of symbols depends on font and
	 * text borders
	 * 
	 * @param origStr
	 *            original string
	 * @param textSize
	 *            font size
	 * @param fitInSize
	 *            border
	 * @return abbreviated string
	 */
    public static String longTextAbbreviation(String origStr, float textSize, int fitInSize) {

        // A null input is returned as null without measuring.
        if(origStr != null) {
            float size = 0;
            Paint mPaint = new Paint ();
            // Sized at twice the string length so getTextWidths has room for every width it
            // writes.
            float[] widths = new float[origStr.length ()<< 1];
            mPaint.setTextSize (textSize);
            // no is the number of widths written, which bounds the loop below.
            int no = mPaint.getTextWidths(origStr, widths);

            for (int i = 0; i<no; ++i) {
                size += widths[i];
                // Sums widths until the running total first exceeds fitInSize.
                if (size > fitInSize){
                    // Keeps the characters before i-3 to leave room for the dots; e.g. overflow at
                    // index 10 keeps 7 characters and adds "...", and overflow before index 3
                    // yields just "...".
                    return (origStr.substring(0, Math.max(0, i-3)) + "...");
                }
            }
        }
        return origStr;
    }

        /**
	 * Get actual pixel width of string depending on it's font size
	 * 
	 * @param origStr
	 *            original string
	 * @param textSize
	 *            font size
	 * @return width in pixels
	 */
    public static float getTextSize(String origStr, float textSize) {

        // Adds the widths of all glyphs that getTextWidths reports, with the given size on a
        // default Paint; a null string throws NullPointerException.
        float size = 0;
        Paint mPaint = new Paint ();
        float[] widths = new float[origStr.length ()<< 1];
        mPaint.setTextSize (textSize);
        int no = mPaint.getTextWidths (origStr, widths);

        for (int i = 0; i<no; ++i)
             size += widths[i];

        return size;
    }
    
    /**
	 * Return phone IMEI (International Mobile Equipment Identity), falling back
	 * to the Android ID or a random identifier
	 * 
	 * @return IMEI, "aid-" prefixed Android ID or "rnd-" prefixed random value
	 */
	public static String composeIMEI() {
        // Returns the id cached in settings when present; otherwise builds one and caches it, so
        // the chosen fallback stays the same on later calls.
        final Context context = IMplusApp.getInstance();

        String deviceIMEI = SettingsManager.getIMEI();

        if(deviceIMEI == null) {
            final TelephonyManager telephonyManager = (TelephonyManager) context
                    .getSystemService(Context.TELEPHONY_SERVICE);
            // The telephony id can be null or empty on devices without telephony, which triggers
            // the fallbacks below.
            deviceIMEI = telephonyManager.getDeviceId();

            // An empty id or the placeholder value checked here is rejected in favour of the
            // Android ID.
            if("000000000000000".equals(deviceIMEI) || StringUtils.isEmpty(deviceIMEI)){
                String aid = Settings.Secure.getString(IMplusApp.getInstance().getContentResolver(), Settings.Secure.ANDROID_ID);
                // The Android ID is used only if it is non-empty and not the literal "android_id",
                // giving "aid-" plus that id.
                if(StringUtils.isNotEmpty(aid) && !"android_id".equalsIgnoreCase(aid)){
                    deviceIMEI = "aid-"+aid;

                } else {
                    // nextInt(999999) yields 0 to 999998.
                    int rnd = imeiRandom.nextInt(999999);
                    if(deviceIMEI == null)
                        deviceIMEI = "";
                    
                    // Appends the number to the rejected telephony id, an empty or null id
                    // becoming ""; with an empty id and 4711 the result is "rnd-4711".
                    deviceIMEI = new StringBuilder().append(deviceIMEI).append(rnd).toString();
                    deviceIMEI = "rnd-"+deviceIMEI;
                }
            }

            // cache the IMEI
            SettingsManager.setIMEI(deviceIMEI);
        }
		return deviceIMEI;

	}
	
	/**
	 * Check if the application is in background for real
	 * @param context
	 * 			the current context
	 * @return
	 * 			true if application is running in background
	 */
	private static boolean isApplicationBroughtToBackground(final Context context) {
	    // Compares the package of the top task's activity with this app's package.
	    ComponentName topActivity = getTopActivity(context);
	    // A null top activity counts as background, as does any other package being on top.
	    return topActivity == null || !topActivity.getPackageName().equals(context.getPackageName());
	}

    /**
     * Returns the current top activity for the application
     * @param context
     * @return current top activity or null in case can't be retrieved
     */
    public static ComponentName getTopActivity(final Context context) {
        // Asks the activity manager for at most one running task, the one on top.
        final ActivityManager mActivityManager = (ActivityManager) context
                .getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningTaskInfo> mList = mActivityManager.getRunningTasks(1);
        // Returns null when the list is null or empty instead of failing.
        ComponentName topActivity  = (mList != null && !mList.isEmpty())?mList.get(0).topActivity:null;

        return topActivity;
    }
	
	/**
	 * Check if the application is in background for real, errors during the
	 * check are logged and treated as foreground
	 * 
	 * @return true if application is running in background
	 */
	public static boolean isApplicationInBackground() {
        // Starts at false so a failure in the check reports the app as foreground.
        boolean isBg = false;
        final Context context = IMplusApp.getInstance();

        try{
              isBg = isApplicationBroughtToBackground(context);
        } catch (Exception e){
            Logger.e("Error in background state check=", e);
        }

        return isBg;
	}
	
    /**
     * Reads year, month and day from a properties file in the raw resources and formats them as
     * dd/MM/yyyy into the build_date string; any failure is logged and "" is returned.
     */
    public static String readBuildDate() {

        String buildDate = "";
        try {
            final InputStream ins = IMplusApp.getInstance().getResources()
            		.openRawResource(R.raw.date);
            final Properties dateProperty = new Properties();
            dateProperty.load(ins);
            // The deprecated Date constructor wants years since 1900 and a zero-based month, hence
            // the two subtractions; month 1 becomes 0 for January.
            final java.util.Date _date = new java.util.Date(
                    Integer.valueOf(dateProperty.getProperty("year")) - 1900,
                    Integer.valueOf(dateProperty.getProperty("month")) - 1,
                    Integer.valueOf(dateProperty.getProperty("day")));
            // A missing key makes Integer.valueOf throw, which the catch turns into the "" result.
            buildDate = IMplusApp.getInstance().getResources().
            		getString(R.string.build_date, new SimpleDateFormat("dd/MM/yyyy").format(_date));
        } catch (Exception ex) {
            Logger.e("readBuildDate() error", ex);
        }

        return buildDate;
    }

    /**
     * Reads the whole stream as UTF-8 text in 256-char chunks and closes it; a null stream yields
     * "".
     */
    public static String readString(final InputStream ins) throws IOException {
        String resultString = "";

        if (ins != null) {
            final Writer writer = new StringWriter();
            final char[] buffer = new char[256];

            try {
                final Reader reader = new BufferedReader(
                        new InputStreamReader(ins, "UTF-8"));
                int n;
                while ((n = reader.read(buffer)) != -1) {
                    writer.write(buffer, 0, n);
                }
            } finally {
                // Closes the input even when reading throws, and the exception still reaches the
                // caller.
                ins.close();
            }
            resultString = writer.toString();
        }

        return resultString;
    }
    
    /**
     * Convert long to integer safely without an overflow
     * @param l long value
     * @return integer without overflow
     */
    public static int safeLongToInt(final long l) {
        // Values outside the int range are clamped, e.g. 3000000000L gives Integer.MAX_VALUE and
        // -3000000000L gives Integer.MIN_VALUE; values in range are cast unchanged.
        if (l < Integer.MIN_VALUE || l > Integer.MAX_VALUE) {
            if(l>0)
                return Integer.MAX_VALUE;
            
            if(l<0)
                return Integer.MIN_VALUE;	
        }
        return (int) l;
    }
    
    /**
     * Method to redirect user to Market (Google Play) and be able to buy the Full version online
     */
    public static void openBuyOnlineURL(Activity activity) {

		// Builds an ACTION_VIEW intent for the store page of the full edition.
		Intent i = new Intent();
		i.setAction(Intent.ACTION_VIEW);
		Uri uri = Uri.parse("https://market.android.com/details?id=de.evrizo.implusfull");
		i.setData(uri);
		// Without an app that handles the store link, startActivity throws
		// ActivityNotFoundException and the alert is shown instead.
		try {
			activity.startActivity(i);
		} catch (ActivityNotFoundException e) {
			showNeedMarketAlert(activity);
		}
    }

    /**
     * Show alert that we failed to locate Android Market and user should install it
     * @param activity
     */
    public static void showNeedMarketAlert(final Activity activity) {
    	Logger.w("'Market' app not found, alerting user");
        // The second argument is a label passed to SafeAlertDialog.Builder.
        final SafeAlertDialog.Builder builder = new SafeAlertDialog.Builder(activity, "Install market");
        builder.setMessage(IMplusApp.getInstance().getResources().getString(R.string.please_install_market))
                .setCancelable(true)
                .setPositiveButton(IMplusApp.getInstance().getResources().getString(R.string.ok),
                new DialogInterface.OnClickListener() {
                    public void onClick(final DialogInterface dialog, final int id) {
                        UIUtils.safeDialogCancel(dialog);
                    }
                });

        // Skips showing the dialog for a finishing activity, where showing a window can fail.
        if(!activity.isFinishing()) {
            builder.show();
        }
	}

    /**
     * Get current available space on device (where application is installed)
     * @return
     */
    public static long getAvailableInternalMemorySize() {
        // Measures the data partition, where the application is installed.
        File path = Environment.getDataDirectory();
        StatFs stat = new StatFs(path.getPath());
        long blockSize = stat.getBlockSize();
        long availableBlocks = stat.getAvailableBlocks();
        // Both factors are long before multiplying, so the product does not overflow int on large
        // partitions.
        return availableBlocks * blockSize;
    }

    /**
     * Get total available space on device (where application is installed)
     * @return
     */
    public static long getTotalInternalMemorySize() {
        // Same partition as getAvailableInternalMemorySize, counting all blocks instead of the
        // free ones.
        File path = Environment.getDataDirectory();
        StatFs stat = new StatFs(path.getPath());
        long blockSize = stat.getBlockSize();
        long totalBlocks = stat.getBlockCount();
        return totalBlocks * blockSize;
    }

    /**
     * Rounds long memory amount in bytes into nice Gb/Mb/Kb/b string
     * @param memSize
     * @return
     */
    public static String roundMemorySize(long memSize) {
        String retStr;
        // Thresholds are powers of 1024; 1023 gives "1023b" and 1024 gives "1Kb".
        if (memSize < 1024) { // few bytes
            retStr = memSize + "b";
        } else if (memSize < 1024*1024) { // less then Megabyte, in Kb
            // Integer division truncates, so 2047 bytes shows as "1Kb".
            memSize /= 1024;
            retStr = memSize + "Kb";
        } else if (memSize < 1024*1024*1024) { // less then Gigabyte, in Mb with .2
        	// Scales to hundredths of a megabyte with long division, which truncates: 1572864
        	// bytes gives 150, shown as "1.5Mb", and 2096103 bytes gives 199, shown as "1.99Mb".
        	memSize = 100*memSize/(1024*1024);
        	// The division by 100.0 produces a double, so whole values print with one decimal,
        	// e.g. "2.0Mb".
        	double dMemSize = (double)(Math.round((double) memSize)) / 100.0D;
        	retStr = dMemSize + "Mb";
        } else {// more then Gigabyte, in Gb
        	// Same scheme in gigabytes: 2147483648 bytes gives 200, shown as "2.0Gb".
        	memSize = 100*memSize/(1024*1024*1024);
        	double dMemSize = (double)(Math.round((double) memSize)) / 100.0D;
        	retStr = dMemSize + "Gb";
        }
        return retStr;
    }
    
    /**
     * Buckets a duration given in ms into a text range for statistics; each bucket includes its
     * lower bound and excludes its upper one.
     */
    public static String getGraduatedTimeScale(final long timestamp) {
        // Converts to whole seconds by truncation, e.g. 125000 ms becomes 125 s, which falls in
        // "2-3 min"; negative durations land in the first bucket.
        final long time = timestamp / 1000;
        String result;
        if (time < 15) {
            result = "less 15 sec";
        } else if (time < 30) {
            result = "15 sec - 30 sec";
        } else if (time < 60) {
            result = "30 sec - 1 min";
        } else if (time < 60 * 2) {
            result = "1-2 min";
        } else if (time < 60 * 3) {
            result = "2-3 min";
        } else if (time < 60 * 4) {
            result = "3-4 min";
        } else if (time < 60 * 5) {
            result = "4-5 min";
        } else if (time < 60 * 6) {
            result = "5-6 min";
        } else if (time < 60 * 7) {
            result = "6-7 min";
        } else if (time < 60 * 8) {
            result = "7-8 min";
        } else if (time < 60 * 9) {
            result = "8-9 min";
        } else if (time < 60 * 10) {
            result = "9-10 min";
        } else if (time < 60 * 15) {
            result = "10-15 min";
        } else if (time < 60 * 20) {
            result = "15-20 min";
        } else if (time < 60 * 30) {
            result = "20-30 min";
        } else if (time < 60 * 45) {
            result = "30-45 min";
        } else if (time < 60 * 60) {
            result = "45-60 min";
        } else if (time < 60 * 90) {
            // 60 * 90 = 5400 s, so this bucket covers 3600 s up to 5399 s.
            result = "1-1.5 hours";
        } else if (time < 60 * 120) {
            result = "1.5-2 hours";
        } else if (time < 60 * 60 * 3) {
            result = "2-3 hours";
        } else if (time < 60 * 60 * 5) {
            result = "3-5 hours";
        } else if (time < 60 * 60 * 8) {
            result = "5-8 hours";
        } else if (time < 60 * 60 * 10) {
            result = "8-10 hours";
        } else if (time < 60 * 60 * 15) {
            result = "10-15 hours";
        } else if (time < 60 * 60 * 24) {
            result = "15-24 hours";
        } else {
            // 86400 s, one day, and above all map here.
            result = "more then 1 day!";
        }

        return result;
    }

    /**
     * Buckets a length into a text range; boundaries belong to the lower bucket, so 2 gives "1-2"
     * and 3 gives "2-5", and negative lengths give "1-2".
     */
    public static String getGraduatedLength(final int length) {
        String result;
        if (length == 0) {
            result = "0";
        } else if (length <= 2) {
            result = "1-2";
        } else if (length <= 5) {
            result = "2-5";
        } else if (length <= 10) {
            result = "5-10";
        } else if (length <= 20) {
            result = "10-20";
        } else if (length <= 50) {
            result = "20-50";
        } else if (length <= 100) {
            result = "50-100";
        } else if (length <= 200) {
            result = "100-200";
        } else if (length <= 500) {
            result = "200-500";
        } else if (length <= 1000) {
            result = "500-1000";
        } else {
            result = "more than 1000";
        }

        return result;
    }

    /**
     * Reads the whole XML page from given URL and returns it as bytes
     * @param url page URL
     * @return page content as bytes (including &lt;XML&gt; tags)
     * @throws IOException
     */
    public static byte[] obtainXMLfromURL(final URL url) throws IOException {

        // Copies the whole response into memory in 400-byte reads, so the result size is bounded
        // only by the response.
        final byte[] buf = new byte[400];
        int len;
        // openStream connects with default settings; connection failures surface as IOException to
        // the caller.
        final InputStream input = url.openStream();
        final ByteArrayOutputStream output = new ByteArrayOutputStream();
        while (-1 != (len = input.read(buf))) {
            output.write(buf, 0, len);
        }
        input.close();
        return output.toByteArray();
    }

    /**
     * True when either the GPS or the network provider is enabled in system settings.
     */
    public static boolean isLocationEnabled() {
        return (isGPSLocationEnabled() || isNetworkLocationEnabled());
    }

    /**
     * Combines the app's own location status with the network provider instead of the raw GPS
     * setting.
     */
    public static boolean isLocation4AdAvailable() {
        return (isGPSLocationLegitimate() || isNetworkLocationEnabled());
    }

    public static boolean isNetworkLocationEnabled() {
        return lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
    }

    public static boolean isGPSLocationEnabled(){
        return  lm.isProviderEnabled(LocationManager.GPS_PROVIDER);
    }

    /**
     * Tests whether the current global status is code 7, the code that enableLocationListeners and
     * the listener publish.
     */
    public static boolean isGPSLocationLegitimate() {
        return (IMplusApp.getTransport().getGlobalStatus() == 7);
    }
    
    /**
     * Returns only the time for today, "Yesterday, time" for yesterday, and "date, time" for every
     * other day, including future days.
     */
    public static String formatStringDateTime(final long date) {

        final Context context = IMplusApp.getInstance();

        final Calendar c1 = Calendar.getInstance();
        // Subtracting one day of year also rolls the year back on the first of January, so the
        // year comparison below stays correct.
        c1.add(Calendar.DAY_OF_YEAR, -1); // yesterday

        final Calendar c2 = Calendar.getInstance();
        c2.setTimeInMillis(date);

        // Get current system time
        final Calendar c3 = Calendar.getInstance();

        // Time and date use the user's system formats, e.g. 24-hour or 12-hour.
        String _time = DateFormat.getTimeFormat(context).format(date);
        final String _date = DateFormat.getDateFormat(context).format(date);

        // Checked first, so a yesterday match never falls through to the full date form.
        if (c1.get(Calendar.YEAR) == c2.get(Calendar.YEAR)
                && c1.get(Calendar.DAY_OF_YEAR) == c2
                .get(Calendar.DAY_OF_YEAR)) {
		
            _time = yesterdayLocalized + ", " + _time;
        } else if (!(c2.get(Calendar.YEAR) == c3.get(Calendar.YEAR) && c2
                .get(Calendar.DAY_OF_YEAR) == c3.get(Calendar.DAY_OF_YEAR))) {
            // Reached only when the date is neither yesterday nor today.
            _time = _date + ", " + _time;
        }

        return _time;
    }
    
    /**
	 * Produces date string to be attached to the message.
	 * 
	 * @param date
	 *            data in ms
	 * @return words to show in format "Today"/"Yesterday" or designated date
	 */
	public static String formatDateOnly(final long date) {

		// Returns "Yesterday" or "Today" in the localized wording for those two days, and the
		// system-format date otherwise.
		final Context context = IMplusApp.getInstance();

		// Same yesterday calculation as formatStringDateTime, rolling back across a year boundary.
		final Calendar c1 = Calendar.getInstance();
		c1.add(Calendar.DAY_OF_YEAR, -1); // yesterday

		final Calendar c2 = Calendar.getInstance();
		c2.setTimeInMillis(date);

		final Calendar c3 = Calendar.getInstance(); // today

		// Uses the user's date format from the application context.
		final java.text.DateFormat dateFormat = DateFormat.getDateFormat(context.getApplicationContext());
		String _date = dateFormat.format(date);

		if (c1.get(Calendar.YEAR) == c2.get(Calendar.YEAR)
				&& c1.get(Calendar.DAY_OF_YEAR) == c2
						.get(Calendar.DAY_OF_YEAR)) {
			_date = yesterdayLocalized;
		} else if (c2.get(Calendar.YEAR) == c3.get(Calendar.YEAR)
				&& c2.get(Calendar.DAY_OF_YEAR) == c3.get(Calendar.DAY_OF_YEAR)) {
			// The day and year must both match today, so the same date in another year shows as a
			// date.
			_date = todayLocalized;
		}

		return _date;
	}	
    

    /**
     * Looks up this app's own package with flags 0; every failure, including a missing manager, is
     * logged and returns null, which the three public accessors turn into their defaults.
     */
    private static PackageInfo getPackageInfo() {
		PackageInfo info = null;
		final PackageManager pm = IMplusApp.getInstance().getPackageManager();
		if (pm == null) {
			Logger.w("Package manager is NULL");
		} else {
			String packageName = "";
			// packageName starts as "" so the catch blocks can log it even if getPackageName
			// itself throws.
			try {
				packageName = IMplusApp.getInstance().getPackageName();
				info = pm.getPackageInfo(packageName, 0);
			} catch (PackageManager.NameNotFoundException e) {
				Logger.e("Failed to find PackageInfo : " + packageName);
			} catch (RuntimeException e) {
				// RuntimeException covers a package manager that fails during the call.
				Logger.e("Package manager has died : " + packageName);
			} catch (Throwable e) {
				// The final Throwable catch also swallows errors, so the method never throws.
				Logger.e("Package manager has Throwable : " + e);
			}
		}

		return info;
	}

    public static boolean isImage(String path) {
        // Lowercases with Locale.US so the check does not depend on the device locale; null
        // becomes "" and gives false.
        final String p = path == null ? "" : path.toLowerCase(Locale.US);
        return p.endsWith(".png") || p.endsWith(".jpg") || p.endsWith(".jpeg") || p.endsWith(".gif");
    }

    /**
     * Matches only the listed audio extensions, ignoring case; null gives false.
     */
    public static boolean isVoice(String path) {
        final String p = path == null ? "" : path.toLowerCase(Locale.US);
        return p.endsWith(".amr") || p.endsWith(".3gp") || p.endsWith(".m4a") || p.endsWith(".aac") || p.endsWith(".ogg")
                || p.endsWith(".mp3") || p.endsWith(".wav");
    }

    /**
     * The caller's stack, one frame per line, for log lines.
     */
    public static String getCurrentCallStack() {
        final StringBuilder sb = new StringBuilder();
        final StackTraceElement[] trace = Thread.currentThread().getStackTrace();
        // frame 0 is getStackTrace and 1 this method
        for (int i = 2; i < trace.length; i++) {
            sb.append("\n    at ").append(trace[i]);
        }
        return sb.toString();
    }

    /**
     * Full years between the birth date and now.
     */
    public static long getAgeFromBirthdate(Date birthdate) {
        // Uses the default time zone for both dates.
        final Calendar birth = Calendar.getInstance();
        birth.setTime(birthdate);
        final Calendar now = Calendar.getInstance();
        // Example: born on day 70 of a year, checked on day 60 twenty-four years later, gives 24
        // and then 23 after the adjustment below.
        long age = now.get(Calendar.YEAR) - birth.get(Calendar.YEAR);
        // Comparing day of year counts a birthday not yet reached this year; in leap years the day
        // numbers after February shift by one.
        if (now.get(Calendar.DAY_OF_YEAR) < birth.get(Calendar.DAY_OF_YEAR)) {
            age--;
        }
        return age;
    }

    @SuppressWarnings("deprecation")
    public static boolean isScreenOn() {
        // Reports whether the screen is on, which differs from whether it is unlocked.
        return ((PowerManager) IMplusApp.getInstance().getSystemService(Context.POWER_SERVICE)).isScreenOn();
    }

    public static boolean isScreenBlocked() {
        // True while the keyguard restricts input, e.g. on the lock screen.
        return ((KeyguardManager) IMplusApp.getInstance().getSystemService(Context.KEYGUARD_SERVICE)).inKeyguardRestrictedInputMode();
    }

    /**
     * Fixed US-locale pattern in the default time zone, so the exported text does not change with
     * the user's locale.
     */
    public static String formatStringDateTimeForHistoryExport(long date) {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date(date));
    }

    /**
     * Includes milliseconds and the zone offset, e.g. "+0100".
     */
    public static String getCurrentDateStr() {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS Z", Locale.US).format(new Date());
    }

    /**
     * True when some account of the device is not configured in the app yet.
     */
    public static boolean isShowDeviceImport() {
        // Counts device accounts that are not added in the app yet; any positive count means an
        // import is offered.
        return DeviceAccountsManager.getInstance().notAddedAccountsCount() > 0;
    }

    /**
     * True when the Lite edition is installed, that is its data provider resolves.
     */
    public static boolean isShowLiteImport(Activity activity) {
        // Detects the other edition by whether its content provider authority resolves through the
        // package manager.
        return activity.getPackageManager().resolveContentProvider(ImportUtils.LITE_PROVIDER_AUTHORITY, 0) != null;
    }

    /**
     * True only in the mounted read-write state; read-only media counts as unavailable.
     */
    public static boolean externalStorageAvailable() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * The app's folder on the external storage, Android/data/package.
     */
    public static String getExternalStorageDir() {
        // Joins the storage root, "Android/data" and the package name with the platform separator.
        return combinePath(Environment.getExternalStorageDirectory().getAbsolutePath(), "Android/data", IMplusApp.getInstance().getPackageName());
    }

    /**
     * File handles the separators, so a trailing slash in dir does not double it.
     */
    public static String combinePath(String dir, String subDir, String name) {
        return new File(new File(dir, subDir), name).getPath();
    }

    /**
     * Deletes the files of the folder whose names start with prefix and end with suffix, and
     * returns how many were deleted.
     */
    public static int removeFilesFromDir(File dir, String prefix, String suffix) {
        // Counts only files actually deleted, so a failed delete is not included.
        int count = 0;
        // A null dir, or one that cannot be listed, gives 0.
        final File[] files = dir == null ? null : dir.listFiles();
        if (files != null) {
            for (File file : files) {
                // Skips subdirectories; an empty prefix or suffix matches every name.
                if (file.isFile() && file.getName().startsWith(prefix) && file.getName().endsWith(suffix) && file.delete()) {
                    count++;
                }
            }
        }
        return count;
    }

    /**
     * Puts a .nomedia file in the app's external folder, so the gallery skips avatars and media.
     */
    public static void createNoMediaFiles() {
        // Does nothing when external storage is not mounted.
        if (externalStorageAvailable()) {
            final File dir = new File(getExternalStorageDir());
            // Creates the folder and any missing parents; a folder that already exists is fine.
            dir.mkdirs();
            try {
                // createNewFile returns false without throwing when the file already exists, so
                // repeated calls leave it in place.
                new File(dir, ".nomedia").createNewFile();
            } catch (IOException e) {
                Logger.w("Can't create .nomedia file in " + dir, e);
            }
        }
    }

    /**
     * Builds text such as manufacturer and model followed by ", Android" and the release string.
     */
    public static String buildDeviceStr() {
        return Build.MANUFACTURER + " " + Build.MODEL + ", Android " + Build.VERSION.RELEASE;
    }

    public static String urlEncoding(String value) {
        try {
            // Encodes as UTF-8 form data; null becomes "", and e.g. "a b&c" becomes "a+b%26c".
            return URLEncoder.encode(StringUtils.defaultString(value), "UTF-8");
        } catch (UnsupportedEncodingException e) {
            return value;
        }
    }

    /**
     * The file path of a media content URI, or null when the media store has none.
     */
    public static String getPathFromURI(Activity activity, Uri contentUri) {
        // Returns null when the query finds no cursor, no data column or no row.
        String ret = null;
        // Asks the media store only for the data column that holds the file path.
        final Cursor cursor = activity.getContentResolver().query(contentUri, new String[] { MediaStore.MediaColumns.DATA }, null, null, null);
        if (cursor != null) {
            try {
                final int idx = cursor.getColumnIndex(MediaStore.MediaColumns.DATA);
                // getColumnIndex returns -1 when the column is absent, which is checked before
                // reading.
                if (idx >= 0 && cursor.moveToFirst()) {
                    ret = cursor.getString(idx);
                }
            } finally {
                // Closes the cursor on every path, including when reading throws.
                cursor.close();
            }
        }
        return ret;
    }

    /**
     * Converts density-independent pixels to pixels for the current display.
     */
    public static int getValueInDIP(int value) {
        // The cast truncates, e.g. 10 dp at density 1.5 gives 15 and 3 dp at 1.33 gives 3.
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value, IMplusApp.getInstance().getResources().getDisplayMetrics());
    }

    /**
     * True when at least one activity can handle the intent.
     */
    public static boolean isIntentAvailable(Context context, Intent intent) {
        // MATCH_DEFAULT_ONLY limits the check to activities accepting the default category, which
        // is what startActivity needs for implicit intents.
        return !context.getPackageManager().queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY).isEmpty();
    }

    /**
     * Writes the pressed key to the log, so that a moment can be marked in it.
     */
    public static void processLogMarkerKeyPress(int keyCode, String source) {
        // Logged at debug level with the key code and the caller-supplied source text.
        Logger.d("Key pressed: " + keyCode + " " + source);
    }

}
