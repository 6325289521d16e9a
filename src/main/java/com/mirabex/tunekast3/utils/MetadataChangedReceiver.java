package com.mirabex.tunekast3.utils;

public class MetadataChangedReceiver {

	/**
	 * What a now-playing view offers to whoever updates it from stream metadata.
	 */
	public interface CurrentMasterAccess {
		void cancelTimerForText();

		void startTimerForText();

		boolean isUIReady();

		void updateUi(String line1, String line2, int updateUnixtime);
	}
}
