package com.mirabex.tunekast3.utils.weather;

/**
 * Told how a weather audio request ends. Every call comes on the main thread.
 */
public interface WeatherAudioListener {
	/** The player state saved before weather audio interrupts it, to hand back to restoreCurrent. */
	void setStoredAudioServiceState(Object data);

	void onFailReceiveWeather();

	void onFailReceiveLocation();

	void onAudioStopped();

	void onErrorFromService(String errorMessage);
}
