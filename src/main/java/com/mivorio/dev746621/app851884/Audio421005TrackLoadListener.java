/*
 * Connects one StreamInfoTask run to the Audio421005 screen. A loaded track is shown through
 * showTrackInfo. A result code that marks a failed status page makes its url the screen's last bad
 * one.
 */
package com.mivorio.dev746621.app851884;

final class Audio421005TrackLoadListener
implements StreamInfoTask.TrackLoadListener {
	final Audio421005 audio;
	final AudioItem item;

	Audio421005TrackLoadListener( Audio421005 audio, AudioItem item ) {
		this.audio = audio;
		this.item = item;
	}

	/**
	 * Passes the result along with the item captured at construction.
	 */
	@Override
	public final void onTrackLoaded(TrackMetadata result) {
		audio.showTrackInfo( item, result );
	}

	/**
	 * Other codes leave lastBad7HtmlUrl at its earlier value.
	 */
	@Override
	public final void onResult(String url, int code) {
		// Only NOT_STATUS_PAGE and IO_ERROR keep the url
		if ((code == StreamInfoTask.NOT_STATUS_PAGE) || (code == StreamInfoTask.IO_ERROR))
			audio.lastBad7HtmlUrl = url;
	}
}
