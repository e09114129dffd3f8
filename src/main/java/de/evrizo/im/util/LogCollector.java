package de.evrizo.im.util;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.zip.GZIPOutputStream;

/**
 * Collects the log files for upload: the current logs, or the crash logs kept in the "crush"
 * folder beside them, each written gzipped into the upload stream.
 */
public class LogCollector {

	private static final long MAX_LOG_AGE = 7L * 24 * 60 * 60 * 1000;

	private static File[] getCrushLogs() {
		File dir = Logger.getLogDir();
		File[] files = dir == null ? null : new File(dir, "crush").listFiles();
		return files == null ? new File[0] : files;
	}

	public static boolean isCrushLogPrepared() {
		return getCrushLogs().length > 0;
	}

	public static void cleanPreparedCrushLogs() {
		for (File f : getCrushLogs()) {
			if (!f.delete()) {
				Logger.w("Unable to remove crash log: " + f.getAbsolutePath());
			}
		}
	}

	public static void writeZippedCrushLog(DataOutputStream dos) throws IOException {
		writeZipped(getCrushLogs(), dos);
	}

	public static void writeZippedCurrentLog(DataOutputStream dos) throws IOException {
		File dir = Logger.getLogDir();
		writeZipped(dir == null ? new File[0] : new File[] { new File(dir, Logger.OLD_LOG_FILE), new File(dir, Logger.LOG_FILE) }, dos);
	}

	/** Removes the log files that were not written for a week. */
	public static void tryRemoveInternalLogs() {
		long now = System.currentTimeMillis();
		for (File f : Logger.getAllLogs()) {
			if (now - f.lastModified() > MAX_LOG_AGE && f.delete()) {
				Logger.d("Old log removed: " + f.getName());
			}
		}
	}

	private static void writeZipped(File[] files, DataOutputStream dos) throws IOException {
		GZIPOutputStream gz = new GZIPOutputStream(dos);
		byte[] buf = new byte[8192];
		for (File f : files) {
			if (!f.isFile()) {
				continue;
			}
			FileInputStream in = new FileInputStream(f);
			try {
				int n;
				while ((n = in.read(buf)) != -1) {
					gz.write(buf, 0, n);
				}
			} finally {
				in.close();
			}
		}
		gz.finish();
	}
}
