package com.mivorio.dev746621.app851884;

import android.widget.Toast;

final class Audio421005ToastRunnable
implements Runnable {
	final Audio421005 audio;

	Audio421005ToastRunnable( Audio421005 audio ) {
		this.audio = audio;
	}

	@Override
	public final void run() {
		audio.removeDialog( 3 );
		// 1 equals Toast.LENGTH_LONG.
		Toast.makeText( audio, R.string.unable_to_get_track_info, 1 ).show();
	}
}
