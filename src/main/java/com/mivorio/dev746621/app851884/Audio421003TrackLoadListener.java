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
	 * Only statuses -3 and -1 keep the error HTML on the activity; any other status is ignored.
	 */
	@Override public final void onResult(String errorHtml, int status) {
		switch (status) {
			case -3:
			case -1:
				audio.lastBadHtml = errorHtml;
		}
	}
}
