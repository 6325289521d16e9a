/*
 * Handles native-player callbacks for an alarm intro clip and keeps the radio UI in its paused
 * state. When the clip stops, it tells AudioServiceController to continue the alarm, with a flag
 * that tells a normal end from an error.
 */
package com.mirabex.tunekast3.broadcastfilters;

import com.mirabex.tunekast3.controllers.AudioServiceController;
import com.mirabex.tunekast3.controllers.AudioUiController;
import com.axhive.logging.LogFactory;

public class MediaServiceAlarmIntroFilter extends MediaServiceFilter {

	public MediaServiceAlarmIntroFilter(AudioServiceController audioServiceController) {
		super(audioServiceController);
	}

	@Override
	public int getFilterContext() {
		return 7;
	}

	@Override
	public String getName() {
		return "AlarmIntroFilter";
	}
	
	@Override
	public boolean onStopNative( int stoppingContext, int audioPosition) {
		// Stays false for an interrupt or any other context, so only user, end and error stops are
		// reported as handled.
		boolean isBackgroundHandle = false;
		
		// stopping context: 0 - user, 1 - end, 3 - error
		if( stoppingContext == AudioServiceController.STOP_USER) {
			isBackgroundHandle = true;
			LogFactory.get().e( AudioServiceController.class, "Alarm intro stopped");
				
		} else if( stoppingContext == AudioServiceController.STOP_END) {
			isBackgroundHandle = true;
			// continueAlarmIntro gets false after a normal end and true after an error, as the
			// next branch shows.
			audioServiceController.continueAlarmIntro( false);
			
		} else if( stoppingContext == AudioServiceController.STOP_ERROR) {
			isBackgroundHandle = true;
			audioServiceController.continueAlarmIntro( true);
		
		}
		
		return isBackgroundHandle;
	}

	@Override
	public boolean onBufferingNative() {
		// Buffering, start, pause and resume all push PAUSE_RADIO, so this filter never shows the
		// radio as playing during the intro.
		audioServiceController.updateUi( AudioUiController.PAUSE_RADIO, null);
		return true;
	}

	@Override
	public boolean onStartNative() {
		audioServiceController.log("Start Alarm Intro");
		
		audioServiceController.updateUi( AudioUiController.PAUSE_RADIO, null);
		return true;
	}

	@Override
	public boolean onPauseNative( int audioPosition) {
		audioServiceController.log("Paused Alarm intro");
		
		audioServiceController.updateUi( AudioUiController.PAUSE_RADIO, null);
		return true;
	}

	@Override
	public boolean onResumeNative() {
		audioServiceController.log("Resume: Alarm intro");
		
		audioServiceController.updateUi( AudioUiController.PAUSE_RADIO, null);
		return true;
	}
}
