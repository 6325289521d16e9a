/*
 * Stand-in for the outside media library com.mirabex.media: only the broadcast names and extras
 * this app reads. Stream metadata is sent by that library alone.
 */
package com.mirabex.media;

public class MediaPlayerService {
	public static final String BUFFER_PERCENT = "com.mirabex.media.BUFFER_PERCENT";
	public static final String METADATA_RECEIVED = "com.mirabex.media.METADATA_RECEIVED";
	public static final String METADATA_ENABLED = "com.mirabex.media.METADATA_ENABLED";
	public static final String METADATA_HAS = "com.mirabex.media.METADATA_HAS";
	public static final String METADATA = "com.mirabex.media.METADATA";
}
