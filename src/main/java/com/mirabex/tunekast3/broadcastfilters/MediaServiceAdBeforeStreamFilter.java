/*
 * Handles player callbacks while a pre-roll ad plays ahead of the radio stream. It turns native
 * start, buffering, pause, resume and stop events into radio UI states and into calls on the
 * shared AudioServiceController. Stop and pause end the pre-roll through onPreRollAudioFinished,
 * passing the current elapsedRealtime timestamp. Resume moves on with runNextPlay. The stop path
 * acts only while the state controller reports that pre-roll audio is still being processed, so a
 * late stop is just logged.
 */
package com.mirabex.tunekast3.broadcastfilters;

import android.os.SystemClock;

import com.mirabex.tunekast3.controllers.AudioServiceController;
import com.mirabex.tunekast3.controllers.AudioUiController;

public class MediaServiceAdBeforeStreamFilter extends MediaServiceFilter {

	public MediaServiceAdBeforeStreamFilter( AudioServiceController audioServiceController) {
		super(audioServiceController);

	}

	@Override
	public int getFilterContext() {
		// Identifies the playback context this filter serves; the filters shown here each return a
		// different number.
		return 2;
	}	
	@Override
	public String getName() {
		return "AdBeforeStreamFilter";
	}

	@Override
	public boolean onBufferingNative() {
		// Buffering is claimed only while isPlayingNotRadio is true; otherwise false is returned
		// and this filter leaves the event alone.
		boolean handled = false;	
		if( audioServiceController.isPlayingNotRadio()) {
			audioServiceController.updateUi( AudioUiController.BUFFERING_RADIO, null);
			handled = true;				
		}
		return handled;
	}

	@Override
	public boolean onStartNative() {
		// Clears a stream-interrupt flag that an earlier interrupted stop may have set, before the
		// UI switches to playing.
		audioServiceController.setStreamInterrupt( false);	
		audioServiceController.log("Start native: ad before stream");
		audioServiceController.updateUi( AudioUiController.PLAY_RADIO, null);		
		return true;
	}

	@Override
	public boolean onStopNative( int stoppingContext, int stopPosition) {
		audioServiceController.log("Stop ad before stream");	
		
		if(audioServiceController.getStateController().isProcessingPreRollAudio())
		{
			//Set ad audio flag to false - ad audio was not played
			audioServiceController.getStateController().setAudioAdPlayed(false);
			// Interrupt and user stops pause the radio UI and pass false as the last argument to
			// onPreRollAudioFinished. End and error skip the UI update and pass true. Only the
			// interrupt case sets the stream-interrupt flag, and an unknown context only logs.
			audioServiceController.log("Stopping Ad Audio....");	
			// stopping context: 0 - user, 1 - end, 2 - interrupt, 3 - error
			if(stoppingContext == AudioServiceController.STOP_INTERRUPT) {
				audioServiceController.log("Ad Audio Stop by interupt");
				audioServiceController.setStreamInterrupt( true);
				audioServiceController.updateUi( AudioUiController.PAUSE_RADIO, null);			
				audioServiceController.onPreRollAudioFinished(SystemClock.elapsedRealtime(), false, false);
			
			} else if(stoppingContext == AudioServiceController.STOP_USER) {
				audioServiceController.log("Ad Audio Stop by user");
				audioServiceController.updateUi( AudioUiController.PAUSE_RADIO, null);			
				audioServiceController.onPreRollAudioFinished(SystemClock.elapsedRealtime(), false, false);
			
			} else if(stoppingContext == AudioServiceController.STOP_END) {
				audioServiceController.log("Ad Audio Stop by end");
				audioServiceController.onPreRollAudioFinished(SystemClock.elapsedRealtime(), false, true);
			
			}else if(stoppingContext == AudioServiceController.STOP_ERROR) {
				audioServiceController.log("Ad Audio Stop by error");
				audioServiceController.onPreRollAudioFinished(SystemClock.elapsedRealtime(), false, true);
			
			}else {
				
				audioServiceController.log("Stop preRoll, stop context - unknown");
			}
		}
		else
		{
			audioServiceController.log("Stop preRoll, beacuse finished or Not started");
		}
		
		return true;
	}

	@Override
	public boolean onPauseNative( int audioPosition) {	
		audioServiceController.log("Paused ad before strea - call finished");
		audioServiceController.updateUi( AudioUiController.PAUSE_RADIO, null);		
		// A pause is handled like a user stop: the pre-roll is closed rather than held, with the
		// same arguments.
		audioServiceController.onPreRollAudioFinished(SystemClock.elapsedRealtime(), false, false);
		return true;
	}

	@Override
	public boolean onResumeNative() {
		audioServiceController.log("Resume: ad before stream - call next");		
		// Resume does not continue the ad; control passes to whatever runNextPlay starts next.
		audioServiceController.runNextPlay();
		return true;
	}	
}
