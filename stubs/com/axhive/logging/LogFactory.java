/*
 * Stand-in for the outside logging library com.axhive.logging: a logger that writes to
 * android.util.Log, with the members this app calls.
 */
package com.axhive.logging;

import android.content.Context;
import android.util.Log;

public class LogFactory {

	/** Whatever hands the logger an application context. */
	public interface ContextGetter {
		Context getApplicationContext();
	}

	public static class Logger {
		public void i(Class<?> source, String message) {
			Log.i(source.getSimpleName(), message);
		}

		public void w(Class<?> source, String message) {
			Log.w(source.getSimpleName(), message);
		}

		public void e(Class<?> source, String message) {
			Log.e(source.getSimpleName(), message);
		}

		public void e(Class<?> source, String message, Throwable throwable) {
			Log.e(source.getSimpleName(), message, throwable);
		}
	}

	private static final Logger LOGGER = new Logger();
	private static ContextGetter contextGetter;

	public static Logger get() {
		return LOGGER;
	}

	public static void setContextGetter(ContextGetter getter) {
		contextGetter = getter;
	}
}
