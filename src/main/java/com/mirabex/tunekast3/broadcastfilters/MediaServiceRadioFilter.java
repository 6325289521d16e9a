/*
 * Handles stream-library (clib) callbacks for live radio. It turns them into radio UI updates,
 * analytics events and play/stop calls on nielsenHelper. Start clears the interrupt flag and sends
 * radioOn. Stop resets the start sequence and sends radioOff, setting the interrupt flag first
 * when an interrupt caused the stop.
 */
package com.mirabex.tunekast3.broadcastfilters;

import android.os.Bundle;

import com.mirabex.media.MediaPlayerService;
import com.mirabex.tunekast3.controllers.AudioServiceController;
import com.mirabex.tunekast3.controllers.AudioUiController;
import com.mirabex.tunekast3.modules.NielsenHelper;
import com.mirabex.tunekast3.utils.GoogleAnalytics;
import com.axhive.logging.LogFactory;

public class MediaServiceRadioFilter extends MediaServiceFilter {

	/**
	 * Set through setNielsenHelper, which must happen before any clib callback, because
	 * onBufferingClib, onStartClib and onStopClib call it with no null check.
	 */
	private NielsenHelper nielsenHelper;

	public MediaServiceRadioFilter(AudioServiceController audioServiceController) {
		super(audioServiceController);
	}
	
	public void setNielsenHelper( NielsenHelper nielsenHelper) {
		this.nielsenHelper = nielsenHelper;
	}

	@Override
	public int getFilterContext() {
		return 0;
	}

	@Override
	public String getName() {
		return "RadioFilter";
	}

	@Override
	public boolean onBufferingClib() {
		audioServiceController.updateUi( AudioUiController.BUFFERING_RADIO, null);
		nielsenHelper.stop();
		return true;
	}

	@Override
	public boolean onStreamBuffering( int percentage) {
		// A negative percentage still sends the update but with a null bundle, so the UI gets a
		// buffering signal without a percent value.
		Bundle bundle = null;
		if( percentage >= 0) {
			bundle = new Bundle();
			bundle.putInt( MediaPlayerService.BUFFER_PERCENT, percentage);			
		}
		audioServiceController.updateUi( AudioUiController.BUFFERING_STREAM_PERCENT, bundle);	
		return true;
	}

	@Override
	public boolean onStartClib() {
		audioServiceController.setStreamInterrupt( false);
		GoogleAnalytics.sendEvent( audioServiceController.getAppContext(), "radioOn_android");
		
		audioServiceController.updateUi( AudioUiController.PLAY_RADIO, null);
		
		nielsenHelper.play();
		
		return true;
	}

	@Override
	public boolean onStopClib( int stoppingContext) {
		LogFactory.get().i( AudioServiceController.class, "Stop c_lib");
		
		// stopping context 2 - interrupt
		if( stoppingContext == AudioServiceController.STOP_INTERRUPT) {
			audioServiceController.log("stop c_lib, by interupt.");
			
			// Only an interrupt stop sets this flag; the next onStartClib clears it again.
			audioServiceController.setStreamInterrupt( true);
		}
		
		audioServiceController.resetStartSequence();		
		GoogleAnalytics.sendEvent( audioServiceController.getAppContext(), "radioOff_android");
		
		audioServiceController.updateUi( AudioUiController.PAUSE_RADIO, null);
			
		nielsenHelper.stop();
		
		return true;		
	}	
}
