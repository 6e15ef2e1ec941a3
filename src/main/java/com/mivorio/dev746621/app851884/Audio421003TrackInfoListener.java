/*
 * Receives loaded track metadata and shows it in the activity's track info dialog. It fills title
 * and description from the item and artist, album and year from the metadata, resets the scroll,
 * clears the pending item and task, swaps dialog 3 for dialog 2 and logs an analytics event.
 */
package com.mivorio.dev746621.app851884;

final class Audio421003TrackInfoListener implements TrackInfoListener {
    // Instance Variables
	final Audio421003 audio;

	final AudioItem item;
	
	// Constructor
	Audio421003TrackInfoListener(Audio421003 audio, 
									 AudioItem item) {
		this.audio         = audio;
		this.item             = item;
	}
	
	@SuppressWarnings("deprecation")
	@Override public final void onTrackInfoLoaded(MediaMetadata metaData) {
		audio.removeDialog(3);
		audio.pendingTrackInfoItem = null;
		audio.trackInfoTitle = item.title;
		// Without metadata, artist, album and year are set to empty strings rather than keeping
		// values from an earlier track.
		if (metaData != null) {
			audio.trackInfoArtist 		= metaData.artist;
			audio.trackInfoAlbum  		= metaData.album;
			audio.trackInfoYear   		= metaData.year;
		} else {
			audio.trackInfoArtist 		= "";
			audio.trackInfoAlbum  		= "";
			audio.trackInfoYear   		= "";
		}
		audio.trackInfoShoutcast  = "";
		audio.trackInfoDescription = item.description;
		audio.trackInfoScrollY = 0; 
		audio.showingTrackInfo = true;
		audio.trackInfoTask = null;
		// Called only after every track info field is set, so dialog 2 shows this track's values.
		audio.showDialog(2);
		Analytics.logEvent("Audio", "Show Track Info", "MediaMetadata");
	}
}
