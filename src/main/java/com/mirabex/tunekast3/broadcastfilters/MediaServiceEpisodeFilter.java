/*
 * Handles native-player callbacks for episode playback, including a pre-roll that plays through
 * the same player before the episode. The episode info's preroll request value drives the stop
 * logic. A pre-roll ending with request 4 switches it to 5, saves the position and starts the
 * episode with playEpisode. An episode ending with request 5 or 0 clears the episode URL and,
 * after an earlier stream interrupt, continues with runNextPlay. Interrupts and episode switches
 * save the position by comparing current and previous episode ids. Buffering percent is forwarded
 * while an episode is playing.
 */
package com.mirabex.tunekast3.broadcastfilters;

import android.os.Bundle;
import android.text.TextUtils;

import com.mirabex.media.MediaPlayerService;
import com.mirabex.tunekast3.controllers.AudioServiceController;
import com.mirabex.tunekast3.controllers.AudioUiController;

public class MediaServiceEpisodeFilter extends MediaServiceFilter {

	public MediaServiceEpisodeFilter(AudioServiceController audioServiceController) {
		super(audioServiceController);
	}

	@Override
	public int getFilterContext() {
		return 1;
	}

	@Override
	public String getName() {
		return "EpisodeFilter";
	}

	@Override
	public boolean onBufferingNative() {
		boolean handled = false;
		// Claims buffering only when isPlayingNotRadio is false, the reverse of the test used by
		// the ad and news filters.
		if( !audioServiceController.isPlayingNotRadio()) {
			audioServiceController.updateUi( AudioUiController.BUFFERING_EPISODE, null);			
			handled = true;				
			
		}
		return handled;
	}

	@Override
	public boolean onStartNative() {
		audioServiceController.log("Start native: play file");
		
		audioServiceController.updateUi( AudioUiController.PLAY_EPISODE, null);		
		return true;
	}

	@Override
	public boolean onStopNative( int stoppingContext, int audioPosition) {
		// STOP_EPISODE is sent before any branch, so the UI gets it for every stop context,
		// unknown ones included.
		audioServiceController.updateUi( AudioUiController.STOP_EPISODE, null);		
		audioServiceController.log("Stop episode");		
	
		// stopping context: 0 - user, 1 - end, 2 - interrupt, 3 - error, 4/5 - play next/previous
		if( stoppingContext == AudioServiceController.STOP_END || stoppingContext == AudioServiceController.STOP_USER || stoppingContext == AudioServiceController.STOP_ERROR) {
			audioServiceController.log("Stop episode: no interupt, mabe preroll finished?");
			
			// preroll request: 4 - preroll playing, 5 - play file, 0 - no preroll
			if( audioServiceController.getEpisodeInfo().getPrerollRequest() == 4) {				
				// Example: a pre-roll ending with request 4 leaves request 5 before playEpisode
				// runs. The next end of this play then takes the else branch as the episode
				// itself.
				audioServiceController.getEpisodeInfo().setPrerollRequest( 5);	
				
				audioServiceController.log("Stop episode: yes, preroll stopped - call playEpisode");

				audioServiceController.saveLastEpisodePosition( audioPosition);				

				Bundle bundle = new Bundle();
				bundle.putBoolean( AudioUiController.EXTRA_EPISODE_HIDE_TRACK, false);
				
				audioServiceController.updateUi( AudioUiController.STOP_EPISODE, bundle);				

				audioServiceController.playEpisode();					
			}
			else {
				if( audioServiceController.getEpisodeInfo().getPrerollRequest() == 5 || 
						audioServiceController.getEpisodeInfo().getPrerollRequest() == 0) {
					// The URL is cleared only for request 5 or 0; any other value skips this block
					// and just logs. runNextPlay runs only when the stream-interrupt flag is set,
					// so otherwise playback waits for the user.
					audioServiceController.getMediaServiceFacade().setEpisodeAudioUrl("");				
					if( audioServiceController.isStreamInterrupt()) {
						audioServiceController.log("Stop episode: and call next play");	
						audioServiceController.runNextPlay();
					} else {
						audioServiceController.log("Stop episode: and call next play");	
					}
				}
				audioServiceController.log("Stop episode: no, wait user action.");
			}
			
		} else if( stoppingContext == AudioServiceController.STOP_INTERRUPT || stoppingContext == 4 || stoppingContext == 5) {
			
			// For interrupt or a switch to another episode, the position is saved only when the
			// relevant info has request 5. That is the current info when the ids match
			// case-insensitively, and the previous info when they differ.
			audioServiceController.log("Stop episode: stop context = " + stoppingContext);				

			String episodeId = audioServiceController.getEpisodeInfo().getEpisodeId();
			String prevEpisodeId = audioServiceController.getPreviousEpisodeInfo().getEpisodeId();
			
			// If either episode id is empty, no position is saved.
			if( !TextUtils.isEmpty( episodeId) && !TextUtils.isEmpty( prevEpisodeId)) {
				
				if( episodeId.equalsIgnoreCase( prevEpisodeId)) {
					
					audioServiceController.log("Stop episode: episode was interupted stop context = " + stoppingContext);
					
					if( audioServiceController.getEpisodeInfo().getPrerollRequest() == 5) {
						audioServiceController.saveLastEpisodePosition( audioPosition);
					}
				} else {
		
					audioServiceController.log("Stop episode: episode was changed stop context = " + stoppingContext);
					
					if( audioServiceController.getPreviousEpisodeInfo().getPrerollRequest() == 5) {
						audioServiceController.saveLastEpisodePosition( audioPosition);
					}				
				}
			}
		} else {
			
			audioServiceController.log("Stop episode: unknown stop context = " + stoppingContext);			
		}
		
		return true;	
	}

	@Override
	public boolean onPauseNative( int audioPosition) {
	
		// Saving only for request 5 means pausing during a pre-roll leaves the stored episode
		// position untouched.
		if( audioServiceController.getEpisodeInfo().getPrerollRequest() == 5) {
			audioServiceController.saveLastEpisodePosition( audioPosition);	
		}
		
		audioServiceController.log("Paused episode");	
		audioServiceController.updateUi( AudioUiController.PAUSE_EPISODE, null);
		return true;
	}

	@Override
	public boolean onResumeNative() {
		audioServiceController.log("Resume: episode");	
		audioServiceController.updateUi( AudioUiController.RESUME_EPISODE, null);
		return true;
	}
	
	@Override
	public boolean onBufferingPercentNative( int percent) {
		boolean handled = false;
		// Sends the percent in a Bundle under BUFFER_PERCENT only while isEpisodePlaying is true,
		// and returns false otherwise.
		if( audioServiceController.isEpisodePlaying()) {	
			Bundle bundle = new Bundle();
			bundle.putInt( MediaPlayerService.BUFFER_PERCENT, percent);	
			audioServiceController.updateUi( AudioUiController.BUFFERING_EPISODE_PERCENT, bundle);
			handled = true;				
		}
		return handled;
	}
}
