package com.mirabex.tunekast3.broadcastfilters;

import com.mirabex.tunekast3.controllers.AudioServiceController;

/**
 * Reacts to the player events of one raw context (getFilterContext). The stream (context 0) gets
 * the Clib events, every other context the Native ones. Each returns whether it handled the event.
 */
public abstract class MediaServiceFilter {

	protected AudioServiceController audioServiceController;

	public MediaServiceFilter(AudioServiceController audioServiceController) {
		this.audioServiceController = audioServiceController;
	}

	public abstract int getFilterContext();

	public abstract String getName();

	public boolean onBufferingNative() {
		return false;
	}

	public boolean onBufferingClib() {
		return false;
	}

	public boolean onBufferingPercentNative(int percent) {
		return false;
	}

	public boolean onStreamBuffering(int percentage) {
		return false;
	}

	public boolean onStartNative() {
		return false;
	}

	public boolean onStartClib() {
		return false;
	}

	/** stoppingContext: 0 user, 1 end, 2 interrupt, 3 error. */
	public boolean onStopNative(int stoppingContext, int audioPosition) {
		return false;
	}

	public boolean onStopClib(int stoppingContext) {
		return false;
	}

	public boolean onPauseNative(int audioPosition) {
		return false;
	}

	public boolean onResumeNative() {
		return false;
	}
}
