/*
 * Shows the track info dialog for an item using only its title and description. It clears the
 * activity's pending item and task, blanks artist, album, year and Shoutcast fields, resets the
 * scroll position, swaps dialog 3 for dialog 2 and logs an analytics event.
 */
package com.mivorio.dev746621.app851884;

final class Audio421003ShowTrackInfoRunnable implements Runnable {
    // Instance Variables
	final Audio421003 audio;

	final AudioItem item;

	Audio421003ShowTrackInfoRunnable(Audio421003 audio, 
									 AudioItem item) {
		this.audio         = audio;
		this.item             = item;
	}
	
	@SuppressWarnings("deprecation")
	@Override public final void run() {
		audio.removeDialog(3);
		audio.pendingTrackInfoItem = null;
		audio.trackInfoTask = null;
		audio.trackInfoTitle 		= item.title;
		audio.trackInfoArtist 		= "";
		audio.trackInfoAlbum  		= "";
		audio.trackInfoYear   		= "";
		audio.trackInfoShoutcast  = "";
		audio.trackInfoDescription = item.description;
		audio.trackInfoScrollY = 0; 
		// All fields are set before showDialog, so dialog 2 is filled from them.
		audio.showingTrackInfo = true;
		audio.showDialog(2);
		Analytics.logEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
	}
}
