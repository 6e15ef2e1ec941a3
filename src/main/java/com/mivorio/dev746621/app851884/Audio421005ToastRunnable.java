/*
 * Closes the Audio421005 waiting dialog and shows a long toast saying the track info could not be
 * fetched.
 */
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
		audio.removeDialog( Audio421005.DIALOG_ID_GETTING_TRACK_INFO );
		Toast.makeText( audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG ).show();
	}
}
