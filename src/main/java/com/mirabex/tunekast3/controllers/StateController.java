/*
 * Holds flags of the radio's start sequence: pre-roll audio or breaking news in progress, and
 * whether an audio ad has played.
 */
package com.mirabex.tunekast3.controllers;

import com.google.inject.Singleton;

/**
 * Flags of the radio's start sequence, shared by the audio engine and its filters.
 */
@Singleton
public class StateController {
	/**
	 * Volatile, so a flag set on one thread is seen by others without locks; each access is one
	 * plain read or write.
	 */
	private volatile boolean processingPreRollAudio;
	private volatile boolean processingBreakingNews;
	private volatile boolean audioAdPlayed;

	public boolean isProcessingPreRollAudio() {
		return processingPreRollAudio;
	}

	public void setProcessingPreRollAudio(boolean processingPreRollAudio) {
		this.processingPreRollAudio = processingPreRollAudio;
	}

	public boolean isProcessingBreakingNews() {
		return processingBreakingNews;
	}

	public void setProcessingBreakingNews(boolean processingBreakingNews) {
		this.processingBreakingNews = processingBreakingNews;
	}

	public boolean isAudioAdPlayed() {
		return audioAdPlayed;
	}

	public void setAudioAdPlayed(boolean audioAdPlayed) {
		this.audioAdPlayed = audioAdPlayed;
	}
}
