/*
 * Passes a loaded stream track's metadata to Audio420995.showTrackInfo, together with the item
 * captured at construction. It also records the url of certain failed status lookups.
 */
package com.mivorio.dev746621.app851884;

final class Audio420995TrackLoadListener implements StreamInfoTask.TrackLoadListener {

	final Audio420995 audio;
	final AudioItem item;

	Audio420995TrackLoadListener(Audio420995 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onTrackLoaded(TrackMetadata results) {
		audio.showTrackInfo(item, results);
	}

	@Override
	public final void onResult(String url, int code) {
		// Only a page not in the status format and an I/O error keep the url as the last bad one.
		if (code == StreamInfoTask.NOT_STATUS_PAGE || code == StreamInfoTask.IO_ERROR) {
			// Any other result code leaves the earlier value in place.
			audio.lastBad7HtmlUrl = url;
		}
	}
}
