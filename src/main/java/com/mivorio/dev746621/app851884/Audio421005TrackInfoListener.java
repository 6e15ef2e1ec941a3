/*
 * Fills the Audio421005 track-info fields from one item's finished lookup, then opens the
 * track-info dialog and logs the event. The item supplies the title and description; the metadata
 * supplies artist, album and year.
 */
package com.mivorio.dev746621.app851884;

final class Audio421005TrackInfoListener
implements TrackInfoListener {
	final Audio421005 audio;
	final AudioItem item;

	Audio421005TrackInfoListener( Audio421005 audio, AudioItem item ) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onTrackInfoLoaded( MediaMetadata metadata ) {
		audio.removeDialog( Audio421005.DIALOG_ID_GETTING_TRACK_INFO );
		audio.pendingTrackInfoItem = null;

		audio.trackInfoTitle = item.title;
		// Missing metadata blanks artist, album and year so values from an earlier track are not
		// shown.
		if (metadata != null) {
			audio.trackInfoArtist = metadata.artist;
			audio.trackInfoAlbum = metadata.album;
			audio.trackInfoYear = metadata.year;
		} else {
			audio.trackInfoArtist = "";
			audio.trackInfoAlbum = "";
			audio.trackInfoYear = "";
		}
		// Shoutcast text is always blanked on this path.
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		// Each dialog opens scrolled to the top.
		audio.trackInfoScrollY = 0;
		audio.showingTrackInfo = true;
		audio.trackInfoTask = null;
		audio.showDialog( Audio421005.DIALOG_ID_TRACK_INFO );
		Analytics.logEvent( "Audio", "Show Track Info", "MediaMetadata" );
	}
}
