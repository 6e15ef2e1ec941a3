package com.mivorio.dev746621.app851884;

final class Audio420995TrackInfoListener implements TrackInfoListener {

	final Audio420995 audio;
	final AudioItem item;

	Audio420995TrackInfoListener (Audio420995 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onTrackInfoLoaded(MediaMetadata result) {
	    // Dialog 3 is removed before dialog 2 opens for the same item.
	    audio.removeDialog(3);
		audio.pendingTrackInfoItem = null;
		audio.trackInfoTitle = item.title;
		// A null result still shows the dialog, with artist, album and year set to empty.
		if (result != null) {
			audio.trackInfoArtist = result.artist;
			audio.trackInfoAlbum = result.album;
			audio.trackInfoYear = result.year;
		} else {
			audio.trackInfoArtist = "";
			audio.trackInfoAlbum = "";
			audio.trackInfoYear = "";
		}
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		audio.trackInfoScrollY = 0;
		// The flag is set before dialog 2 is shown.
		audio.trackInfoShowing = true;
		audio.trackInfoTask = null;
		audio.showDialog(2);
		Analytics.logEvent("Audio", "Show Track Info", "MediaMetadata");
	}
}
