package de.evrizo.im.util;

import android.os.Debug;
import android.util.Log;
import android.util.Printer;

import de.evrizo.im.base.IMplusApp;

import java.io.File;
import java.io.FileFilter;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * The application log: every line goes to android.util.Log and, once initLogger has run, to the
 * log file in the app's files folder (debug and verbose lines only in verbose mode).
 */
public class Logger {

	private static final String TAG = "IMplus";
	static final String LOG_FILE = "implus.log";
	static final String OLD_LOG_FILE = "implus.old.log";
	private static final long MAX_LOG_SIZE = 1024 * 1024;

	private static final SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("MM-dd HH:mm:ss.SSS", Locale.US);

	private static File logDir;
	private static PrintWriter writer;
	private static boolean verbose;

	public static synchronized void initLogger(IMplusApp app, boolean verboseLog) {
		if (writer != null) {
			writer.close();
			writer = null;
		}
		verbose = verboseLog;
		logDir = new File(app.getFilesDir(), "logs");
		logDir.mkdirs();
		File log = new File(logDir, LOG_FILE);
		if (log.length() > MAX_LOG_SIZE) {
			log.renameTo(new File(logDir, OLD_LOG_FILE));
		}
		try {
			writer = new PrintWriter(new FileWriter(log, true));
		} catch (IOException e) {
			Log.e(TAG, "Unable to open log file " + log.getAbsolutePath(), e);
		}
	}

	static synchronized File getLogDir() {
		return logDir;
	}

	/** The log files written so far (the current one and the rotated one). */
	public static synchronized File[] getAllLogs() {
		File[] files = logDir == null ? null : logDir.listFiles(new FileFilter() {
			@Override
			public boolean accept(File f) {
				return f.isFile();
			}
		});
		return files == null ? new File[0] : files;
	}

	private static synchronized void write(char level, String tag, String msg, Throwable tr) {
		if (writer == null || (!verbose && (level == 'D' || level == 'V'))) {
			return;
		}
		writer.print(DATE_FORMAT.format(new Date()) + " " + level + "/" + tag + " [" + Thread.currentThread().getName() + "]: " + msg);
		writer.println();
		if (tr != null) {
			tr.printStackTrace(writer);
		}
		writer.flush();
	}

	public static void v(String msg) {
		Log.v(TAG, msg);
		write('V', TAG, msg, null);
	}

	public static void d(String msg) {
		Log.d(TAG, msg);
		write('D', TAG, msg, null);
	}

	public static void d(String tag, String msg) {
		Log.d(tag, msg);
		write('D', tag, msg, null);
	}

	public static void d(String msg, Throwable tr) {
		Log.d(TAG, msg, tr);
		write('D', TAG, msg, tr);
	}

	public static void i(String msg) {
		Log.i(TAG, msg);
		write('I', TAG, msg, null);
	}

	public static void i(String tag, String msg) {
		Log.i(tag, msg);
		write('I', tag, msg, null);
	}

	public static void i(String msg, Throwable tr) {
		Log.i(TAG, msg, tr);
		write('I', TAG, msg, tr);
	}

	public static void w(String msg) {
		Log.w(TAG, msg);
		write('W', TAG, msg, null);
	}

	public static void w(String tag, String msg) {
		Log.w(tag, msg);
		write('W', tag, msg, null);
	}

	public static void w(String msg, Throwable tr) {
		Log.w(TAG, msg, tr);
		write('W', TAG, msg, tr);
	}

	public static void e(String msg) {
		Log.e(TAG, msg);
		write('E', TAG, msg, null);
	}

	public static void e(String tag, String msg) {
		Log.e(tag, msg);
		write('E', tag, msg, null);
	}

	public static void e(String msg, Throwable tr) {
		Log.e(TAG, msg, tr);
		write('E', TAG, msg, tr);
	}

	public static void logMemoryState() {
		Runtime rt = Runtime.getRuntime();
		i("Memory: max " + rt.maxMemory() / 1024 + " KB, total " + rt.totalMemory() / 1024 + " KB, free " + rt.freeMemory() / 1024
				+ " KB, native allocated " + Debug.getNativeHeapAllocatedSize() / 1024 + " KB");
	}

	public static void logMemoryState(String upTime, boolean compactMode, boolean showSmiles, Integer contactsCount) {
		i("upTime: " + upTime + ", compact mode: " + compactMode + ", smiles: " + showSmiles + ", contacts: " + contactsCount);
		logMemoryState();
	}

	public static void dumpMainLooper(final String reason, IMplusApp app) {
		app.getMainLooper().dump(new Printer() {
			@Override
			public void println(String x) {
				d(x);
			}
		}, reason + " main looper: ");
	}
}
