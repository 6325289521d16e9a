/*
 * Handles native-player callbacks for a weather report built from several clips tracked by
 * getWeatherAudio: a lead clip, a forecast clip and a pre-roll clip. On each stop it checks which
 * clips have started to choose between continuePlayAudioWeather and ending the sequence. Ending
 * the sequence tells the weather listener audio stopped and clears its stored service state.
 * Errors are recorded on the weather audio as lead or forecast play errors. Every other event
 * keeps the radio UI paused.
 */
package com.mirabex.tunekast3.broadcastfilters;

import com.mirabex.tunekast3.controllers.AudioServiceController;
import com.mirabex.tunekast3.controllers.AudioUiController;
import com.axhive.logging.LogFactory;

public class MediaServiceWeatherAudioFilter extends MediaServiceFilter {

	public MediaServiceWeatherAudioFilter(AudioServiceController audioServiceController) {
		super(audioServiceController);
	}

	@Override
	public int getFilterContext() {
		return 6;
	}

	@Override
	public String getName() {
		return "WeatherAudioFilter";
	}
	
	@Override
	public boolean onStopNative( int stoppingContext, int audioPosition) {
		// Stays false, meaning unhandled, when the weather data is null or the lead clip never
		// started.
		boolean isBackgroundHandle = false;
		
		// stopping context: 0 - user, 1 - end, 3 - error
		if( stoppingContext == AudioServiceController.STOP_USER) {
			isBackgroundHandle = true;
			LogFactory.get().e( AudioServiceController.class, "Audio weather stopped");
				
		} else  if( audioServiceController.getWeatherAudio() == null) {
			// Checked only after the user-stop test, so a user stop is reported handled even with
			// no weather data.
			LogFactory.get().e( AudioServiceController.class, "Can`t start weather audio, data is null");
			
		} else if( !audioServiceController.getWeatherAudio().isLeadAudioStarted()) {
			LogFactory.get().e( AudioServiceController.class, "Incorrect audio weather state");
				
		} else if( !audioServiceController.getWeatherAudio().isForecastAudioStarted()) {
			// The forecast has not started, so the lead clip is what stopped. An error marks the
			// lead as failed, and play continues in every case.
			if( stoppingContext == AudioServiceController.STOP_ERROR) {
				audioServiceController.getWeatherAudio().setLeadAudioPlayError( true);
			}
			audioServiceController.continuePlayAudioWeather();
			isBackgroundHandle = true;
		
		} else if( stoppingContext == AudioServiceController.STOP_END) {
			// The forecast has started and a clip ended normally. If the pre-roll clip has started
			// as well, the sequence ends; otherwise continuePlayAudioWeather plays the next clip.
			if( audioServiceController.getWeatherAudio().isPreRollAudioStarted()) {
				
				// With no listener set, nothing is notified, but the stop is still reported
				// handled.
				if( audioServiceController.getWeatherAudioListener() != null) {
					audioServiceController.getWeatherAudioListener().onAudioStopped();
					audioServiceController.getWeatherAudioListener().setStoredAudioServiceState( null);
				}				
				isBackgroundHandle = true;		
				
			} else {
				audioServiceController.continuePlayAudioWeather();
				isBackgroundHandle = true;
			}	
			
		} else {
			// Any other context after the forecast started, such as interrupt or error, ends the
			// sequence; only an error marks the forecast as failed.
			if( stoppingContext == AudioServiceController.STOP_ERROR) {
				audioServiceController.getWeatherAudio().setForecastAudioPlayError( true);
			}
			
			if( audioServiceController.getWeatherAudioListener() != null) {
				audioServiceController.getWeatherAudioListener().onAudioStopped();					
				audioServiceController.getWeatherAudioListener().setStoredAudioServiceState( null);
			}
				
			isBackgroundHandle = true;
			
		}			
		
		return isBackgroundHandle;
	}

	@Override
	public boolean onBufferingNative() {
		audioServiceController.updateUi( AudioUiController.PAUSE_RADIO, null);
		return true;
	}

	@Override
	public boolean onStartNative() {
		audioServiceController.log("Start Weather audio");
		
		audioServiceController.updateUi( AudioUiController.PAUSE_RADIO, null);
		return true;
	}

	@Override
	public boolean onPauseNative( int audioPosition) {
		audioServiceController.log("Paused Weather audio");
		
		audioServiceController.updateUi( AudioUiController.PAUSE_RADIO, null);
		return true;
	}

	@Override
	public boolean onResumeNative() {
		audioServiceController.log("Resume: Weather audio");
		
		audioServiceController.updateUi( AudioUiController.PAUSE_RADIO, null);
		return true;
	}
}
