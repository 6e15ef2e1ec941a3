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
		// Only codes -3 and -1 keep the url as the last bad one. All other codes are dropped.
		if (code == -3 || code == -1) {
			audio.lastBad7HtmlUrl = url;
		}
	}
}
