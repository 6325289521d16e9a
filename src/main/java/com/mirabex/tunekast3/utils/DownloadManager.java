package com.mirabex.tunekast3.utils;

import java.util.ArrayList;
import java.util.List;

/**
 * Runs queued downloads only while resumed; activities pause it in onPause.
 */
public class DownloadManager {
	private final List<Runnable> queue = new ArrayList<Runnable>();
	private boolean paused;

	public synchronized void pause() {
		paused = true;
	}

	public synchronized void resume() {
		paused = false;
		while (!paused && !queue.isEmpty()) {
			new Thread(queue.remove(0), "Download").start();
		}
	}
}
