/*
 * Shows the Audio420995 track-info dialog for an item whose tags could not be read. It clears the
 * pending request and task, blanks every tag field, fills in the item's title and description, and
 * logs the event with an error label.
 */
package com.mivorio.dev746621.app851884;

final class Audio420995ShowTrackInfoRunnable implements Runnable {

	final Audio420995 audio;
	final AudioItem item;

	Audio420995ShowTrackInfoRunnable(Audio420995 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void run() {
		// This is the fallback when metadata is unavailable. It shows the same dialog with only
		// the title and description filled.
		audio.removeDialog(Audio420995.DIALOG_GETTING_TRACK_INFO);
		// Cleared before the dialog opens, in the same way as Audio420995TrackInfoListener.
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
		audio.trackInfoShowing = true;
		audio.showDialog(Audio420995.DIALOG_SHOW_TRACK_INFO);
		Analytics.logEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
	}
}
