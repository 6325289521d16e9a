/*
 * Carries one weather report's three audio URLs, fixed at construction, and plain flags that
 * callers set as each part starts or fails to play. The class does not move playback forward
 * itself; it only stores what the caller records.
 */
package com.mirabex.tunekast3.utils.weather;

/**
 * The parts of one weather report, played in turn: lead, forecast, then the pre-roll if any.
 */
public class WeatherAudio {
	private final String leadAudioUrl;
	private final String forecastAudioUrl;
	private final String preRollAudioUrl;
	/**
	 * All flags start false and are set independently, so more than one part may be marked started
	 * at the same time.
	 */
	private boolean leadAudioStarted;
	private boolean forecastAudioStarted;
	private boolean preRollAudioStarted;
	/**
	 * Error flags exist for the lead and forecast parts only; the pre-roll has none.
	 */
	private boolean leadAudioPlayError;
	private boolean forecastAudioPlayError;

	public WeatherAudio(String leadAudioUrl, String forecastAudioUrl, String preRollAudioUrl) {
		this.leadAudioUrl = leadAudioUrl;
		this.forecastAudioUrl = forecastAudioUrl;
		this.preRollAudioUrl = preRollAudioUrl;
	}

	public String getLeadAudioUrl() {
		return leadAudioUrl;
	}

	public String getForecastAudioUrl() {
		return forecastAudioUrl;
	}

	public String getPreRollAudioUrl() {
		return preRollAudioUrl;
	}

	public boolean isLeadAudioStarted() {
		return leadAudioStarted;
	}

	public void setLeadAudioStarted(boolean leadAudioStarted) {
		this.leadAudioStarted = leadAudioStarted;
	}

	public boolean isForecastAudioStarted() {
		return forecastAudioStarted;
	}

	public void setForecastAudioStarted(boolean forecastAudioStarted) {
		this.forecastAudioStarted = forecastAudioStarted;
	}

	public boolean isPreRollAudioStarted() {
		return preRollAudioStarted;
	}

	public void setPreRollAudioStarted(boolean preRollAudioStarted) {
		this.preRollAudioStarted = preRollAudioStarted;
	}

	public void setLeadAudioPlayError(boolean leadAudioPlayError) {
		this.leadAudioPlayError = leadAudioPlayError;
	}

	public void setForecastAudioPlayError(boolean forecastAudioPlayError) {
		this.forecastAudioPlayError = forecastAudioPlayError;
	}
}
