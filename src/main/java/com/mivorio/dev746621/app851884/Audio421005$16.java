package com.mivorio.dev746621.app851884;

final class Audio421005$16
implements StreamInfoTask.TrackLoadListener {
	final Audio421005 this$0;
	final AudioItem val$item;

	Audio421005$16( Audio421005 audio, AudioItem item ) {
		this.this$0 = audio;
		this.val$item = item;
	}

	/**
	 * Passes the result along with the item captured at construction.
	 */
	@Override
	public final void onTrackLoaded(TrackMetadata result) {
		this.this$0.showTrackInfo( this.val$item, result );
	}

	/**
	 * Other codes leave lastBadHtml at its earlier value.
	 */
	@Override
	public final void onResult(String html, int errorCode) {
		// Only error codes -3 and -1 keep the returned text
		if ((errorCode == -3) || (errorCode == -1))
			this.this$0.lastBad7Html = html;
	}
}
