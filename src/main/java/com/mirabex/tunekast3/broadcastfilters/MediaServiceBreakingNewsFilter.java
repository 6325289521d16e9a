/*
 * Handles native-player callbacks while breaking news audio plays, mapping them to radio UI states
 * and AudioServiceController calls. Start clears the interrupt flag and marks news as playing.
 * When the state controller says news is still being processed, stop halts the periodic news UI
 * timer. Interrupt and user stops then end the news through onBreakingNewsFinishPlaying, while end
 * and error call playBreakingNews again. Pause is treated as finishing the news, and resume moves
 * on with runNextPlay.
 */
package com.mirabex.tunekast3.broadcastfilters;

import android.os.SystemClock;

import com.mirabex.tunekast3.controllers.AudioServiceController;
import com.mirabex.tunekast3.controllers.AudioUiController;

public class MediaServiceBreakingNewsFilter extends MediaServiceFilter {

	public MediaServiceBreakingNewsFilter(AudioServiceController audioServiceController) {
		super(audioServiceController);
	}

	@Override
	public int getFilterContext() {
		return 4;
	}

	@Override
	public String getName() {
		return "BreakingNewsFilter";
	}
	
	@Override
	public boolean onBufferingNative() {
		// Claims buffering only for non-radio audio and returns false otherwise, leaving the event
		// unhandled here.
		boolean handled = false;		
		if( audioServiceController.isPlayingNotRadio()) {
			audioServiceController.updateUi( AudioUiController.BUFFERING_RADIO, null);
			handled = true;
		}
		return handled;
	}

	@Override
	public boolean onStartNative() {
		audioServiceController.setStreamInterrupt( false);
		audioServiceController.log("Start native: breaking news");
		
		audioServiceController.updateUi( AudioUiController.PLAY_RADIO, null);
		audioServiceController.setBreakingNewsPlaying( true);	
		
		return true;
	}

	@Override
	public boolean onStopNative( int stoppingContext, int audioPosition) {
		audioServiceController.log("Stop breaking news");	
		
		// A stop that arrives after news processing is over is only logged and still reported as
		// handled.
		if(audioServiceController.getStateController().isProcessingBreakingNews())
		{
			audioServiceController.log("Stopping news....");
			
			// stopping context: 0 - user, 1 - end, 2 - interrupt, 3 - error
			if(stoppingContext == AudioServiceController.STOP_INTERRUPT) {
				// Interrupt differs from a user stop only in setting the stream-interrupt flag;
				// both pause the radio UI and finish the news with the same arguments.
				audioServiceController.log("Stop news by interupt");
				// Each of the four known contexts stops the periodic UI update timer first; an
				// unknown context leaves it running.
				audioServiceController.stopTimerForPeriodicallyBreakingNewsUIUpdate();
				audioServiceController.setStreamInterrupt( true);
				
				audioServiceController.updateUi( AudioUiController.PAUSE_RADIO, null);
				audioServiceController.setBreakingNewsPlaying( true);
				audioServiceController.onBreakingNewsFinishPlaying(SystemClock.elapsedRealtime(), false, false);
			
			} else if(stoppingContext == AudioServiceController.STOP_USER) {
				audioServiceController.log("Stop news by User");
				audioServiceController.stopTimerForPeriodicallyBreakingNewsUIUpdate();
				
				audioServiceController.updateUi( AudioUiController.PAUSE_RADIO, null);
				audioServiceController.setBreakingNewsPlaying( true);	
				audioServiceController.onBreakingNewsFinishPlaying(SystemClock.elapsedRealtime(), false, false);
			
			} else if(stoppingContext == AudioServiceController.STOP_END) {
				// End and error do not finish the news; both call playBreakingNews, and only the
				// end branch sets the playing flag before doing so.
				audioServiceController.log("Stop news by end");
				audioServiceController.stopTimerForPeriodicallyBreakingNewsUIUpdate();
				
				audioServiceController.setBreakingNewsPlaying( true);	
				audioServiceController.playBreakingNews();		
			
			}else if(stoppingContext == AudioServiceController.STOP_ERROR) {
				audioServiceController.log("Stop news by error - play");
				audioServiceController.stopTimerForPeriodicallyBreakingNewsUIUpdate();
				audioServiceController.playBreakingNews();
			
			}else {
				
				audioServiceController.log("Stop news, stop context - unknown");
			}
		}
		else
		{
			audioServiceController.log("Stop breaking news, beacuse finished");
		}
		
		return true;
	}

	@Override
	public boolean onPauseNative( int audioPosition) {
		audioServiceController.log("Paused breaking news - call finished");

		audioServiceController.updateUi( AudioUiController.PAUSE_RADIO, null);
		// Pause finishes the news with the same arguments as a user stop, so a later resume starts
		// the next play instead of continuing.
		audioServiceController.onBreakingNewsFinishPlaying(SystemClock.elapsedRealtime(), false, false);
		return true;
	}

	@Override
	public boolean onResumeNative() {
		audioServiceController.log("Resume: breaking news - call next");		
		audioServiceController.runNextPlay();
		return true;
	}	
}
