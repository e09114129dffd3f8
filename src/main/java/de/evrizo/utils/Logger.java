/*
 * Offers static verbose, warning, info, error and debug logging calls whose bodies are empty, so
 * nothing is written.
 */
package de.evrizo.utils;

public class Logger {
	public static void v(final String log) {
	}

	public static void w(final String log) {
	}

	public static void i(final String log) {
	}
	public static void e(final String log, final Throwable e) {
	}
	public static void d(String tag, String log) {
	}

}
