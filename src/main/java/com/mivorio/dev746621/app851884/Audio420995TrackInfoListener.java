/*
 * Takes the result of one item's tag lookup and copies it into the Audio420995 fields that the
 * track-info dialog reads. It then opens that dialog and logs the event.
 */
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
	    // The getting-track-info dialog is removed before the track-info dialog opens.
	    audio.removeDialog(Audio420995.DIALOG_GETTING_TRACK_INFO);
		audio.pendingTrackInfoItem = null;
		// The title and description always come from the item, never from the tags.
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
		// Always blanked on this path, so no earlier stream's text carries over into this dialog.
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		audio.trackInfoScrollY = 0;
		// The flag is set before the track-info dialog is shown.
		audio.trackInfoShowing = true;
		audio.trackInfoTask = null;
		audio.showDialog(Audio420995.DIALOG_SHOW_TRACK_INFO);
		Analytics.logEvent("Audio", "Show Track Info", "MediaMetadata");
	}
}
