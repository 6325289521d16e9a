/*
 * Handles native-player callbacks for traffic audio clips, keeping the radio UI paused and asking
 * the traffic helper what follows a stop. In play-all mode on the traffic screen, an ended or
 * failed clip starts the next play-all item through playTraffic. Off that screen, the saved
 * service state is restored with restoreCurrent. A user stop, or an end or error outside play-all,
 * goes through stopPlay.
 */
package com.mirabex.tunekast3.broadcastfilters;

import com.mirabex.tunekast3.controllers.AudioServiceController;
import com.mirabex.tunekast3.controllers.AudioUiController;
import com.mirabex.tunekast3.models.TrafficItem;

public class MediaServiceTrafficAudioFilter extends MediaServiceFilter {

	public MediaServiceTrafficAudioFilter(AudioServiceController audioServiceController) {
		super(audioServiceController);
	}

	@Override
	public int getFilterContext() {
		return 8;
	}

	@Override
	public String getName() {
		return "TrafficAudioFilter";
	}

	@Override
	public boolean onStopClib( int stoppingContext) {
		// Defers to the base class; clib stops get no traffic-specific handling here.
		return super.onStopClib( stoppingContext);
	}
	
	/**
	 * Off the traffic screen, play-all is switched off and the stored service state, when not
	 * null, is restored; on the traffic screen the helper is only told the audio stopped.
	 */
	private void stopPlay() {		
		if( !audioServiceController.getTrafficHelper().isTrafficScreen()) {
			audioServiceController.getTrafficHelper().setPlayAll( false);		
			Object serviceState = audioServiceController.getTrafficHelper().getServiceState();
			if( serviceState != null) {					
				audioServiceController.restoreCurrent( serviceState);
			}
		} else {
			audioServiceController.getTrafficHelper().onAudioStopped();		
		}
	}

	@Override
	public boolean onStopNative( int stoppingContext, int audioPosition) {
		// Returned as true for every context, so interrupt and unknown stops, which take no
		// action, are still reported as handled.
		boolean isBackgroundHandle = true;
		// stopping context: 0 - user, 1 - end, 3 - error
		if( stoppingContext == AudioServiceController.STOP_USER) {
			stopPlay();
		
		} else if( stoppingContext == AudioServiceController.STOP_END || stoppingContext == AudioServiceController.STOP_ERROR) {
			// Unlike stopPlay, this play-all path leaves the play-all flag set when restoring
			// state off the traffic screen.
			if( audioServiceController.getTrafficHelper().isPlayAll()) {
				if( !audioServiceController.getTrafficHelper().isTrafficScreen()) {
					Object serviceState = audioServiceController.getTrafficHelper().getServiceState();
					if( serviceState != null) {					
						audioServiceController.restoreCurrent( serviceState);
					}
				} else {
					// With no next item, the screen is told the audio stopped. Otherwise
					// onNeedUpdate follows playTraffic so the screen can refresh for the new item.
					TrafficItem nextPlayAllItem = audioServiceController.getTrafficHelper().getNextPlayAllItem();
					if( nextPlayAllItem != null) {
						audioServiceController.playTraffic( true, nextPlayAllItem.getId(), nextPlayAllItem.getAudioUrl());
						audioServiceController.getTrafficHelper().onNeedUpdate();
					} else {
						audioServiceController.getTrafficHelper().onAudioStopped();	
					}
				}
			} else {
				stopPlay();
			}					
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
		// The traffic screen is asked to refresh only when it is showing; elsewhere start only
		// pauses the radio UI.
		if( audioServiceController.getTrafficHelper().isTrafficScreen()) {
			audioServiceController.getTrafficHelper().onNeedUpdate();
		}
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
