package com.mivorio.dev746621.app851884;

final class Audio421003TrackLoadListener implements StreamInfoTask.TrackLoadListener {
    // Instance Variables
	final Audio421003 audio;

	final AudioItem item;
	
	// Constructor
	Audio421003TrackLoadListener(Audio421003 audio, 
									 AudioItem item) {
		this.audio         = audio;
		this.item             = item;
	}
	
	@Override public final void onTrackLoaded(TrackMetadata loadResult) {
    	audio.showTrackInfo(item, loadResult);
	}

	/**
	 * Only NOT_STATUS_PAGE and IO_ERROR keep the url on the activity; any other code is ignored.
	 */
	@Override public final void onResult(String url, int code) {
		switch (code) {
			case StreamInfoTask.NOT_STATUS_PAGE:
			case StreamInfoTask.IO_ERROR:
				audio.lastBad7HtmlUrl = url;
		}
	}
}
