/*
 * Fallback for Audio421005 when a track's tags are unavailable. It closes the waiting dialog and
 * opens the track-info dialog using only the item's title and description.
 */
package com.mivorio.dev746621.app851884;

final class Audio421005ShowTrackInfoRunnable
implements Runnable {
	final Audio421005 audio;
	final AudioItem item;

	Audio421005ShowTrackInfoRunnable( Audio421005 audio, AudioItem item ) {
		this.audio = audio;
		this.item = item;
	}

	/**
	 * Same steps as Audio421005TrackInfoListener without metadata, so artist, album and year are empty and the
	 * event is logged with an error label.
	 */
	@Override
	public final void run() {
		audio.removeDialog( Audio421005.DIALOG_ID_GETTING_TRACK_INFO );
		// The pending item and the task are cleared before the dialog opens, matching
		// Audio421005TrackInfoListener.
		audio.pendingTrackInfoItem = null;
		audio.trackInfoTask = null;
		audio.trackInfoTitle = item.title;
		audio.trackInfoArtist = "";
		audio.trackInfoAlbum = "";
		audio.trackInfoYear = "";
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		// Each new dialog starts scrolled to the top.
		audio.trackInfoScrollY = 0;
		audio.showingTrackInfo = true;
		audio.showDialog( Audio421005.DIALOG_ID_TRACK_INFO );
		Analytics.logEvent( "Audio", "Show Track Info", "Error (AssetFileDescriptor)" );
	}
}
