/*
 * Logs info and error lines to the platform log under one tag and also appends each, with an "I: "
 * or "E: " prefix, to an in-memory buffer capped at MAX_LINES, oldest dropped first. getLines
 * hands out a copy of that buffer.
 */
package com.mirabex.tunekast3.utils.smartlog;

import android.util.Log;

import com.google.inject.Singleton;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

/**
 * Writes to android.util.Log and keeps the most recent lines for the debug menu's "Send log".
 */
@Singleton
public class SmartLog {
	private static final String TAG = "SmartLog";
	/**
	 * Once an add makes the list longer than this, keep drops the oldest line, so at most 500
	 * lines are ever held.
	 */
	private static final int MAX_LINES = 500;

	private final LinkedList<String> lines = new LinkedList<String>();

	public void i(String message) {
		Log.i(TAG, message);
		keep("I: " + message);
	}

	public void e(String message) {
		Log.e(TAG, message);
		keep("E: " + message);
	}

	public void e(String message, Throwable throwable) {
		Log.e(TAG, message, throwable);
		// The stack trace is joined into the kept line, so the buffer's copy carries it too.
		keep("E: " + message + " " + Log.getStackTraceString(throwable));
	}

	/**
	 * keep and getLines take the same lock, so a copy never sees an add whose matching removal has
	 * not yet run.
	 */
	private synchronized void keep(String line) {
		lines.add(line);
		if (lines.size() > MAX_LINES) lines.removeFirst();
	}

	public synchronized List<String> getLines() {
		return new ArrayList<String>(lines);
	}
}
