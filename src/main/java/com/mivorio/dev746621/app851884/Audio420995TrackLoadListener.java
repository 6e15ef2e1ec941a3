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
		audio.fetchTrackInfo(item, results);
	}

	@Override
	public final void onResult(String result, int resultCode) {
		// Only codes -3 and -1 keep the message as the stream error. All other codes are dropped.
		if (resultCode == -3 || resultCode == -1) {
			audio.lastTrackInfoHtml = result;
		}
	}
}
