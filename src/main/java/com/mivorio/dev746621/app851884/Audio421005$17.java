package com.mivorio.dev746621.app851884;

final class Audio421005$17
implements TrackInfoListener {
	final Audio421005 this$0;
	final AudioItem val$item;

	Audio421005$17( Audio421005 audio, AudioItem item ) {
		this.this$0 = audio;
		this.val$item = item;
	}

	@Override
	public final void onTrackInfoLoaded( MediaMetadata metadata ) {
		this.this$0.removeDialog( 3 );
		this.this$0.pendingItem = null;

		this.this$0.trackInfoTitle = this.val$item.title;
		// Missing metadata blanks artist, album and year so values from an earlier track are not
		// shown.
		if (metadata != null) {
			this.this$0.trackInfoArtist = metadata.artist;
			this.this$0.trackInfoAlbum = metadata.album;
			this.this$0.trackInfoYear = metadata.year;
		} else {
			this.this$0.trackInfoArtist = "";
			this.this$0.trackInfoAlbum = "";
			this.this$0.trackInfoYear = "";
		}
		this.this$0.trackInfoShoutcast = "";
		this.this$0.trackInfoDescription = this.val$item.description;
		this.this$0.trackInfoScrollY = 0;
		this.this$0.showingTrackInfo = true;
		this.this$0.trackInfoTask = null;
		this.this$0.showDialog( 2 );
		Analytics.logEvent( "Audio", "Show Track Info", "MediaMetadata" );
	}
}
