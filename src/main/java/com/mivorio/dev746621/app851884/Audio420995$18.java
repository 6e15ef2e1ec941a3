package com.mivorio.dev746621.app851884;

final class Audio420995$18 implements Runnable {

	final Audio420995 audio;
	final AudioItem item;

	Audio420995$18(Audio420995 pThis, AudioItem pItem) {
		audio = pThis;
		item = pItem;
	}

	@Override
	public final void run() {
		// This is the fallback when metadata is unavailable. It shows the same dialog with only
		// the title and description filled.
		audio.removeDialog(3);
		audio.gettingTrackInfo = null;
		audio.trackInfoTask = null;
		audio.trackInfoTitle = item.title;
		audio.trackInfoArtist = "";
		audio.trackInfoAlbum = "";
		audio.trackInfoYear = "";
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		audio.trackInfoScrollY = 0;
		audio.trackInfoShowing = true;
		audio.showDialog(2);
		Analytics.logEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
	}
}
